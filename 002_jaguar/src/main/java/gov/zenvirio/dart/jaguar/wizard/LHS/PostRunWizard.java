/*
 * Second-level wizard for the post-run step, built by PanelIntro's wizard node with the workbench
 * and holding two pages: the file selection page, then the page that runs DAKOTA. Finishing does
 * no work beyond returning true.
 */
package gov.zenvirio.dart.jaguar.wizard.LHS;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard for the post-run step of the DAKOTA sensitivity analysis.
 */
public class PostRunWizard extends Wizard implements INewWizard {

	private final IWorkbench workbench_;
	IStructuredSelection selection_;

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	public PostRunWizard(IWorkbench workbench) {
		this.workbench_ = workbench;
		this.setWindowTitle("DAKOTA Sensitivity Analysis Wizard (Post-run)");
		this.setHelpAvailable(false);
	}

	@Override
	public boolean performFinish() {

		return true;
	}

	public static final String PANEL1 = "Analysis Type";
	public static final String PANEL2 = "Sensitivity Analysis: Select Type";

	@Override
	public void addPages() {

		addPage(new PostRunPanel1(PANEL1, "Specify the parameters"));
		// Must stay directly after PostRunPanel1, because PostRunPanel2 casts its previous page to
		// that class.
		addPage(new PostRunPanel2(PANEL2, "Result from DAKOTA"));
	}
}
