/*
 * Top-level new wizard whose only page, PanelIntro, lets the user pick the pre-run or post-run
 * step and then hands off to that sub-wizard. init stores the workbench that addPages later passes
 * to that page, so init must run first or the page gets null; finishing does no work and just
 * returns true.
 */
package gov.zenvirio.dart.jaguar.wizard.LHS;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Entry wizard for the DAKOTA sensitivity analysis; lets the user choose between pre-run and post-run.
 */
public class LHSWizard extends Wizard implements INewWizard {

    private IWorkbench workbench_;
    IStructuredSelection selection_;
    StringBuilder saveRunMatrix = new StringBuilder();

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        workbench_ = workbench;
        selection_ = selection;
        this.setWindowTitle("DAKOTA Sensitivity Analysis Wizard");
        this.setHelpAvailable(false);

    }

    public LHSWizard() {
        setForcePreviousAndNextButtons(true);
    }

    @Override
    public boolean performFinish() {
        return true;
    }

    @Override
    public void addPages() {
        addPage(new PanelIntro("DAKOTA Sensitivity Analysis Wizard", workbench_));
    }

}
