package gov.zenvirio.dart.jaguar.editors;

import gov.zenvirio.dart.jaguar.JaguarPlugin;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * Page that runs the editor's input deck with dakota. The deck is saved first when the editor is
 * dirty; dakota runs on a background thread in the deck's folder, its output goes to the Jaguar
 * Console and to the Visualize Results page. check() does the same with dakota's -check and also
 * shows the verdict (exit code 0 is a pass) in a dialog.
 */
public class ExecuteFormPage extends FormPage {

	JaguarEditor editor;
	InputDeckInstance instance;
	Label commandLabel;
	Label statusLabel;
	Button runButton;
	boolean disposed = false;

	public ExecuteFormPage(JaguarEditor jaguarEditor, InputDeckInstance inputDeckInstance, String title) {
		// The title serves as the page id, so JaguarEditor.runDakotaCheck finds the page by it.
		super(jaguarEditor, title, title);
		editor = jaguarEditor;
		instance = inputDeckInstance;
	}

	protected void createFormContent(IManagedForm managedForm) {
		ScrolledForm scrollForm = managedForm.getForm();
		final FormToolkit toolkit = managedForm.getToolkit();

		Form form = scrollForm.getForm();
		scrollForm.setText(getTitle());

		toolkit.decorateFormHeading(form);

		TableWrapLayout layout = new TableWrapLayout();
		layout.numColumns = 2;
		form.getBody().setLayout(layout);

		Label description = toolkit.createLabel(form.getBody(),
				"Runs this input deck with DAKOTA. Unsaved changes are saved first. The output is shown in the Jaguar Console and on the Visualize Results page.",
				SWT.WRAP);
		TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB);
		td.colspan = 2;
		description.setLayoutData(td);

