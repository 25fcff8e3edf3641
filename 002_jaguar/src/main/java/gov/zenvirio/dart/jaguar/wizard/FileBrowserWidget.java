package gov.zenvirio.dart.jaguar.wizard;

import gov.zenvirio.dart.jaguar.JaguarPlugin;
import gov.zenvirio.dart.jaguar.core.ToolkitWrapper;
import gov.zenvirio.dart.jaguar.editors.partition2.JaguarTextEditor;

import java.io.File;
import java.net.URI;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.eclipse.ui.ide.FileStoreEditorInput;

/**
 * 
 * This is a class for a widget that can be plopped onto a smart wizard to choose a file name
 * This still uses quite a few Jaguar editor specific bits
 *
 *
 */
public class FileBrowserWidget {

	Text valueText;
	final SmartWizardPage page;
	final Composite parent;
	String extension_value;
	String extension_description;
	final Button button;
	final Label label;
	public enum MODE { SAVE, OPEN };
	MODE mode = MODE.SAVE;



	/**
	 * Builds one row inside seven table columns: label (1), text field (5), Browse button (1). The
	 * page must already belong to a wizard with a container, since validation runs at the end.
	 */
	public FileBrowserWidget(Composite _parent, SmartWizardPage _page, String _extension, String _extension_description, MODE _mode)
	{
		mode= _mode;
		page = _page;
		parent = _parent;
		extension_value = _extension;
		extension_description = _extension_description;


		Composite comp = new Composite(parent, SWT.NONE);
		ToolkitWrapper toolkit = new ToolkitWrapper(null);
		toolkit.adapt(comp);
		TableWrapLayout layout = new TableWrapLayout();
		layout.numColumns = 7;
		comp.setLayout(layout);

		label = new Label(comp, SWT.NONE);
		label.setText("File: ");



		valueText = new Text(comp, SWT.SINGLE | SWT.BORDER);


		// The saved directory prefills the field only if it still exists. It ends with a separator
		// so the user only types the file name.
		String savePath = JaguarPlugin.getDefault().getPreferenceStore().getString("save_path");
		if (savePath != null && savePath.length() > 0 ) {
			if (new File(savePath).exists()) {
				if (!savePath.endsWith(File.separator)) {
					savePath += File.separator;
				}
				valueText.setText(savePath);
			}
		}
		TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB);
		td.colspan = 5;
		valueText.setLayoutData(td);

