/*
 * Wizard page that asks for a file path to save to, through a text field and a Browse button that
 * opens a save dialog. Each edit of the field reruns extensionCheck. It marks the page complete
 * only when the part after the last separator contains a dot, and warns when that file already
 * exists. The field and the dialog both start from the save_path preference when that path exists.
 * Callers read the result through getValueText.
 */
package gov.zenvirio.dart.jaguar.wizard;

import gov.zenvirio.dart.jaguar.JaguarPlugin;
import gov.zenvirio.dart.jaguar.editors.JaguarEditor;

import java.io.File;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Save-location page, complete only while the entered file name contains a dot.
 */
public class WizardNewFileBrowserPage extends WizardPage {

	String selectedFile = null;
	Text valueText;
	/**
	 * Appended as-is to dialog results that lack a dot; the constructor gives it a leading dot,
	 * while setFileExtension stores its argument unchanged.
	 */
	String extension = null;
	String desc;
	public WizardNewFileBrowserPage(String pageName, String _desc, String _extension) {
		super(pageName);
		if (_extension != null) {
			if (!_extension.startsWith("."))
				_extension = "." + _extension;
			extension = _extension;
		}
		setTitle(pageName);
		desc = _desc;
		// The real state is set by the first extensionCheck in createControl.
		setPageComplete(false);
	}
	@Override
	public void createControl(Composite parent) {

		Group group = new Group(parent, SWT.NONE);
		group.setText(desc);
		GridLayout layout = new GridLayout(3, false);
		group.setLayout(layout);

		Label label = new Label(group, SWT.NONE);
		label.setText("File: ");

		valueText = new Text(group, SWT.SINGLE);
		GridData gridData = new GridData(GridData.FILL, GridData.CENTER, true, false);
		// An existing saved directory prefills the field with a trailing separator, as "/data"
		// becoming "/data/". Nothing follows that separator, so the page opens incomplete and
		// shows the error.
		String savePath = JaguarPlugin.getDefault().getPreferenceStore().getString("save_path");
		if (savePath != null && savePath.length() > 0 ) {
			if (new File(savePath).exists()) {
				if (!savePath.endsWith(File.separator)) {
					savePath += File.separator;
				}
				valueText.setText(savePath);
			}
		}
		valueText.setLayoutData(gridData);
		valueText.addModifyListener(new ModifyListener() {


			@Override
			public void modifyText(ModifyEvent e) {
				extensionCheck();

			}



		});
		Button button = new Button(group, SWT.PUSH);
		button.setText("Browse...");
		button.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}

			@Override
			public void widgetSelected(SelectionEvent event) {
				trigger();


			}});

		parent.layout();
		this.setControl(group);
		// Runs once by hand so the prefilled text is checked before the user types anything.
		extensionCheck();

	}

	protected void extensionCheck() {


		// The dot must be in the file name, so "x.d/name" fails.
		setPageComplete(valueText.getText().substring(valueText.getText().lastIndexOf(File.separator) + 1).contains("."));
		if (!isPageComplete()) {
			setErrorMessage("Error: File must have an extension, for example, .in, .i, or .dak");
		} else {
			setErrorMessage(null);
			// An existing file only gives a warning; the page stays complete and the file will be
			// overwritten.
			File fileCheck = new File(valueText.getText());
			if (fileCheck.exists()) {
				setMessage("Warning: File already exists, and will be overwritten!", WARNING);
			}
			else {
				setMessage(null);
			}
		}

	}
	public String getValueText() {
		return valueText.getText();
	}
	private IFile getWorkspaceFile(IFileStore fileStore) {
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		IFile[] files = workspaceRoot.findFilesForLocation(URIUtil.toPath(fileStore.toURI()));
		if (files == null || files.length != 1)
			return null;
		return files[0];
	}
	public void setFileExtension(String ext) {
		extension = ext;
	}
	@Override
	public void setVisible(boolean b) {
		if (b) {
			// Focus and caret placement are posted to run after the page is shown, leaving the
			// caret after the last character.
			Display.getCurrent().asyncExec(new Runnable(){

				@Override
				public void run() {
					valueText.setFocus();
					valueText.setSelection(valueText.getText().length());

				}});
		}
		super.setVisible(b);
	}

	private void trigger()
	{
		// The dialog filters come from the editor's shared lists, not from the stored extension.
		FileDialog fileDialog = new FileDialog(this.getContainer().getShell(), SWT.SAVE);
		fileDialog.setText("Save location");


		String path = JaguarPlugin.getDefault().getPreferenceStore().getString("save_path");
		if(path !=null && path.length() > 0 && new File(path).exists()) {
			if (!path.endsWith(File.separator)) {
				path += File.separator;
			}
			fileDialog.setFilterPath(path);
		}     
		fileDialog.setFilterExtensions (JaguarEditor.EXTENSION_FILTER_EXTENSIONS);
		fileDialog.setFilterNames (JaguarEditor.EXTENSION_FILTER_NAME);
		fileDialog.setOverwrite(true);
		String result = fileDialog.open();
		if ( result != null) {

			// A file name with no dot gets the stored extension, e.g. "run" with ".dak" becomes
			// "run.dak".
			if (!new File(result).getName().contains(".")) {
				result = result + extension;
			}
			valueText.setText(result);
		}
	}

}
