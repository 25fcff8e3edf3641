/*
 * Runs the dakota executable in pre-run mode on the wizard's current input deck each time this
 * page is shown, and shows the command, its output and the generated run matrix in a read-only
 * text area. createControl builds the output area and the save options. setVisible(true) starts
 * runDakota on a background thread, which writes the deck to a temp file, launches the process,
 * drains its streams and posts its widget updates back to the UI thread through Display.asyncExec.
 * A successful run re-enables the save options and completes the page, while the failures handled
 * below disable them through one shared error path. The output text is then copied into the
 * StringBuilder shared with the wizard, which in performFinish reads getPreRunFile, the save check
 * boxes and the file browsers.
 */
package gov.zenvirio.dart.jaguar.wizard.LHS;

import gov.zenvirio.dart.jaguar.JaguarPlugin;
import gov.zenvirio.dart.jaguar.core.ToolkitWrapper;
import gov.zenvirio.dart.jaguar.editors.ConsoleDisplayMgr;
import gov.zenvirio.dart.jaguar.editors.InputDeckInstance;
import gov.zenvirio.dart.jaguar.editors.JaguarEditor;
import gov.zenvirio.dart.jaguar.editors.StreamGobbler;
import gov.zenvirio.dart.jaguar.wizard.FileBrowserWidget;
import gov.zenvirio.dart.jaguar.wizard.SmartWizardPage;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class PreRunPanel2 extends SmartWizardPage {

    /**
     * Deck shared with the wizard and its first page; its model text is written to a fresh temp
     * file at the start of every run.
     */
    InputDeckInstance inputDeckInstance;
    Text textPanel;
    Button saveInputDeck, saveRunMatrixButton;
    Button csv, raw;
    FileBrowserWidget inputdeckbrowser;
    FileBrowserWidget savematrixbrowser;
    /**
     * Buffer owned by the wizard; the final UI task of each run clears it in place and refills it
     * with the whole output text.
     */
    StringBuilder saveRunMatrix;
    boolean active = false;

    /**
     * Temp file that dakota writes the run matrix into; a new one is created on every run, so it
     * stays null until the page has been shown once.
     */
    private File preRunFile;
    public File getPreRunFile() {
        return preRunFile;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * These getters read widget state, so they only work after createControl has created the
     * widgets.
     */
    public boolean isSaveInputDeck() {
        return saveInputDeck.getSelection();
    }

    public boolean isSaveRunMatrix() {
        return saveRunMatrixButton.getSelection();
    }

    public boolean isSaveCSV() {
        return csv.getSelection();
    }

    /**
     * Only stores the shared deck and buffer; no widgets exist until createControl runs.
     */
    protected PreRunPanel2(String pageName, String desc, InputDeckInstance _inputDeckInstance, StringBuilder _saveRunMatrix) {
        super(pageName);
        setDescription(desc);
        setTitle(pageName);
        inputDeckInstance = _inputDeckInstance;
        saveRunMatrix = _saveRunMatrix;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            setPageComplete(true);
            runDakota();
        }
        active = visible;
        super.setVisible(visible);
    }

    @Override
    public void createControl(Composite parent) {
        Composite main = new Composite(parent,SWT.NONE);
        TableWrapLayout layout = new TableWrapLayout();
        layout.numColumns = 1;
        main.setLayout(layout);

        Group group = new Group(main,SWT.NONE);
        group.setText("Output");
        group.setLayout(new FillLayout());
        // Receives the command line, the process's stderr text and the lines of the pre-run file.
        textPanel = new Text(group,SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
        TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB);
        td.grabVertical = true;
        td.grabHorizontal = true;
        // The height hint gives the output area a preferred height of 300 pixels, while the grab
        // flags let it stretch with the page.
        td.heightHint = 300;
        group.setLayoutData(td);
        
        Group group2 = new Group(main,SWT.NONE);
        group2.setText("Save options");
        FillLayout fl = new FillLayout(SWT.VERTICAL);
        fl.marginWidth = 5;
        fl.marginHeight = 5;
        group2.setLayout(fl);

        saveInputDeck = new Button(group2,SWT.CHECK);
        saveInputDeck.setText("Save input file");
        saveInputDeck.setSelection(false);
        // Toggling the box enables or disables the input-file browser, then reruns the browser's
        // check so errorCheck below can update the page's messages.
        saveInputDeck.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                inputdeckbrowser.setEnabled(saveInputDeck.getSelection());
                inputdeckbrowser.errorCheckAndUpdateWizard();
            }
        });

        inputdeckbrowser = new FileBrowserWidget(group2, this, JaguarEditor.EXTENSION_RAW_FILTER_EXTENSION, JaguarEditor.EXTENSION_RAW_FILTER_NAME, FileBrowserWidget.MODE.SAVE);
        inputdeckbrowser.setEnabled(false);

        ToolkitWrapper toolkit = new ToolkitWrapper(null);
        toolkit.createSeparator(group2,SWT.HORIZONTAL);

             
        saveRunMatrixButton = new Button(group2, SWT.CHECK);
        saveRunMatrixButton.setText("Save run matrix to file");
        saveRunMatrixButton.setSelection(false);

        // Final so the check box's listener can dim and undim it.
        final Label runMatrixDesc = toolkit.createLabel(group2, "NOTE: add a column for each response of interest to the run matrix (.dat) before performing post-run.");

        runMatrixDesc.setEnabled(saveRunMatrixButton.getSelection());
        // Turning run-matrix saving on or off toggles the browser, both radio buttons and the note
        // together, then reruns the browser's check.
        saveRunMatrixButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {              
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                configRadio();
                savematrixbrowser.setEnabled(saveRunMatrixButton.getSelection());
                csv.setEnabled(saveRunMatrixButton.getSelection());
                raw.setEnabled(saveRunMatrixButton.getSelection());
                savematrixbrowser.errorCheckAndUpdateWizard();

                runMatrixDesc.setEnabled(saveRunMatrixButton.getSelection());

            }
        });

        // The browser accepts both .dat and .csv; the radio buttons below pick which extension it
        // uses.
        savematrixbrowser = new FileBrowserWidget(group2, this, "*.dat;*.csv", "Save Matrix file (.dat,.csv)", FileBrowserWidget.MODE.SAVE);

        savematrixbrowser.setEnabled(false);

        raw = new Button(group2,SWT.RADIO);
        raw.setText("raw (space-separated values) for Tecplot, Matlab, gnuplot");

        raw.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {              
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                // SWT sends a selection event to the radio button being deselected as well, so the
                // getSelection test lets only the newly chosen button set the extension.
                if (raw.getSelection()) {
                    savematrixbrowser.setExtension("dat");
                }
                
            }
        });

        // Programmatic setSelection does not fire the listener, so this line applies no extension
        // to the browser.
        raw.setSelection(true);

        csv = new Button(group2,SWT.RADIO);
        csv.setText("CSV (Comma-separated values) for Excel");
        csv.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {               
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                if (csv.getSelection()) {
                    savematrixbrowser.setExtension("csv");
                }

            }
        });

        // Runs after both radio buttons exist; with the box unchecked it leaves them disabled.
        configRadio();

        TableWrapData td2 = new TableWrapData(TableWrapData.FILL_GRAB);
        td2.grabVertical = false;
        td.grabHorizontal = true;
        group2.setLayoutData(td2);
        setControl(main);
    }


    /**
     * Needs csv and raw to exist already; the radios are enabled only while run-matrix saving is
     * checked.
     */
    private void configRadio() {
        csv.setEnabled(saveRunMatrixButton.getSelection());
        raw.setEnabled(saveRunMatrixButton.getSelection());
    }


    /**
     * The wizard treats a null result as "no input file chosen on this page".
     */
    public IFile getInputDeckIFile() {
        return inputdeckbrowser.createIFile();
    }

    public IFile getSaveMatrixIFile() {
        return savematrixbrowser.createIFile();
    }

    /**
     * Reset on the worker thread before any UI task is queued and set to true only inside UI
     * tasks. Because asyncExec runs tasks in order, the final task of a run sees every error
     * flagged before it.
     */
    private boolean errorDetected = false;

    /**
     * Starts a named background thread so the UI stays responsive while dakota runs; every widget
     * access inside it is wrapped in asyncExec because SWT widgets may only be touched on the UI
     * thread.
     */
    private void runDakota() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                errorDetected = false;

                try {
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run() {
                            // Clears the previous run's error and blocks Finish while this run is
                            // in progress.
                            setErrorMessage(null);
                            setPageComplete(false);

                            textPanel.setText("Loading...\n");

                        }
                    });

                    // With a null suffix, createTempFile uses ".tmp"; both files go in the system
                    // temp directory, which also becomes the process's working directory.
                    File tempInputDeckFile = File.createTempFile("dakota_inputdeck",null);
                    preRunFile = File.createTempFile("dakota_pre_run",null);

                    BufferedWriter out = new BufferedWriter(new FileWriter(tempInputDeckFile));
                    out.write(inputDeckInstance.getTextFromModel());
                    out.close();

                    File parentFile = tempInputDeckFile.getParentFile();

                    String osName = System.getProperty("os.name");
                    final String cmd[] = new String[3];
                    ProcessBuilder pb = new ProcessBuilder();
                    // An empty dakota_path preference falls back to the bare name "dakota", which
                    // is then looked up on the PATH.
                    String dakotaExecutable = JaguarPlugin.getDefault().getPreferenceStore().getString("dakota_path");
                    if (dakotaExecutable == null || dakotaExecutable.length() <= 0)
                        dakotaExecutable = "dakota";
                    // On Windows the whole command is one string for cmd.exe /c. The extra leading
                    // quote and the final quote wrap the line so that cmd.exe, which strips one
                    // outer pair of quotes, leaves each path's own quotes in place; cmd[2] is both
                    // run and shown.
                    if (osName.contains("Window")) {
                        cmd[0] = "cmd.exe";
                        cmd[1] = "/c";
                        cmd[2] = "\"\"" + dakotaExecutable + "\" -input \"" + tempInputDeckFile.getAbsolutePath() + "\" -pre_run ::\"" + preRunFile.getAbsolutePath() + "\"  \"";		
                        pb.command(cmd);
                    } else {
                        // dakota is started with its arguments as a list, so no shell splits or
                        // expands a path; cmd[2] is only the line shown to the user.
                        pb.command(dakotaExecutable, "-input", tempInputDeckFile.getAbsolutePath(), "-pre_run", "::" + preRunFile.getAbsolutePath());
                        // Only when "autopath" is on and dakota_path names a directory: the dakota
                        // directory and a sibling "test" directory are added to PATH and the library
                        // path of dakota's environment. Example: /opt/d/bin/dakota adds /opt/d/bin and
                        // /opt/d/test. A bare name is found on the PATH as it is.
                        if (JaguarPlugin.getDefault().getPreferenceStore().getBoolean("autopath")) {
                            String dakotaBinaryPath =  JaguarPlugin.getDefault().getPreferenceStore().getString("dakota_path");
                            // A bare name such as "dakota" has no parent file, so the environment
                            // is left unchanged.
                            if (new File(dakotaBinaryPath).getParentFile() != null) {
                                String dakDirPath = new File(dakotaBinaryPath).getParentFile().getAbsolutePath();
                                String testDirPath = new File(new File(dakotaBinaryPath).getParentFile().getParentFile(),"test").getAbsolutePath();
                                Map<String, String> env = pb.environment();
                                // Dakota's directories go after the existing PATH entries but
                                // before the existing library path entries.
                                env.put("PATH", env.getOrDefault("PATH", "") + ":" + dakDirPath + ":" + testDirPath);
                                // macOS reads DYLD_LIBRARY_PATH and other systems read
                                // LD_LIBRARY_PATH, so only the one for this system is set.
                                if (osName.contains("Mac"))
                                    env.put("DYLD_LIBRARY_PATH", dakDirPath + ":" + env.getOrDefault("DYLD_LIBRARY_PATH", ""));
                                else
                                    env.put("LD_LIBRARY_PATH", dakDirPath + ":" + env.getOrDefault("LD_LIBRARY_PATH", ""));
                            }
                        }
                        cmd[2] = "'" + dakotaExecutable + "' -input '" + tempInputDeckFile.getAbsolutePath() + "'" + " -pre_run ::'" + preRunFile.getAbsolutePath() + "'"; 			  
                    }

                    // If the process cannot be started, the IOException is caught at the end and
                    // reported through flagError.
                    Process proc = pb.directory(parentFile).start();
                    // stderr and stdout are read on their own threads so that neither pipe can
                    // fill up and stall the process; the stderr text gathered here decides below
                    // whether the run failed.
                    StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), 2);
                    StreamGobbler inputGobbler = new StreamGobbler(proc.getInputStream(), 1);

                    errorGobbler.clearConsole();

                    errorGobbler.start();
                    inputGobbler.start();

                    Display.getDefault().asyncExec(new Runnable() {
                        public void run() {                 	  
                            textPanel.setText("Executing: " + cmd[2] + "\n" + "---------------------------- \n");
                        }
                    });

                    // Blocks only this worker thread; the exit code is checked after the output
                    // readers finish.
                    final int outputCode = proc.waitFor();

                    // wait until both output readers have drained the process streams
                    while (errorGobbler.isAlive() || inputGobbler.isAlive()) {

                        // The readers can still be draining after the process exits; a console
                        // note is posted on every 500 ms poll until both finish.
                        Display.getDefault().asyncExec(new Runnable() {
                            public void run() {
                                ConsoleDisplayMgr.getDefault().println("Process has ended, but waiting to finish capturing all output", 1);

                            } 
                        });
                        Thread.sleep(500);
                    }

                    // The deck copy is no longer needed once dakota has ended; preRunFile is kept
                    // because the wizard reads it on Finish.
                    tempInputDeckFile.delete();

                    final String errorStr = errorGobbler.toString();
                    // Any stderr text counts as a failure even when the exit code is 0. In that
                    // case the pre-run file is still shown below, but errorDetected stays true, so
                    // the page remains incomplete.
                    if (errorStr.length() > 0) {

                        Display.getDefault().asyncExec(new Runnable() {
                            public void run() {
                                textPanel.append(errorStr);

                                setErrorMessage("Error(s) detected.  Go back to fix issue(s).");
                                setPageComplete(false);

                                saveRunMatrixButton.setEnabled(false);                      
                                saveInputDeck.setEnabled(false);                          
                                savematrixbrowser.setEnabled(false);                          
                                inputdeckbrowser.setEnabled(false);  
                                csv.setEnabled(false);
                                raw.setEnabled(false);

                                errorDetected = true;

                                // These two texts come from bash, as in a dakota wrapper script,
                                // when an executable cannot be started, so the command line is shown
                                // to help locate it.
                                if (errorStr.contains("command not found") || errorStr.contains("unexpected end of file")) {
                                    textPanel.append("\nDetails: dakota executable could not be run (possibly not defined in default system path or in Jaguar Preferences)\n\nRan:" + cmd[2]);
                                }
                            }
                        });
                    }

                    // Exit code 0 with a non-empty pre-run file is the only case that leaves
                    // errorDetected false, unless stderr had text.
                    if (outputCode == 0) {

                        // createTempFile made the file, so only its content shows that dakota wrote it.
                        if (preRunFile.length() > 0) {

                            try {
                                DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(preRunFile)));
                                // Each line is posted as its own UI task; asyncExec keeps them in
                                // order, so the lines appear in file order.
                                while (dis.available() != 0) {                                 
                                    final String output = dis.readLine();
                                    Display.getDefault().asyncExec(new Runnable() {
                                        public void run() {
                                            textPanel.append(output + '\n');
                                        }});
                                }
                                dis.close();

                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                flagError(e.toString());
                            } catch (IOException e) {
                                e.printStackTrace();
                                flagError(e.toString());
                            }
                        } else {
                            // The same disabling as flagError, with the missing file's path
                            // appended instead of an exception text.
                            Display.getDefault().asyncExec(new Runnable() {
                                public void run() {
                                    setErrorMessage("Error(s) detected.  Go back to fix issue(s).");
                                    setPageComplete(false);
                                    saveRunMatrixButton.setEnabled(false);                      
                                    saveInputDeck.setEnabled(false);                          
                                    savematrixbrowser.setEnabled(false);                          
                                    inputdeckbrowser.setEnabled(false);
                                    csv.setEnabled(false);
                                    raw.setEnabled(false);
                                    errorDetected = true;

                                    textPanel.append("Error finding output file: " + preRunFile.getAbsolutePath());

                                }
                            });
                        } 
                    } else if (errorStr.length() == 0) {
                        // a failed run that said nothing on stderr
                        flagError("dakota ended with exit code " + outputCode);
                    }
                } catch (IOException e) {
                    // e.g. dakota could not be started
                    e.printStackTrace();
                    flagError(e.toString());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


                // Queued after every other task of the run. Without an error it re-enables the
                // save widgets according to their check boxes and completes the page; in every
                // case it copies the full output into the wizard's buffer.
                Display.getDefault().asyncExec(new Runnable() {
                    public void run() {
                        if (!errorDetected) {
                            saveRunMatrixButton.setEnabled(true);
                            savematrixbrowser.setEnabled(saveRunMatrixButton.getSelection());
                            csv.setEnabled(saveRunMatrixButton.getSelection());
                            raw.setEnabled(saveRunMatrixButton.getSelection());
                            saveInputDeck.setEnabled(true);
                            inputdeckbrowser.setEnabled(saveInputDeck.getSelection());

                            setPageComplete(true);
                        }
                        // Cleared in place rather than replaced, because the wizard holds this
                        // same StringBuilder.
                        saveRunMatrix.replace(0, saveRunMatrix.length(), "");
                        saveRunMatrix.append(textPanel.getText());
                    }
                });

            }
        };

        // The name identifies the worker thread in thread dumps and debuggers.
        thread.setName("Running DAKOTA");
        thread.start();
    }

    /**
     * Flags the run as failed, as output on stderr does: the text is appended to the output, the
     * save options are disabled and the page stays incomplete.
     */
    private void flagError(final String text) {
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                textPanel.append(text + "\n");
                setErrorMessage("Error(s) detected.  Go back to fix issue(s).");
                setPageComplete(false);
                saveRunMatrixButton.setEnabled(false);
                saveInputDeck.setEnabled(false);
                savematrixbrowser.setEnabled(false);
                inputdeckbrowser.setEnabled(false);
                csv.setEnabled(false);
                raw.setEnabled(false);
                errorDetected = true;
            }
        });
    }

    @Override
    public void errorCheck(boolean preExistingErrors) {

        if (inputdeckbrowser != null && savematrixbrowser != null) {
            // Both paths are compared as absolute files. For example, "out.dat" in both browsers
            // resolves to the same path and is rejected, but only when both browsers are enabled.
            File inputFile = new File(inputdeckbrowser.getText());
            File saveFile = new File(savematrixbrowser.getText());

            if (inputdeckbrowser.hasError() || savematrixbrowser.hasError()) {
                setPageComplete(false);
                setErrorMessage("File must have an extension");
            } else if(savematrixbrowser.isEnabled() && inputdeckbrowser.isEnabled() &&
                    inputFile.getAbsoluteFile().equals(saveFile.getAbsoluteFile())) {
                setPageComplete(false);
                setErrorMessage("Input and run matrix filenames must be different!");
            } else {
                String message = "";

                // The warnings accumulate, so both can be shown together as one warning message
                // while the page stays completable.
                if (inputFile.exists() && inputFile.isFile() && inputdeckbrowser.isEnabled())
                    message += "Warning: Input file already exists, and will be overwritten!\n";

                if (saveFile.exists() && saveFile.isFile() && savematrixbrowser.isEnabled())
                    message += "Warning: Run matrix file already exists, and will be overwritten!\n";

                if (message.length() > 0)
                    setMessage(message, IMessageProvider.WARNING);
                else
                    setMessage(null);

                setPageComplete(true);
                setErrorMessage(null);
            }
        }
    }

}
