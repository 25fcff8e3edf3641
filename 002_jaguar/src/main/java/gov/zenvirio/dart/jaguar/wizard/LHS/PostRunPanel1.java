/*
 * Wizard page that collects the two existing files a DAKOTA post-run needs: the input deck and the
 * post-run data file. Both are chosen through file browser widgets, and errorCheck keeps the page
 * incomplete with an error message until both files exist. Each check also copies the current
 * paths into plain strings, which the following page reads through the two getters.
 */
package gov.zenvirio.dart.jaguar.wizard.LHS;

import gov.zenvirio.dart.jaguar.core.ToolkitWrapper;
import gov.zenvirio.dart.jaguar.editors.JaguarEditor;
import gov.zenvirio.dart.jaguar.wizard.FileBrowserWidget;
import gov.zenvirio.dart.jaguar.wizard.SmartWizardPage;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * This page obtains the relevant files for running dakota.
 */
public class PostRunPanel1 extends SmartWizardPage {

    Button preview;
    Button save;
    FileBrowserWidget inputDeckFile;
    FileBrowserWidget postRunFile;
    /**
     * Set only by errorCheck, so these stay null until a check has run after the widgets exist.
     */
    String inputDeckFileText;
    String postRunFileText;

    public PostRunPanel1(String pageName, String desc) {
        super(pageName);
        setDescription(desc);
        setTitle(pageName);
    }

    @Override
    public void createControl(Composite parent) {
        ToolkitWrapper toolkit = new ToolkitWrapper(null);

        Group composite = new Group(parent, SWT.NONE);
        composite.setText("Parameters");
        toolkit.adapt(composite);
        TableWrapLayout layout = new TableWrapLayout();
        // Each label spans all seven columns so it sits on its own row above its browser widget.
        layout.numColumns = 7;
        composite.setLayout(layout);

        Label label = toolkit.createLabel(composite, "Input file:");
        TableWrapData wrapData = new TableWrapData(TableWrapData.FILL_GRAB);
        wrapData.colspan = 7;
        label.setLayoutData(wrapData);
        inputDeckFile = new FileBrowserWidget(composite, this, JaguarEditor.EXTENSION_RAW_FILTER_EXTENSION,
                JaguarEditor.EXTENSION_RAW_FILTER_NAME, FileBrowserWidget.MODE.OPEN);

        label = toolkit.createLabel(composite, "Post-run input file:");
        wrapData = new TableWrapData(TableWrapData.FILL_GRAB);
        wrapData.colspan = 7;
        label.setLayoutData(wrapData);
        postRunFile = new FileBrowserWidget(composite, this, "*.dat", "Post run input file (.dat)",
                FileBrowserWidget.MODE.OPEN);

        // Initial check, so the page starts incomplete unless both files already exist.
        errorCheck(false);
        setControl(composite);
    }

    @Override
    protected void errorCheck(boolean preExistingErrors) {
        JaguarEditor.debug("error checking");
        String issue = "";
        // The null checks cover calls made before createControl has built the widgets; a missing
        // widget counts as a missing file.
        if (inputDeckFile == null || !inputDeckFile.checkFileExist()) {
            issue += "Input file does not exist\n";
        }
        if (postRunFile == null || !postRunFile.checkFileExist()) {
            issue += "Post-run file does not exist\n";
        }

        // Each failed check adds one line, so with both files missing the error message has two
        // lines.
        if (issue.length() > 0) {
            setPageComplete(false);
            setErrorMessage(issue);
        } else {
            setPageComplete(true);
            setErrorMessage(null); // reset errors
        }

        // Paths are copied whether or not they passed the check.
        if (inputDeckFile != null) {
            inputDeckFileText = inputDeckFile.getText();
        }

        if (postRunFile != null) {
            postRunFileText = postRunFile.getText();
        }
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            errorCheck(false);  // re-validate the files whenever the page is shown
        }
        super.setVisible(visible);
    }

    @Override
    public IWizardPage getNextPage() {
        return super.getNextPage();
    }

    public String getInputDeckFile() {
        return inputDeckFileText;
    }

    public String getPostRunFile() {
        return postRunFileText;
    }
}