		toolkit.createLabel(form.getBody(), "Command:");
		commandLabel = toolkit.createLabel(form.getBody(), "", SWT.WRAP);
		commandLabel.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));

		runButton = toolkit.createButton(form.getBody(), "Run", SWT.PUSH);
		runButton.setImage(JaguarPlugin.IMAGEREG.imageRun.getImage());
		runButton.setToolTipText("Run DAKOTA on the input deck");
		runButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				launch("", false);
			}
		});
		statusLabel = toolkit.createLabel(form.getBody(), "", SWT.WRAP);
		statusLabel.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));

		updateCommand();
	}

	/**
	 * The deck path and the dakota preferences may have changed since the page was last shown.
	 */
	public void setActive(boolean active) {
		super.setActive(active);
		if (active)
			updateCommand();
	}

	private void updateCommand() {
		if (commandLabel != null && !commandLabel.isDisposed()) {
			commandLabel.setText(buildCommand("")[2]);
			commandLabel.getParent().layout();
		}
	}

	private void setStatus(final String msg) {
		if (statusLabel != null && !statusLabel.isDisposed()) {
			statusLabel.setText(msg);
			statusLabel.getParent().layout();
		}
	}

	/**
	 * The editor's file on disk (for a linked workspace file, its link target).
	 */
	private File getDeckFile() {
		return URIUtil.toPath(((IURIEditorInput) editor.getEditorInput()).getURI()).toFile();
	}

	/**
	 * Same conventions as the LHS wizard: the dakota_path preference, else "dakota" on the PATH;
	 * with autopath on, dakota's folder and its sibling "test" folder are added to the paths.
	 * option is put before -input, e.g. " -check".
	 */
	private String[] buildCommand(String option) {
		String deck = getDeckFile().getAbsolutePath();
		String osName = System.getProperty("os.name");
		String dakotaExecutable = JaguarPlugin.getDefault().getPreferenceStore().getString("dakota_path");
		if (dakotaExecutable == null || dakotaExecutable.length() <= 0)
			dakotaExecutable = "dakota";
		final String[] cmd = new String[3];
		if (osName.contains("Window")) {
			cmd[0] = "cmd.exe";
			cmd[1] = "/c";
			// cmd /c strips the outer pair of quotes, so the paths keep their own.
			cmd[2] = "\"\"" + dakotaExecutable + "\"" + option + " -input \"" + deck + "\"\"";
		} else {
			cmd[0] = "/bin/bash";
			cmd[1] = "-c";
			String autopath = "";
			if (JaguarPlugin.getDefault().getPreferenceStore().getBoolean("autopath")) {
				String dakotaBinaryPath = JaguarPlugin.getDefault().getPreferenceStore().getString("dakota_path");
				// a bare name (no folder) is found on the PATH as it is
				if (new File(dakotaBinaryPath).getParentFile() != null) {
					String dakDirPath = quoteForShell(new File(dakotaBinaryPath).getParentFile().getAbsolutePath());
					String testDirPath = quoteForShell(new File(new File(dakotaBinaryPath).getParentFile().getParentFile(), "test").getAbsolutePath());
					if (osName.contains("Mac"))
						autopath = "export PATH=$PATH:" + dakDirPath + ":" + testDirPath + ";export DYLD_LIBRARY_PATH=" + dakDirPath + ":$DYLD_LIBRARY_PATH;";
					else
						autopath = "export PATH=$PATH:" + dakDirPath + ":" + testDirPath + ";export LD_LIBRARY_PATH=" + dakDirPath + ":$LD_LIBRARY_PATH;";
				}
			}
			cmd[2] = autopath + quoteForShell(dakotaExecutable) + option + " -input " + quoteForShell(deck);
		}
		return cmd;
	}

	private static String quoteForShell(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	private void saveIfDirty() {
		if (editor.isDirty())
			editor.doSave(new NullProgressMonitor());
	}

	/**
	 * Runs the command in dir and waits for it; both streams go to the Jaguar Console as they
	 * come. output receives stdout and stderr.
	 */
	private int execute(final String[] cmd, File dir, String[] output) throws IOException, InterruptedException {
		ConsoleDisplayMgr.getDefault().println("\n---- RUNNING ----\n" + cmd[2] + "\n", 1);
		Process proc = Runtime.getRuntime().exec(cmd, null, dir);
		StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), 2);
		StreamGobbler inputGobbler = new StreamGobbler(proc.getInputStream(), 1);
		errorGobbler.start();
		inputGobbler.start();

		int outputCode = proc.waitFor();
		// the readers may still be draining the pipes after the process has ended
		while (errorGobbler.isAlive() || inputGobbler.isAlive()) {
			ConsoleDisplayMgr.getDefault().println("Process has ended, but waiting to finish capturing all output", 1);
			Thread.sleep(500);
		}
		output[0] = inputGobbler.toString();
		output[1] = errorGobbler.toString();
		return outputCode;
	}

	/**
	 * bash prints these when the executable cannot be started.
	 */
	private static String hint(String errorStr, String command) {
		if (errorStr.contains("command not found") || errorStr.contains("unexpected end of file"))
			return "\nDetails: dakota executable could not be run (possibly not defined in default system path or in Jaguar Preferences)\n\nRan:" + command + "\n";
		return "";
	}

	/**
	 * Saves the deck if needed and runs dakota with the option on a background thread. The output
	 * goes to the Visualize Results page; a check also tells its verdict (exit code 0 is a pass)
	 * in a dialog.
	 */
	private void launch(String option, final boolean check) {
		saveIfDirty();
		final String[] cmd = buildCommand(option);
		final File dir = getDeckFile().getParentFile();
		final Shell shell = editor.getSite().getShell();
		updateCommand();
		setStatus("Running...");
		if (runButton != null)
			runButton.setEnabled(false);
		// The description keeps only the dakota call: the page drops the autopath exports.
		editor.setDescriptionForVisualizePage(cmd[2]);
		// The run's output shows on Visualize Results, which comes to the front.
		editor.gotoVisualizePage();
		editor.setTextForVisualizePage("Executing: " + cmd[2] + "\n----------------------------");

		Thread thread = new Thread() {
			@Override
			public void run() {
				final String[] output = { "", "" };
				int code = -1;
				String status;
				try {
					code = execute(cmd, dir, output);
					status = (code == 0 ? "Finished" : "Finished with errors") + ", exit code " + code;
				} catch (Exception e) {
					JaguarPlugin.logError("Error running dakota", e);
					output[1] = e.toString();
					status = "Could not run dakota";
				}
				final String result = output[0] + (output[1].length() > 0 ? "\n" + output[1] + hint(output[1], cmd[2]) : "")
						+ "\n---- " + status + " ----\n";
				final String msg = status;
				final int outputCode = code;
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						// the editor may have been closed during the run
						if (disposed)
							return;
						// the editor reads its active page, which only the UI thread may do
						editor.appendTextForVisualizePage(result);
						setStatus(msg);
						if (runButton != null && !runButton.isDisposed())
							runButton.setEnabled(true);
						if (!check)
							return;
						if (outputCode == 0)
							MessageDialog.openInformation(shell, "DAKOTA check", "The input deck passed the DAKOTA check."
									+ (output[1].length() > 0 ? "\n\n" + output[1] : ""));
						else
							MessageDialog.openError(shell, "DAKOTA check", "The DAKOTA check found problems ("
									+ msg + "):\n\n" + (output[1].length() > 0 ? output[1] : output[0])
									+ hint(output[1], cmd[2]));
					}
				});
			}
		};
		thread.start();
	}

	/**
	 * Checks the deck with dakota; the verdict is shown in a dialog.
	 */
	public void check() {
		launch(" -check", true);
	}

	public void dispose() {
		disposed = true;
		super.dispose();
	}
}