		valueText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				errorCheckAndUpdateWizard();
			}
		});
		button = new Button(comp, SWT.PUSH);
		button.setText("Browse...");
		button.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}

			@Override
			public void widgetSelected(SelectionEvent event) {
				trigger();


			}});
		// Under a TableWrapLayout parent, the row spans every parent column.
		Layout lay = parent.getLayout();
		if  (lay instanceof TableWrapLayout) {
			td = new TableWrapData(TableWrapData.FILL_GRAB);
			td.colspan = ((TableWrapLayout) lay).numColumns;
			comp.setLayoutData(td);
		}

		parent.layout();
		// Validate once so the wizard buttons reflect the prefilled text.
		errorCheckAndUpdateWizard();


	}
	private boolean error = false;
	/**
	 * A disabled widget never reports an error. "a", "a." and "x.d/a" fail, "a.b" passes: the dot
	 * must be in the file name. The result is also kept in error.
	 */
	public boolean hasError()
	{
		if (button.isEnabled()) {
			String str = valueText.getText().substring(valueText.getText().lastIndexOf(File.separator) + 1);
			// invalid if there is no extension at all OR if the name ends with the dot
			error = ! str.contains(".")   ||  ((str.lastIndexOf(".") + 1) == str.length());
		}
		else {
			error = false;
		}
		return error;
	}
	
	public void errorCheckAndUpdateWizard()
	{
		page.errorCheck(hasError());
		page.getWizard().getContainer().updateButtons();
	}

	public void setEnabled(boolean en) {
		valueText.setEnabled(en);
		label.setEnabled(en);
		button.setEnabled(en);
		// Only enabling revalidates; disabling leaves the page's last reported state as it was.
		if (en)
			errorCheckAndUpdateWizard();
	}

	public boolean isEnabled() {
		return button.isEnabled();
	}

	public String getText() {
		return valueText.getText();		
	}

	/**
	 * True only for an existing regular file; empty text or a directory gives false.
	 */
	public boolean checkFileExist(){
		if (valueText.getText() == null || valueText.getText().length() == 0) {
			return false;
		}
		File localFile =  new File(valueText.getText());
		if (localFile.exists() && localFile.isFile())
			return true;
		else
			return false;
	}

	/**
	 * Creates the file on disk if needed, then links it into the hidden project at a path
	 * mirroring its absolute location. Returns null for empty text or any failure.
	 */
	public IFile createIFile(){
		if (valueText.getText() == null || valueText.getText().length() == 0) {
			return null;
		}
		else {
			try {
				File localFile =  new File(valueText.getText());

				if (!localFile.exists())
					try {
						// A failed creation does not stop linking; ALLOW_MISSING_LOCAL lets the
						// link point at a file that does not exist.
						localFile.createNewFile();
					} catch (Exception e) {

					}
				IProject project = JaguarTextEditor.getHiddenProject();

				IFileStore fileStore = EFS.getStore(localFile.toURI());
				FileStoreEditorInput fei = new FileStoreEditorInput(fileStore);
				URI uri = fei.getURI();
				String path = uri.getPath();

				IPath filePath = new Path(path);


				// Parent folders are created in the project first so the linked file has a
				// container.
				if (filePath.segmentCount()>1){
					IFolder theFolder = project.getFolder(filePath.removeLastSegments(1));
					try {
						JaguarTextEditor.createFolders(theFolder);

					} catch (CoreException e) {
						JaguarPlugin.logError("Already exists",e);
						e.printStackTrace();
						return null;
					}
				}

				IFile theFile = project.getFile(path);
				theFile.createLink(uri, IResource.ALLOW_MISSING_LOCAL, null);

				return theFile;
			}
			catch (CoreException e) {
				JaguarPlugin.logError("Error creating new file: " + valueText.getText() + " (" + e.getLocalizedMessage() + ")",e);
				return null;
			}
			catch (Exception e) {
				JaguarPlugin.logError("Error creating new file: " + valueText.getText() + " (" + e.getLocalizedMessage() + ")",e);
				return null;
			}



		}

	}

	private void trigger()
	{
		FileDialog fileDialog = new FileDialog(this.parent.getShell(), mode==MODE.SAVE ? SWT.SAVE : SWT.OPEN);
		if (mode==MODE.SAVE)
			fileDialog.setText("Save location");
		else
			fileDialog.setText("Specify location");

		String path = JaguarPlugin.getDefault().getPreferenceStore().getString("save_path");
		if(path !=null && path.length() > 0 && new File(path).exists()) {
			if (!path.endsWith(File.separator)) {
				path += File.separator;
			}
			fileDialog.setFilterPath(path);
		}     
		// First filter is the given extension ("dak" filters as "*.dak"); "*" is offered as "All".
		String [] extensions = {extension_value.contains("*") ? extension_value : "*." + extension_value,"*"};
		String [] extnames = {extension_description,"All"};
		fileDialog.setFilterExtensions (extensions);
		fileDialog.setFilterNames (extnames);
		fileDialog.setOverwrite(true);


		String result = fileDialog.open();
		if ( result != null) {
			// The extension is added only when the chosen file name has no dot, e.g. "run" with
			// "in" becomes "run.in"; a filter pattern such as "*.dat;*.csv" is not added.
			if (!new File(result).getName().contains(".") && !extension_value.contains("*")) {
				result = result + "." + extension_value;
			}
			valueText.setText(result);
		}

		// Runs even when the dialog was cancelled, so the buttons always match the current text.
		errorCheckAndUpdateWizard();
	}

	/**
	 * Text after the last dot of the file name is replaced, or the extension is appended: "a.in"
	 * with "dak" gives "a.dak", and "a" or "x.d/a" gives "a.dak" or "x.d/a.dak". setText fires the
	 * modify listener, which revalidates.
	 */
	public void setExtension(String _extension) {
		extension_value = _extension;
		String val = valueText.getText();
		if (val.lastIndexOf(".") > val.lastIndexOf(File.separator)) {
			val = val.substring(0, val.lastIndexOf("."));
		}
		val =  val + "." + _extension;

		valueText.setText(val);
	}

}
