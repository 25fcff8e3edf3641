package gov.zenvirio.dart.jaguar.wizard.newInputDeckFromTemplate;

import gov.zenvirio.dart.jaguar.JaguarPlugin;
import gov.zenvirio.dart.jaguar.editors.partition2.JaguarTextEditor;
import gov.zenvirio.dart.jaguar.wizard.FileBrowserWidget;
import gov.zenvirio.dart.jaguar.wizard.SmartWizardPage;
import gov.zenvirio.dart.jaguar.wizard.WizardNewFileBrowserPage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.eclipse.ui.ide.IDE;

/**
 * Creates a new input deck from a template: the first page picks one of the *.dak templates that
 * Save As Template writes into the template_path folder (or any other file), the second names the
 * new deck. Finish creates the deck holding the template's text and opens it in the editor.
 */
public class NewInputDeckFromTemplateWizard extends Wizard implements INewWizard {

	private IWorkbench workbench_;
	IStructuredSelection selection_;
	TemplatePage templatePage;
	WizardNewFileBrowserPage filePage;

	public NewInputDeckFromTemplateWizard() {
		super();
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		workbench_ = workbench;
		selection_ = selection;
		this.setWindowTitle("New Input Deck from Template");
		this.setHelpAvailable(false);
	}

	@Override
	public void addPages() {
		templatePage = new TemplatePage();
		addPage(templatePage);
		filePage = new WizardNewFileBrowserPage("New Input Deck", "Location of the new input deck", "i");
		filePage.setDescription("Name the new input deck.");
		addPage(filePage);
	}

	@Override
	public boolean performFinish() {
		File target = new File(filePage.getValueText()).getAbsoluteFile();
		try {
			String documentStub = new String(Files.readAllBytes(templatePage.getTemplateFile().toPath()));
			File dir = target.getParentFile();
			dir.mkdirs();
			IContainer container = getContainerFor(dir);

			// The deck gets the name typed on the page (ResourceUtils.createNewInputDeck would add
			// ".i" to a .in or .dak name). The page warns that an existing file is overwritten; with
			// force, create also overwrites one that the workspace does not know yet.
			String name = target.getName();
			IFile file = container.getFile(new Path(name));
			if (file.exists())
				file.delete(true, null);
			file.create(new ByteArrayInputStream(documentStub.getBytes()), true, null);
			IDE.openEditor(workbench_.getActiveWorkbenchWindow().getActivePage(), file);
			return true;
		} catch (Exception e) {
			JaguarPlugin.logError("Error creating input deck " + target, e);
			JaguarPlugin.showErrorDialog("Could not create the input deck " + target + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * The open workspace folder or project at dir; a folder outside them is linked into the hidden
	 * project, under a name made from its path.
	 */
	private IContainer getContainerFor(File dir) throws CoreException {
		URI uri = URIUtil.toURI(dir.getAbsolutePath());
		for (IContainer c : ResourcesPlugin.getWorkspace().getRoot().findContainersForLocationURI(uri,
				IContainer.INCLUDE_HIDDEN)) {
			if (c.isAccessible() && c.getType() != IResource.ROOT)
				return c;
		}
		IProject project = JaguarTextEditor.getHiddenProject();
		IFolder folder = project.getFolder(uri.getPath().replaceAll("[/\\\\:]", "_"));
		folder.createLink(uri, IResource.REPLACE, null);
		return folder;
	}

	/**
	 * Lists the templates of the template_path folder; "Use another template file" takes any file
	 * through the FileBrowserWidget instead (the only way when the folder has none).
	 */
	class TemplatePage extends SmartWizardPage {

		File[] templates = new File[0];
		List list;
		Button otherButton;
		FileBrowserWidget fileBrowser;

		TemplatePage() {
			super("Template");
			setTitle("Select a Template");
			setDescription("Pick the template the new input deck starts from.");
			setPageComplete(false);
		}

		@Override
		public void createControl(Composite parent) {
			Composite comp = new Composite(parent, SWT.NONE);
			comp.setLayout(new TableWrapLayout());

			Label label = new Label(comp, SWT.WRAP);
			String templatePath = JaguarPlugin.getDefault().getPreferenceStore().getString("template_path");
			if (templatePath != null && templatePath.length() > 0) {
				File[] found = new File(templatePath).listFiles(new FileFilter() {
					public boolean accept(File f) {
						return f.isFile() && f.getName().toLowerCase().endsWith(".dak");
					}
				});
				if (found != null) {
					Arrays.sort(found);
					templates = found;
				}
				label.setText("Templates in " + templatePath + ":");
			} else {
				label.setText("No templates folder is set (Templates path in the Jaguar preferences).");
			}
			label.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));

			list = new List(comp, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
			for (File f : templates)
				list.add(f.getName());
			TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB);
			td.heightHint = 150;
			list.setLayoutData(td);
			list.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					fileBrowser.errorCheckAndUpdateWizard();
				}
			});

			otherButton = new Button(comp, SWT.CHECK);
			otherButton.setText("Use another template file:");
			otherButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					list.setEnabled(!otherButton.getSelection());
					fileBrowser.setEnabled(otherButton.getSelection());
					fileBrowser.errorCheckAndUpdateWizard();
				}
			});

			// The widget checks the page while it is built; otherButton is still off then, so
			// errorCheck does not reach the widget before it is assigned.
			fileBrowser = new FileBrowserWidget(comp, this, "dak", "Dakota Template (*.dak)",
					FileBrowserWidget.MODE.OPEN);
			boolean other = templates.length == 0;
			otherButton.setSelection(other);
			list.setEnabled(!other);
			fileBrowser.setEnabled(other);
			setControl(comp);
			errorCheck(fileBrowser.hasError());
		}

		@Override
		protected void errorCheck(boolean error) {
			boolean complete;
			if (otherButton.getSelection()) {
				complete = !error && fileBrowser.checkFileExist();
				setErrorMessage(complete ? null : "Choose an existing template file");
			} else {
				complete = list.getSelectionIndex() >= 0;
				setErrorMessage(null);
			}
			setPageComplete(complete);
		}

		File getTemplateFile() {
			if (otherButton.getSelection())
				return new File(fileBrowser.getText());
			return templates[list.getSelectionIndex()];
		}
	}
}
