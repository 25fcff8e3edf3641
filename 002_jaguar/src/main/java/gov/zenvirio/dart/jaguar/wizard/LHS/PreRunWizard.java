/*
 * Builds a two-page wizard that prepares a sensitivity-analysis input deck from a template in the
 * plugin bundle, runs a pre-run on it and saves the results. The constructor loads the template
 * through createInstance, and addPages passes that same deck to both pages, along with
 * saveRunMatrix to the second. performFinish writes the deck to the file chosen on the first page,
 * or else the second page's input-file browser. It then copies the pre-run output file to the
 * chosen run-matrix file, converting it to CSV if that was selected, and opens each saved file in
 * an editor.
 */
package gov.zenvirio.dart.jaguar.wizard.LHS;

import gov.zenvirio.dart.jaguar.JaguarPlugin;
import gov.zenvirio.dart.jaguar.core.Importer;
import gov.zenvirio.dart.jaguar.editors.InputDeckInstance;
import gov.zenvirio.dart.jaguar.editors.JaguarEditor;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

public class PreRunWizard extends Wizard implements INewWizard {

	/**
	 * Used only to find the active page when the saved files are opened in editors.
	 */
	private final IWorkbench workbench_;
	
	InputDeckInstance inputDeckInstance;	
	/**
	 * Handed to the second page, which refills it after every run; this class does not read it.
	 */
	StringBuilder saveRunMatrix = new StringBuilder();
	
	/**
	 * Intentionally empty; all setup happens in the constructor.
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	};

	  /**
	   * Constructs a wizard to create Sensitivity Analysis input
	   * @param workbench
	   */
	public PreRunWizard(IWorkbench workbench) {
		workbench_ = workbench;
		setWindowTitle("DAKOTA Sensitivity Analysis Wizard (Pre-run)");
		createInstance();
		setHelpAvailable(false);
	}

	/**
	 * These names serve both as page titles and as the keys that performFinish passes to getPage.
	 */
	public static final String PANEL1 = "Specify Variables";
	public static final String PANEL2 = "Run Matrix";
		
	/**
	 * Saves the input deck and the run matrix to the files chosen on the pages
	 */
	public boolean performFinish() {

		try {
			// The first page's file takes priority; the second page's browser is consulted only
			// when it returns null.
			IFile saveInputDeckFile = ((PreRunPanel1) getPage(PANEL1)).getIFile();
		
			if (saveInputDeckFile == null) 
				saveInputDeckFile = ((PreRunPanel2) getPage(PANEL2)).getInputDeckIFile();

			if (saveInputDeckFile != null) {
				try {			
					saveInputDeckFile.setContents(new ByteArrayInputStream(inputDeckInstance.getTextFromModel().getBytes()), IResource.NONE, null);
					IDE.openEditor(workbench_.getActiveWorkbenchWindow().getActivePage(), saveInputDeckFile);

				
				} catch (PartInitException e) {
					// The file's contents have already been written when opening the editor fails,
					// yet Finish still returns false and keeps the wizard open.
					return false;
				} catch (CoreException e) {
					e.printStackTrace();
					return false;
				}
			}
		} catch (Exception e) {
			// Any other failure while saving the input file is shown and keeps the wizard open.
			JaguarPlugin.showErrorDialog("Error saving the input deck: " + e);
			return false;
		}

		try {
			IFile file = ((PreRunPanel2) getPage(PANEL2)).getSaveMatrixIFile();

			// No run-matrix file chosen means there is nothing more to save, so Finish succeeds.
			if (file == null)
				return true;
			
			try {					
				File preRunFile = ((PreRunPanel2) getPage(PANEL2)).getPreRunFile();
				if (preRunFile.exists()) {
					StringBuilder sb = new StringBuilder();
					
					// Read errors are only printed, so whatever text was read before the error is
					// still written.
					try {
						String str;
						BufferedReader in = new BufferedReader(new FileReader(preRunFile));
						while (( str= in.readLine())!= null){
							sb.append(str).append('\n');
						}
						in.close();					
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}					
	
					String s = sb.toString();

					// Replace EOL with CSV EOL
					
					if (((PreRunPanel2) getPage(PANEL2)).isSaveCSV()) {
						// The regex first collapses whitespace around each newline, so " 1 2 \n 3
						// 4\n" becomes " 1 2\n3 4\n". Runs of spaces then become commas, giving
						// ",1,2\n3,4\n"; blank lines merge into a single newline.
						s = s.replaceAll("[\\s]*[\\n][\\s]*", "\n");
						// change white space into commas
						s = s.replaceAll("[ ]+", ",");
					}
					
					file.setContents(new ByteArrayInputStream(s.getBytes()), IResource.NONE, null);
					IDE.openEditor(workbench_.getActiveWorkbenchWindow().getActivePage(), file);
				}
				return true;
			} catch (PartInitException e) {
				return false;
			} catch (CoreException e) {
				e.printStackTrace();
				return false;
			}
		}
		catch (Exception e) {
			// ignore
		}
		
		return true;

	}

	/**
	 * Instantiates the input deck
	 */
	private void createInstance() {
		inputDeckInstance = new InputDeckInstance(JaguarEditor.getGrammarModelNIDR());
		
		// Read in the file
		try {
			// The bundle entry is turned into a file URL so that Importer can read the template as
			// a plain file. Any failure is only logged, which leaves the deck without the
			// template's content.
			URL inputDeckURL =
				FileLocator.toFileURL(Platform.getBundle("gov.zenvirio.dart.jaguar")
						.getEntry(
								"/src/gov/zenvirio/dart/jaguar/wizard/LHS/LHSWizard.i"));
			inputDeckInstance.initialize2(new Importer(new File(inputDeckURL.getPath()), true));
			inputDeckInstance.getTextFromModel();
		} catch (Exception e) {
			JaguarPlugin.logError("Create instance exception", e);
		}
		
		
	}
	  	  

	/**
	 * Adds the variables page and the run matrix page
	 */
	public void addPages() {
		
		// Both pages share one deck, so the choices made on the first page are what the second
		// page's pre-run executes.
		addPage(new PreRunPanel1(PANEL1, "Specify the table contents", inputDeckInstance));
		addPage(new PreRunPanel2(PANEL2, "Result from DAKOTA", inputDeckInstance, saveRunMatrix));
		
	}

}
