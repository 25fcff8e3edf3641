/*
 * Wizard page that runs DAKOTA in post-run mode on the files chosen on the previous page and shows
 * what it prints. Each time the page becomes visible, runDakota starts a background thread that
 * builds the command, starts the process in the system temp directory, drains its output streams,
 * waits for exit and then decides between success and error. Every widget change from that thread
 * is queued with Display.asyncExec, and the errorDetected flag set by those queued steps decides
 * whether the last queued step marks the page complete. The previous page must be a PostRunPanel1,
 * since its paths are read by casting getPreviousPage.
 */
package gov.zenvirio.dart.jaguar.wizard.LHS;

import gov.zenvirio.dart.jaguar.JaguarPlugin;
import gov.zenvirio.dart.jaguar.editors.ConsoleDisplayMgr;
import gov.zenvirio.dart.jaguar.editors.InputDeckInstance;
import gov.zenvirio.dart.jaguar.editors.JaguarEditor;
import gov.zenvirio.dart.jaguar.editors.StreamGobbler;
import gov.zenvirio.dart.jaguar.wizard.SmartWizardPage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class PostRunPanel2 extends SmartWizardPage {

    InputDeckInstance inputDeckInstance;
    Text textPanel;
    boolean active = false;

    public boolean isActive() {
        return active;
    }

    protected PostRunPanel2(String pageName, String desc) {
        super(pageName);
        setDescription(desc);
        setTitle(pageName);
        setPageComplete(false);  // don't let user go further when hits the page
    }

    /**
     * Reruns DAKOTA each time the page is shown; the completion set below is then overridden by
     * the updates the run thread queues, starting with one that marks the page incomplete.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            runDakota();
        }

        setPageComplete(visible);
        super.setVisible(visible);
    }

    @Override
    public void createControl(Composite parent) {

        Composite main = new Composite(parent, SWT.NONE);
        TableWrapLayout layout = new TableWrapLayout();
        layout.numColumns = 1;
        main.setLayout(layout);

        Group group = new Group(main, SWT.NONE);
        group.setText("Output");
        group.setLayout(new FillLayout());

        // Scrolling, read-only log written only by the run's queued UI updates.
        textPanel = new Text(group, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);

        TableWrapData wrapData = new TableWrapData(TableWrapData.FILL_GRAB);
        wrapData.grabVertical = true;
        wrapData.grabHorizontal = true;
        wrapData.heightHint = 300;
        group.setLayoutData(wrapData);

        setControl(main);
    }

    /**
     * Cleared on the run thread at the start of each run and set by queued UI steps; the final
     * queued step reads it to decide completion.
     */
    private boolean errorDetected = false;

    private void runDakota() {

        Thread thread = new Thread() {
            @Override
            public void run() {
                errorDetected = false;
                try {

                    // Widgets may only be touched on the display thread, so this and every later
                    // UI change is queued with asyncExec rather than made from the run thread.
                    Display.getDefault().asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            setErrorMessage(null);
                            setPageComplete(false);
                            textPanel.setText("Loading...\n");
                        }
                    });

                    // The empty temp file is made only to learn the temp directory, which becomes
                    // DAKOTA's working directory; the file is deleted after the run.
                    final File tempfile = File.createTempFile("dakota", null);
                    BufferedWriter out = new BufferedWriter(new FileWriter(tempfile));
                    out.close();

                    File parentFile = tempfile.getParentFile();
                    String osName = System.getProperty("os.name");

                    String dakotaExecutable = JaguarPlugin.getDefault().getPreferenceStore().getString("dakota_path");
                    // An empty preference falls back to the bare name, which the operating system
                    // resolves through the PATH.
                    if (dakotaExecutable == null || dakotaExecutable.length() <= 0) {
                        dakotaExecutable = "dakota";
                    }

                    final String[] cmd = new String[3];
                    ProcessBuilder pb = new ProcessBuilder();
                    // Any os.name containing Window takes the cmd.exe branch; every other system
                    // runs DAKOTA directly.
                    if (osName.contains("Window")) {
                        cmd[0] = "cmd.exe";
                        cmd[1] = "/c";
                        // The whole line gets one extra outer pair of quotes for cmd /c, with each
                        // path quoted inside and :: left outside the file's quotes; with
                        // executable dakota, input a.in and post-run file b.dat it becomes
                        // ""dakota" -input "a.in" -post_run "b.dat"::"
                        cmd[2] = "\"\"" + dakotaExecutable + "\" -input \"" + ((PostRunPanel1) PostRunPanel2.this.getPreviousPage()).getInputDeckFile() + "\" -post_run \"" + ((PostRunPanel1) PostRunPanel2.this.getPreviousPage()).getPostRunFile() + "\"::\"";
                        pb.command(cmd);
                    }
                    else {
                        // dakota is started with its arguments as a list, so no shell splits or
                        // expands a path; cmd[2] is only the line shown to the user.
                        pb.command(dakotaExecutable, "-input", ((PostRunPanel1) PostRunPanel2.this.getPreviousPage()).getInputDeckFile(), "-post_run", ((PostRunPanel1) PostRunPanel2.this.getPreviousPage()).getPostRunFile() + "::");

                        // Adds the binary's directory and the sibling "test" directory to PATH in
                        // dakota's environment. For example, /opt/dak/bin/dakota adds /opt/dak/bin
                        // and /opt/dak/test; a bare name is found on the PATH as it is. The library
                        // variable is DYLD_LIBRARY_PATH on Mac and LD_LIBRARY_PATH elsewhere.
                        if (JaguarPlugin.getDefault().getPreferenceStore().getBoolean("autopath")) {
                            String dakotaBinaryPath = JaguarPlugin.getDefault().getPreferenceStore().getString("dakota_path");
                            // Reads the preference again rather than the fallback name, so an
                            // empty or bare-name preference has no parent directory and leaves the
                            // environment unchanged.
                            if (new File(dakotaBinaryPath).getParentFile() != null) {

                                String dakDirPath = new File(dakotaBinaryPath).getParentFile().getAbsolutePath();
                                String testDirPath = new File(new File(dakotaBinaryPath).getParentFile().getParentFile(), "test").getAbsolutePath();
                                Map<String, String> env = pb.environment();
                                // Appended after the existing entries, so directories already on
                                // PATH keep priority.
                                env.put("PATH", env.getOrDefault("PATH", "") + ":" + dakDirPath + ":" + testDirPath);

                                if (osName.contains("Mac")) {
                                    // The library directory is prepended, so DAKOTA's own
                                    // libraries are found before others.
                                    env.put("DYLD_LIBRARY_PATH", dakDirPath + ":" + env.getOrDefault("DYLD_LIBRARY_PATH", ""));
                                }
                                else {
                                    env.put("LD_LIBRARY_PATH", dakDirPath + ":" + env.getOrDefault("LD_LIBRARY_PATH", ""));
                                }
                            }
                        }

                        // Display-only copy of the command with each path single-quoted by
                        // quoteForShell; the :: suffix stays outside the quotes as on Windows.
                        cmd[2] = quoteForShell(dakotaExecutable) + " -input " + quoteForShell(((PostRunPanel1) PostRunPanel2.this.getPreviousPage()).getInputDeckFile()) + " -post_run " + quoteForShell(((PostRunPanel1) PostRunPanel2.this.getPreviousPage()).getPostRunFile()) + "::";
                    }

                    final Process proc = pb.directory(parentFile).start();

                    // Both stream readers start right after launch and read concurrently, since a
                    // child whose output pipe is not drained can block.
                    final StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), 2);
                    final StreamGobbler inputGobbler = new StreamGobbler(proc.getInputStream(), 1);

                    errorGobbler.clearConsole();

                    errorGobbler.start();
                    inputGobbler.start();

                    Display.getDefault().asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            textPanel.setText("Executing: " + cmd[2] + "\n---------------------------- \n");
                        }
                    });

                    // wait for process to finish
                    int outputCode = proc.waitFor();

                    // be sure streams finished writing their output before continuing
                    while (errorGobbler.isAlive() || inputGobbler.isAlive()) {
                        // Logs a note to the console every half second until both readers have
                        // ended, so errorStr below holds the complete stderr output.
                        Display.getDefault().asyncExec(new Runnable() {
                            @Override
                            public void run() {
                                ConsoleDisplayMgr.getDefault().println("Process has ended, but waiting to finish capturing all output", 1);
                            }
                        });
                        Thread.sleep(500);
                    }

                    // release the temp file
                    tempfile.delete();

                    final String errorStr = errorGobbler.toString();
                    // Any stderr output at all counts as an error, even when the exit code is 0.
                    if (errorStr.length() > 0) {
                        Display.getDefault().asyncExec(new Runnable() {
                            @Override
                            public void run() {
                                textPanel.append(errorStr);
                                setErrorMessage("Error(s) detected.  Go back to fix issue(s).");
                                setPageComplete(false);
                                errorDetected = true;

                                // Adds a hint about the DAKOTA location when stderr contains
                                // either text.
                                if (errorStr.contains("command not found") || errorStr.contains("unexpected end of file")) {
                                    textPanel.append("\nDetails: dakota executable could not be run (possibly not defined in default system path or in Jaguar Preferences)\n\nRan:" + cmd[2]);
                                }
                            }
                        });
                    }

                    // Output is shown only on exit code 0 when the post-run file exists; a missing
                    // file only writes a debug line.
                    if (outputCode == 0) {
                        // Checks for the post-run file without the :: suffix that was passed to
                        // DAKOTA.
                        File outputFile = new File(((PostRunPanel1) PostRunPanel2.this.getPreviousPage()).getPostRunFile());
                        if (outputFile.exists()) {
                            // Show the output captured by the stream gobblers
                            Display.getDefault().asyncExec(new Runnable() {
                                @Override
                                public void run() {
                                    textPanel.append(StreamGobbler.getStaticBufferedString() + '\n');
                                }
                            });
                        }
                        else {
                            JaguarEditor.debug("Could not find file: " + outputFile.getAbsolutePath());
                        }
                    }
                    else if (errorStr.length() == 0) {
                        // a failed run that said nothing on stderr
                        flagError("dakota ended with exit code " + outputCode);
                    }

                }
                catch (IOException e) {
                    // e.g. dakota could not be started
                    e.printStackTrace();
                    // Reported like stderr output, so the page stays incomplete.
                    flagError(e.toString());
                }
                catch (InterruptedException e) {
                    // An interrupted wait is only printed; errorDetected stays false, so the final
                    // step still marks the page complete.
                    e.printStackTrace();
                }

                // asyncExec runs queued steps in order, so this check sees errorDetected as set by
                // any stderr or flagError step queued before it.
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        if (!errorDetected) {
                            setPageComplete(true);
                        }
                    }
                });

            }
        };
        thread.setName("Running DAKOTA");
        thread.start();
    }

    /**
     * Flags the run as failed, as output on stderr does: the text is appended to the output and
     * the page stays incomplete.
     */
    private void flagError(final String text) {
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                textPanel.append(text + "\n");
                setErrorMessage("Error(s) detected.  Go back to fix issue(s).");
                setPageComplete(false);
                errorDetected = true;
            }
        });
    }

    private static String quoteForShell(String value) {
        // Wraps the value in single quotes and turns each embedded single quote into '\'' so a
        // shell would read it literally; for example it's becomes 'it'\''s', and a null value
        // becomes 'null'.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Nothing to validate here; the page's completion is set by the run instead.
     */
    @Override
    public void errorCheck(boolean preExistingErrors) {
    }
}
