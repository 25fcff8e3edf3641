/*
 * Provides a multi-page form editor for input decks: a nested text editor holds the source, and
 * form pages edit a shared InputDeckInstance model built from that text. A static grammar model is
 * built lazily by running the nidrgen tool on the dakota.input.nspec and dakota.input.desc files,
 * which come from the dakota_path preference or bundled copies. That run writes NIDR_guikeywds.h
 * into the workspace, and the result is cached until that path's modification time changes. Page
 * switches move data between text and model: entering Source marks the text for reparsing on the
 * next form page, and leaving Problem or Flow with changes regenerates the text. Dirty state
 * combines the text editor's flag with isPageModified, which model events set and saves clear.
 */
package gov.zenvirio.dart.jaguar.editors;

import gov.zenvirio.dart.jaguar.JaguarPlugin;
import gov.zenvirio.dart.jaguar.core.Importer;
import gov.zenvirio.dart.jaguar.core.model.ModelElement;
import gov.zenvirio.dart.jaguar.core.model.ModelMain;
import gov.zenvirio.dart.jaguar.editors.partition2.JaguarEditorOutlinePage;
import gov.zenvirio.dart.jaguar.editors.partition2.JaguarTextEditor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.dialogs.ListDialog;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public class JaguarEditor extends FormEditor implements IResourceChangeListener, PropertyChangeListener {

	// UI
	public static String EXTENSION_RAW_FILTER_EXTENSION = "*.i;*.in;*.dak";
	public static String EXTENSION_RAW_FILTER_NAME = "Dakota input file(.i, .in, .dak)";
	/**
	 * Parallel arrays for a file dialog: the name at each index pairs with the extension pattern
	 * at the same index, and one pattern can hold several extensions separated by semicolons.
	 */
	public static String[] EXTENSION_FILTER_NAME = { EXTENSION_RAW_FILTER_NAME, "All" };
	public static String[] EXTENSION_FILTER_EXTENSIONS = { EXTENSION_RAW_FILTER_EXTENSION, "*.*" };
	
	/**
	 * Each constant's index equals its ordinal, and pageChange maps a page index through values(),
	 * so this order must match the order addPages adds the pages (Source 0, Problem 1, Flow 2,
	 * Execute 3, Visualize 4).
	 */
	static enum PAGENAMES {
		SOURCE("Source",0),
		PROBLEM("Define Problem",1),
		FLOW("Define Flow/Iteration",2),
		EXECUTE("Execute Problem",3),
		VISUALIZE("Visualize Results",4);
		int index;
		String title;
		
		PAGENAMES(String v, int ind) {
			title=v;
			index=ind;
		}
		public int getIndex() {
			return index;
		}
		public String toString() {
			return title;
		}
	}
	
	// Data
	private boolean isPageModified;
	boolean aliasNameState = false;
	boolean pushUpState = true;
	boolean commentState = true;
	boolean helpState = false;
	/**
	 * Set when the Source page is entered; the next switch to Problem or Flow reparses the text
	 * into the model and clears it only if that succeeds.
	 */
	boolean updateModelFromText = false;
	/**
	 * While true, a switch to a form page skips restoring its tree selection and metadata;
	 * pageChange resets it after handling any page covered by PAGENAMES.
	 */
	public boolean ignorePageChange = false;
	public static boolean DEBUG = false;
	public static void debug(String s){
		if (DEBUG) System.err.println(s);
	}
	
	/**
	 * Nested text editor shown as page 0; its document is what doSave writes, so model edits must
	 * reach it before saving.
	 */
	private final JaguarTextEditor editor;
	private final InputDeckInstance inputDeckInstance;
	JaguarFormPage problemPage;
	JaguarFormPage flowPage;
	private VisualizeFormPage visualizeFormPage;
	
	/**
	 * Shared by every editor instance; null means the next getGrammarModelNIDR call reads the
	 * grammar again.
	 */
	private static ModelMain grammarModelNIDR = null;
	private static String savedGrammarDakotaPath = "";
	
	public static ModelMain getGrammarModelNIDR() {
		// determine if need to recreate the NIDR guikeyword file and specsum; if so, creategrammarModel
		boolean createNIDR_and_spec = false;
		String dakotaPathStrPreferences = JaguarPlugin.getDefault().getPreferenceStore()
				.getString("dakota_path");
		Preferences prefs = JaguarPlugin.getDefault().getPluginPreferences();
		// Holds the lastModified time of the dakota_path file from the last fully successful
		// generation, as a decimal string.
		String prefDatestamp = prefs.getString("jaguar.dakota.datestamp");
		File dakotapath = new File(dakotaPathStrPreferences);
		// File.lastModified returns 0 for a missing file, so an unset or missing path yields "0";
		// if "0" was stored and the path is still missing, the stamps match and nothing is
		// regenerated.
		String dakotaLastModified = Long.toString(dakotapath.lastModified());
		if (prefDatestamp.length() > 0) {
			if (dakotaLastModified.equals(prefDatestamp)) {
				createNIDR_and_spec = false;// no...just the same
			} else {
				createNIDR_and_spec = true;
				// we are replacing the dependent dakota.input.desc, so make sure that the
				// nidr models and many other objects are re-read
				grammarModelNIDR = null;
			}
		} else {// no datestamp stored yet
			createNIDR_and_spec = true;
			grammarModelNIDR = null;
		}

		// Also entered on the first call of a session when the stamps match; nidrgen is then
		// skipped and the existing NIDR_guikeywds.h in the workspace is simply read.
		if (grammarModelNIDR == null) {
			try {
				savedGrammarDakotaPath = dakotaPathStrPreferences;
				File inputDescFile = null;
				File inputNspecFile = null;
				// External files are used only when both sit beside the configured path; otherwise
				// the empty string selects the bundled copies below.
				if (!dakotaPathStrPreferences.equals("")) {
					if (dakotapath.exists()) {
						// we have links
						inputDescFile = new File(dakotapath.getParent(), "dakota.input.desc");
						inputNspecFile = new File(dakotapath.getParent(), "dakota.input.nspec");
						if (!inputDescFile.exists() || !inputNspecFile.exists())// use fallback
							dakotaPathStrPreferences = "";
					} else// fallback to internal
						dakotaPathStrPreferences = "";
				}
				if (dakotaPathStrPreferences.equals("")) {
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
							ConsoleDisplayMgr.getDefault().println(
									"\nReferencing internal dakota.input.desc and dakota.input.nspec\n",
									1);
						};
					});
					// FileLocator.toFileURL yields a plain file system path for a bundle entry,
					// extracting it when needed, so the external tool can open it.
					inputDescFile = new File(FileLocator.toFileURL(Platform.getBundle("gov.zenvirio.dart.jaguar")
							.getEntry("/files/dakota.input.desc")).getPath());
					inputNspecFile = new File(FileLocator.toFileURL(Platform.getBundle("gov.zenvirio.dart.jaguar")
							.getEntry("/files/dakota.input.nspec")).getPath());
				} else {
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
							ConsoleDisplayMgr.getDefault().println(
									"\nReferencing external dakota.input.desc and dakota.input.nspec\n",
									1);
						};
					});
				}

				String osName = System.getProperty("os.name");
				String osArch = System.getProperty("os.arch");
				String exec = "";
				String exec2 = "";
				// exec is the path below the bundle's files/dakreorder folder and exec2 the bare
				// program name for the install-location lookup; an OS matching none of these
				// branches leaves both empty.
				if (osName.contains("Window")) {
					exec = "mswin/nidrgen.exe";
					exec2 = "nidrgen.exe";
				} else if (osName.contains("Linux") && osArch.contains("64")) {
					exec = "linux64/nidrgen";
					exec2 = "nidrgen";
				} else if (osName.contains("Linux") && !osArch.contains("64")) {
					exec = "linux32/nidrgen";
					exec2 = "nidrgen";
				} else if (osName.contains("Mac") && osArch.contains("ppc")) {
					exec = "macosx/ppc/nidrgen";
					exec2 = "nidrgen";
				} else if (osName.contains("Mac") && !osArch.contains("ppc")) {
					exec = "macosx/x86_32/nidrgen";
					exec2 = "nidrgen";
				}

				final File parent;/* workspace location */
				// The workspace directory is both the working directory for nidrgen and the place
				// where NIDR_guikeywds.h is written and read.
				parent = new File(Platform.getInstanceLocation().getURL().getFile());

				if (createNIDR_and_spec) {
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
							ConsoleDisplayMgr.getDefault().println("\nGenerating NIDR_guikeywds.h and specsum files...\n",
									1);
						};
					});
					File nidrgenProgram;
					/* look first in dakreorder under the install location */
					try {
						// The exception thrown for a missing program only routes control to the
						// bundled fallback in the catch block.
						nidrgenProgram = new File(FileLocator.toFileURL(Platform.getInstallLocation().getURL())
								.getPath() + File.separator + "dakreorder" + File.separator + exec2);
						if (!nidrgenProgram.exists())
							throw new Exception("nidrgen not found");
					} catch (Exception e) {
						/* fall back to the nidrgen bundled with the plugin */
						nidrgenProgram = new File(FileLocator.toFileURL(Platform.getBundle("gov.zenvirio.dart.jaguar")
								.getEntry("/files/dakreorder/" + exec)).getPath());
					}
					// A missing program is only logged; the command still runs and fails through
					// its exit code.
					if (!nidrgenProgram.exists())
						JaguarPlugin.logError("Nidrgen not found: " + nidrgenProgram.getAbsolutePath(), null);

					String[] cmd = new String[3];
					if (osName.contains("Window")) {
						cmd[0] = "cmd.exe";
						cmd[1] = "/c";
						// cmd /c strips one pair of outer quotes, so the whole command is wrapped
						// in an extra pair while each path keeps its own quotes; on Unix each path
						// is single-quoted so spaces survive bash.
						cmd[2] = "\"\"" + nidrgenProgram.getAbsolutePath() + "\" -egG \""
								+ inputNspecFile.getAbsolutePath() + "\" \"" + inputDescFile.getAbsolutePath() + "\"\"";

					} else {// assume Unix
						cmd[0] = "/bin/bash";
						cmd[1] = "-c";
						cmd[2] = "'" + nidrgenProgram.getAbsolutePath() + "' -egG '" + inputNspecFile.getAbsolutePath()
								+ "' '" + inputDescFile.getAbsolutePath() + "'";
					}
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
							ConsoleDisplayMgr.getDefault().println(
									"\n---- GENERATING IN WORKING DIR ----\n" + parent.getAbsolutePath(),
									1);
							ConsoleDisplayMgr.getDefault().println(
									"\n---- RUNNING ----\n" + cmd[0] + " " + cmd[1] + " " + cmd[2],
									1);
						};
					});
					// working directory for the generated files is the workspace location
					Process proc = Runtime.getRuntime().exec(cmd, null, parent);
					// Both streams are drained on their own threads while the process runs; the
					// output gobbler's text later becomes the header file content.
					final StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(),
							2, null); // need to retain link on this and inputgobbler, so cannot be anonymous
					final StreamGobbler inputGobbler = new StreamGobbler(proc.getInputStream(),
							-1, null);

					errorGobbler.start();
					inputGobbler.start();

					// waitFor only covers the process, so the loop then polls every 500 ms until
					// both reader threads finish and the captured output is complete.
					int outputCode = proc.waitFor();
					while(errorGobbler.isAlive() || inputGobbler.isAlive()) {
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								ConsoleDisplayMgr.getDefault().println(
										"Process has ended, but waiting to finish capturing all output",
										1);
							};
						});
						Thread.sleep(500);
					}
					
					// Only a zero exit code writes the header, replacing any earlier file in the
					// workspace.
					if (outputCode == 0) {
						String nidr = inputGobbler.toString();
						Writer output = null;
						final File file = new File(parent, "NIDR_guikeywds.h");
						output = new BufferedWriter(new FileWriter(file));
						output.write(nidr);
						output.flush();
						output.close();
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								ConsoleDisplayMgr.getDefault().println(
										"\n NIDR guikeywds grammar file " + file.getAbsolutePath() + " "
												+ (file.exists() ? "does" : "does NOT") + " exist ",
										1);
							};
						});
					} else {
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								ConsoleDisplayMgr.getDefault()
										.println("\n---- Problem generating guikeywds.h.  Errorcode = " + outputCode
												+ "----\n", 2);
							};
						});
					}

					// The second run takes only the nspec file and shares the working directory;
					// its streams are not read here, only its exit code is reported.
					String[] cmd2 = new String[3];
					if (osName.contains("Window")) {
						cmd2[0] = "cmd.exe";
						cmd2[1] = "/c";
						cmd2[2] = "\"\"" + nidrgenProgram.getAbsolutePath() + "\" -jspecsum \""
								+ inputNspecFile.getAbsolutePath() + "\"\"";
					} else {// assume Unix
						cmd2[0] = "/bin/bash";
						cmd2[1] = "-c";
						cmd2[2] = "'" + nidrgenProgram.getAbsolutePath() + "' -jspecsum '"
								+ inputNspecFile.getAbsolutePath() + "'";
					}

					Display.getDefault().syncExec(new Runnable() {
						public void run() {
							ConsoleDisplayMgr.getDefault().println(
									"\n---- RUNNING ---- " + cmd2[0] + " " + cmd2[1] + " " + cmd2[2] + "\n",
									1);
						};
					});
					Process proc2 = Runtime.getRuntime().exec(cmd2, null, parent);

					int outputCode2 = proc2.waitFor();
					if (outputCode2 == 0) {
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								ConsoleDisplayMgr.getDefault()
										.println("\nSpecsum saved\n", 1);
							};
						});
					} else {
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								ConsoleDisplayMgr.getDefault()
										.println("\n---- Problem generating specsum.  Errorcode = " + outputCode2
												+ "----\n", 2);
							};
						});
					}
					// The datestamp is stored only once both files are generated, so a failed
					// generation runs again on the next call.
					if (outputCode == 0 && outputCode2 == 0)
						prefs.setValue("jaguar.dakota.datestamp", dakotaLastModified);
				}
				// read it
				File NIDR = new File(parent, "NIDR_guikeywds.h");
				// If this run failed but an older header remains from before, that older file is
				// read instead.
				if (!NIDR.exists()) {
					throw new Exception("NIDR grammar file was not generated or found in workspace > " + NIDR.getAbsolutePath());
				}
				URL nidrURL = NIDR.toURL();
				URL nidrFileURL = FileLocator.toFileURL(nidrURL);
				grammarModelNIDR = new ModelMain(new File(nidrFileURL.getPath()));
			} catch (Exception e) {
				// Any failure is logged and the field stays null, so the method returns null and
				// the next call tries again.
				JaguarPlugin.logError("Reading grammar exception", e);
			}
		}
		return grammarModelNIDR;
	}

	/**
	 * Creates the multi-page Dakota input editor.
	 */
	public JaguarEditor() {
		super();
		// Registered so that closing the project holding the edited file also closes this editor,
		// see resourceChanged.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
		// Must run before the model is built, because InputDeckInstance takes the static grammar
		// field filled here.
		getGrammarModelNIDR();
		inputDeckInstance = new InputDeckInstance(grammarModelNIDR);
		// Model changes arrive in propertyChange, which marks the editor dirty; dispose removes
		// this listener.
		inputDeckInstance.addPropertyChangeListener(this);
		editor = new JaguarTextEditor(this);
		
		// The pretty_display preference sets the alias name state; the other three preferences map
		// to states of matching names.
		setAliasNameState(JaguarPlugin.getDefault().getPreferenceStore()
				.getBoolean("pretty_display"));
		setCommentState(JaguarPlugin.getDefault().getPreferenceStore().getBoolean("comment"));
		setHelpState(JaguarPlugin.getDefault().getPreferenceStore().getBoolean("help"));
		setPushUpState(JaguarPlugin.getDefault().getPreferenceStore().getBoolean("pushup"));
	}

	@Override
	protected void addPages() {
		// The call order fixes the page indexes that PAGENAMES, doSave and pageChange rely on.
		createImportedInputDeck();
		createMasterDetailPage();
		createExecuteProblemPage();
		createVisualizeResultsPage();
	}

	// UI
	public void setTextForVisualizePage(String msg) {
		// visualizeFormPage is set in addPages, so this and the other Visualize helpers need the
		// pages to exist first.
		visualizeFormPage.setText(msg);
	}

	public void appendTextForVisualizePage(String msg) {// SHOW page
		gotoVisualizePage();
		visualizeFormPage.appendText(msg);
	}
	
	// UI
	public void gotoVisualizePage() {
		// Runs setActivePage on the UI thread synchronously, so this can be called from a
		// background thread; no switch happens if Visualize is already shown.
		if (getActivePage() != visualizeFormPage.getIndex())
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					setActivePage(visualizeFormPage.getIndex());
				}
			});
	}

	private void createExecuteProblemPage() {
		try {
			int i = addPage(new ExecuteFormPage(this, inputDeckInstance, PAGENAMES.EXECUTE.toString()));
			setPageImage(i, JaguarPlugin.IMAGEREG.imageNumber3.getImage());
		} catch (PartInitException e) {
			// failed to create the page
			e.printStackTrace();
		}
	}

	void createImportedInputDeck() {
		try {
			// The document is only available once the nested editor is added; its text then seeds
			// the model through initialize2.
			int index = addPage(editor, getEditorInput());
			String input = editor.getDocumentProvider().getDocument(editor.getEditorInput()).get();
			Importer importer = new Importer(input);
			inputDeckInstance.initialize2(importer);

			// set tab name
			setPageText(index, PAGENAMES.SOURCE.toString());
		} catch (PartInitException e) {
			e.printStackTrace();
			JaguarPlugin.showErrorDialog("Error creating nested text editor");
		}
	}

	private void createMasterDetailPage() {
		try {
			// first tab: problem page
			ModelMain.SECTION[] problem = { ModelMain.SECTION.MODEL, ModelMain.SECTION.VARIABLES,
					ModelMain.SECTION.INTERFACE, ModelMain.SECTION.RESPONSES };
			// The Problem page covers the model, variables, interface and responses sections; the
			// Flow page below covers strategy and method.
			problemPage = new JaguarFormPage(this, inputDeckInstance, problem, PAGENAMES.PROBLEM.toString());
			int i = addPage(problemPage);
			setPageImage(i, JaguarPlugin.IMAGEREG.imageNumber1.getImage());

			// second tab: flow page
			ModelMain.SECTION[] flow = { ModelMain.SECTION.STRATEGY, ModelMain.SECTION.METHOD };
			flowPage = new JaguarFormPage(this, inputDeckInstance, flow, PAGENAMES.FLOW.toString());
			i = addPage(flowPage);
			setPageImage(i, JaguarPlugin.IMAGEREG.imageNumber2.getImage());

		} catch (PartInitException e) {
			e.printStackTrace();
		}
	}

	private void createVisualizeResultsPage() {
		try {
			visualizeFormPage = new VisualizeFormPage(this, PAGENAMES.VISUALIZE.toString());
			int i = addPage(visualizeFormPage);
			setPageImage(i, JaguarPlugin.IMAGEREG.imageNumber4.getImage());
		} catch (PartInitException e) {
			e.printStackTrace();
		}
	}

	// Editor
	public void displayModelElement(ModelElement e) {
		// Shows the element on the first form page whose sections include its top-level section;
		// an element matching no page changes nothing.
		for (Object page : pages) {
			if (page instanceof JaguarFormPage) {
				JaguarFormPage jagPage = (JaguarFormPage) page;
				if (jagPage.containsFilteredTopLevelSections(e.getTopParentSection())) {
					// Keeps pageChange from restoring the page's old tree selection over the
					// element about to be shown.
					ignoreNextPageChange();
					setActivePage(jagPage.getId());
					jagPage.displayModelElement(e);
					return;
				}
			}
		}
	}

	public void dispose() {
		// make sure to remove the listener
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		inputDeckInstance.removePropertyChangeListener(this);
		super.dispose();
	}

	/**
	 * Saves the multi-page editor's document.
	 */
	public void doSave(IProgressMonitor monitor) {
		// Save the text editor document back to the underlying file
		// resource.
		if (getActivePage() == PAGENAMES.PROBLEM.getIndex() || getActivePage() == PAGENAMES.FLOW.getIndex()) {
			updateTextEditorFromModel();
		}
		getEditor(0).doSave(monitor);
		postSave();
	}

	public void doSaveAs() {
		// the source page already holds the current text
		if (getActivePage() == 0) {
			// do nothing
		} else {
			updateTextEditorFromModel();
		}
		IEditorPart editor = getEditor(0);
		editor.doSaveAs();
		// After Save As the editor adopts the nested editor's new input and title so it follows
		// the new file.
		setInput(editor.getEditorInput());
		setPartName(editor.getTitle());
		postSave();
	}

	public Object getAdapter(Class adapter) {
		return super.getAdapter(adapter);
	}

	public InputDeckInstance getInputDeckInstance() {
		return inputDeckInstance;
	}
	
	public JaguarTextEditor getTextEditor() {
		return editor;
	}
	
	/*
	 * (non-Javadoc) Method declared on IEditorPart.
	 */
	public void gotoMarker(IMarker marker) {
		// Markers point into the source text, so the Source page is shown before navigating.
		setActivePage(0);
		IDE.gotoMarker(getEditor(0), marker);
	}

	/**
	 * See if editor is dirty.
	 */
	protected void handlePropertyChange(int propertyId) {
		if (propertyId == IEditorPart.PROP_DIRTY) {
			// Caches the combined state, which isDirty returns before the nested editor exists.
			isPageModified = isDirty();
		}
		super.handlePropertyChange(propertyId);
	}

	public void ignoreNextPageChange() {
		ignorePageChange = true;
	}

	/**
	 * Accepts only file based editor inputs.
	 */
	public void init(IEditorSite site, IEditorInput editorInput) throws PartInitException {
		// Accepts workspace files and external file-store inputs; any other input fails
		// initialization.
		if (!((editorInput instanceof IFileEditorInput) || (editorInput instanceof FileStoreEditorInput))) {
			throw new PartInitException("Invalid Input: Must be IFileEditorInput > " + editorInput.getClass().getName());
		}
		super.init(site, editorInput);

		setPartName(editorInput.getName());
	}
	
	public boolean isAliasNameState() {
		return aliasNameState;
	}

	public boolean isCommentState() {
		return commentState;
	}

	/*
	 * (non-Javadoc) Method declared on ISaveablePart. Note that this has nothing to do
	 * with Editor dirty. Dirty is achieved through fireing property changes so we need to
	 * override isDirty to query Editor's Composite states
	 */
	public boolean isDirty() {
		// Before the nested text editor exists, the cached flag is used. After that, the Source page
		// asks the text editor; a form page also counts model edits not yet in the text.
		if (getEditor(0) == null)
			return isPageModified;

		if (getCurrentPage() == 0) {
			return getEditor(0).isDirty();
		} else if (getEditor(0) != null && getEditor(0).isDirty()) {
			return true;
		}
		return isPageModified;
	}

	public boolean isHelpState() {
		return helpState;
	}

	public boolean isPushUpState() {
		return pushUpState;
	}

	public boolean isSaveAsAllowed() {
		return true;
	}

	@Override
	protected void pageChange(int newPageIndex) {
		// redirect outside this enum
		if (newPageIndex >= PAGENAMES.values().length) {
			super.pageChange(newPageIndex);
			return;
		}
		switch (PAGENAMES.values()[newPageIndex]) {
		// Falls through so entering Source also regenerates the text, like Execute and Visualize.
		case SOURCE:
			updateModelFromText = true;
			//no break
		case EXECUTE:
		case VISUALIZE:
			// Update text is necessary
			if (this.getCurrentPage() != -1 && this.isDirty() && (PAGENAMES.values()[getCurrentPage()] == PAGENAMES.PROBLEM || 
			PAGENAMES.values()[getCurrentPage()] == PAGENAMES.FLOW)) {
				updateTextEditorFromModel();
			}
			break;
			
		// Only Problem and Flow reach here.
		default:
			if (updateModelFromText) {
				// When the user keeps the invalid keywords, the editor returns to Source and skips
				// super.pageChange; updateModelFromText stays true, so the next attempt reparses
				// again.
				if (!updateModelFromTextEditor()) {
					ignorePageChange = false;
					setActivePage(0);
					return;
				}
				updateModelFromText = false;
			}
			// Buttons are refreshed on every entry; tree selection and metadata only when not
			// suppressed by ignoreNextPageChange.
			if (PAGENAMES.values()[newPageIndex] == PAGENAMES.PROBLEM) {
				this.problemPage.updateButtons();
			    if (!ignorePageChange) {
			    	this.problemPage.restoreTreeSelection();
			    	this.problemPage.updateMetadata();
			    }
			} else {
				this.flowPage.updateButtons();
			    if (!ignorePageChange) {
			    	this.flowPage.restoreTreeSelection();
			    	this.flowPage.updateMetadata();
			    }
			}
		    break;
		}

		super.pageChange(newPageIndex);
		ignorePageChange = false;
	}

	/**
	 * Clears the model's dirty flag as well as the editor's own, and fires PROP_DIRTY so the
	 * workbench refreshes its save state.
	 */
	private void postSave() {
		// Update state
		isPageModified = false;
		inputDeckInstance.setDirty(false);
		setDirty(false);
		firePropertyChange(IEditorPart.PROP_DIRTY);
	}

	public void propertyChange(PropertyChangeEvent evt) {
		// source text page is index 0
		if (getCurrentPage() > 0) {
			if (evt.getPropertyName().equals("CHANGE_INSTANCE_ENABLE")) {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						editor.setDocumentText(inputDeckInstance.getTextFromModel());
						Object o = editor.getAdapter(IContentOutlinePage.class);
						if (o instanceof JaguarEditorOutlinePage) {
							((JaguarEditorOutlinePage)o).update();
						}
						
					}
				});
			}
		}
		// Every model event, on any page, marks the editor dirty.
		setDirty(true);
	}

	public void resourceChanged(final IResourceChangeEvent event) {
		// Only PRE_CLOSE is handled; the event resource is then the closing project, and only
		// workspace-file inputs are compared with it.
		if (event.getType() == IResourceChangeEvent.PRE_CLOSE) {
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					IWorkbenchPage[] pages = getSite().getWorkbenchWindow().getPages();
					for (IWorkbenchPage page : pages) {
						if (editor.getEditorInput() instanceof FileEditorInput
								&& ((FileEditorInput) editor.getEditorInput()).getFile().getProject()
								.equals(event.getResource())) {
							IEditorPart editorPart = page.findEditor(editor.getEditorInput());
							// With save set to true, the workbench asks about unsaved changes
							// before closing.
							page.closeEditor(editorPart, true);
						}
					}
				}
			});
		}
	}

	public boolean runDakotaCheck() {
		// Looks the Execute page up by its title string; returns false when no page matches, and
		// otherwise regenerates the text so the check sees form edits.
		IFormPage page = this.findPage(PAGENAMES.EXECUTE.toString());
		if(page != null) {
			updateTextEditorFromModel();
			((ExecuteFormPage)page).check();
			return true;
		}
		return false;
	}
	
	public void setAliasNameState(boolean aliasNameState) {
		this.aliasNameState = aliasNameState;
	}

	public void setCommentState(boolean commentState) {
		this.commentState = commentState;
	}

	public void setDescriptionForVisualizePage(String msg) {
		visualizeFormPage.setDescription(msg);
	}

	/**
	 * Shared by propertyChange and postSave; firing PROP_DIRTY makes handlePropertyChange cache
	 * isDirty again.
	 */
	protected void setDirty(boolean b) {
		isPageModified = b;
		firePropertyChange(IEditorPart.PROP_DIRTY);
	}
	
	/**
	 * Every Jaguar editor shares the action bars: the deck that comes to the front takes Undo and Redo.
	 */
	public void setFocus() {
		super.setFocus();
		IActionBars bars = getEditorSite().getActionBars();
		// The handlers are the nested text editor's actions, so Undo and Redo act on the source
		// text even while a form page is shown.
		bars.setGlobalActionHandler(ITextEditorActionConstants.UNDO, editor.getAction(ITextEditorActionConstants.UNDO));
		bars.setGlobalActionHandler(ITextEditorActionConstants.REDO, editor.getAction(ITextEditorActionConstants.REDO));
		bars.updateActionBars();
	}

	public void setHelpState(boolean helpState) {
		this.helpState = helpState;
	}
	
	public void setPushUpState(boolean pushUpState) {
		this.pushUpState = pushUpState;
	}

	public void setSourceActive() {
		setActivePage(0);
	}

	private boolean updateModelFromTextEditor() {
		String input = editor.getDocumentProvider().getDocument(editor.getEditorInput()).get();
		// The model is updated first; undefined keywords are then collected from the same
		// importer.
		Importer i = new Importer(input, true);
		inputDeckInstance.updateModel2(i);
		
		ArrayList<String> undefinedKeywords = inputDeckInstance.getUndefinedKeywords(i);
		if (!undefinedKeywords.isEmpty()) {
			ListDialog2 ld = new ListDialog2(getSite().getShell());
			ld.setAddCancelButton(true);
			ld.setContentProvider(new ArrayContentProvider());
			ld.setLabelProvider(new LabelProvider());
			ld.setInput(undefinedKeywords.toArray());
			ld.setHelpAvailable(false);
			ld.setTitle("Invalid keywords");
			ld.setMessage("Warning! Can not proceed unless these invalid keyword(s) are deleted:");
			// Choosing the dialog's Cancel button ("Go back to source") or closing it returns
			// false, and pageChange sends the user back to Source.
			if (ld.open() != Window.OK) {
				return false;
			}
		}
		
		// The text is replaced with the importer's reordered form of the parsed input.
		editor.setDocumentText(i.getDakReorderString(), false);
		return true;
	}

	private void updateTextEditorFromModel() {
		// set the editor text and do a dakreorder on the text
		Importer i = new Importer(inputDeckInstance.getTextFromModel());
		editor.setDocumentText(i.getDakReorderString(), true);
	}
	
	/**
	 * Relabels the OK and Cancel buttons of a list dialog to name what each choice does to the
	 * invalid keywords.
	 */
	private class ListDialog2 extends ListDialog {
		
		public ListDialog2(Shell parent) {
			super(parent);
		}
		
		public Button getCancelButton() {
			return getButton(IDialogConstants.CANCEL_ID);
		}
		
		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			// The parent creates the buttons first, so getButton can find them;
			// setButtonLayoutData sizes each again for its new text and image.
			super.createButtonsForButtonBar(parent);
			// OK button
			Button ok = getButton(IDialogConstants.OK_ID);
			ok.setText("Delete invalid keywords");
			ok.setImage(JaguarPlugin.IMAGEREG.imageDelete.getImage());
			setButtonLayoutData(ok);

			// Cancel button
			Button cancel = getButton(IDialogConstants.CANCEL_ID);
			cancel.setText("Go back to source");
			cancel.setImage(JaguarPlugin.IMAGEREG.imageArrowUndo.getImage());
			setButtonLayoutData(cancel);
		}
		
	}
}
