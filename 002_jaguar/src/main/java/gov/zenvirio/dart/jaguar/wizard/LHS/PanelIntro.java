/*
 * Selection page that explains the sensitivity workflow and routes the user into one of two
 * sub-wizards. Two radio buttons choose the step, and a WizardNode builds PreRunWizard or
 * PostRunWizard from whichever radio is selected when Next first asks for the wizard. The link in
 * the description opens a standalone preference dialog for the DAKOTA location.
 */
package gov.zenvirio.dart.jaguar.wizard.LHS;

import gov.zenvirio.dart.jaguar.JaguarPreferencePage;
import gov.zenvirio.dart.jaguar.core.ToolkitWrapper;

import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardNode;
import org.eclipse.jface.wizard.WizardSelectionPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IWorkbench;

/**
 * This is the introductory page that explains what the wizard does.
 */
public class PanelIntro extends WizardSelectionPage {

	/**
	 * Read by WizardNode.getWizard: a selected preRun means PreRunWizard, otherwise PostRunWizard.
	 */
	Button preRun;
	Button postRun;
	/**
	 * Passed to the constructor of whichever sub-wizard is built.
	 */
	private final IWorkbench workbench;

	/**
	 * Creates the welcome/description page, from which the user picks the pre-run or post-run wizard.
	 */
	protected PanelIntro(String pageName, IWorkbench _workbench) {
		super(pageName);
		workbench = _workbench;
		setTitle(pageName);
	}

	@Override
	public void createControl(Composite parent) {
		ToolkitWrapper toolkit = new ToolkitWrapper(null);
		Composite main = toolkit.createComposite(parent);
		FillLayout fillLayout = new FillLayout();
		fillLayout.type = SWT.VERTICAL;
		main.setLayout(fillLayout);

		final Group group = new Group(main, SWT.NONE);
		group.setLayout(new GridLayout(1, true));

		Link label = toolkit.createLink(group, "The JAGUAR Sensitivity Analysis Wizard will guide you through creating a Latin hypercube\n" +
				"sampling study to assess the relative importance of variables on your computational model's outputs.\n" +
				"\n" + "* You will specify the relevant variables (parameters) and their bounds, number of samples\n" +
				" (model evaluations), and JAGUAR will generate a run matrix of samples to evaluate.  \n" + "* You may either manually evaluate your model and provide the response data to DAKOTA in \ntabular format, or edit the input to have DAKOTA run the model.\n" + "* Once responses are available, DAKOTA can post-run to compute simple statistics and correlations on \nthe data, which indicate the importance of factors.\n" + "\n" + "NOTE: JAGUAR requires a working installed DAKOTA for this feature. You can specify the \nlocation in <a>preferences</a>.");

		// Clicking the <a> part of the text opens a dialog holding only JaguarPreferencePage, not
		// the full set of workbench preferences.
		label.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IPreferencePage page = new JaguarPreferencePage();

				PreferenceManager mgr = new PreferenceManager();

				final String NODE_ID = "gov.zenvirio.dart.jaguar.preferencesolo";
				IPreferenceNode node = new PreferenceNode(NODE_ID, page);
				mgr.addToRoot(node);

				// create() must come before setMessage, since the dialog's message area only
				// exists once its contents have been built.
				PreferenceDialog dialog = new PreferenceDialog(getShell(), mgr);
				dialog.create();
				dialog.setMessage(page.getTitle());
				dialog.open();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		Composite startRow = toolkit.createComposite(main);
		startRow.setLayout(new RowLayout(SWT.VERTICAL));
		toolkit.createLabel(startRow, "Start wizard from:", SWT.BOLD);
		preRun = toolkit.createButton(startRow, "Step #1: Pre-run (variables generation before post-run)", SWT.RADIO);
		// Pre-run is the default, so the node created at the end of this method yields
		// PreRunWizard unless the user switches.
		preRun.setSelection(true);
		postRun = toolkit.createButton(startRow, "Step #2: Post-run (already completed pre-run earlier)", SWT.RADIO);

		// Replaces the node so its wizard is rebuilt from the current radio state; SWT also sends
		// this event to a radio that loses selection, so choosing post-run reaches here too.
		preRun.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setSelectedNode(new WizardNode());
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// Selecting a node marks the page complete, which enables Next straight away.
		setSelectedNode(new WizardNode());
		setControl(main);
	}

	/**
	 * Builds its wizard lazily on the first getWizard call and then keeps it, so a node's choice
	 * is fixed once made and a new node is needed to change it.
	 */
	private class WizardNode implements IWizardNode {

		private IWizard wizard = null;

		public WizardNode() {
		}

		@Override
		public void dispose() {
		}

		@Override
		public Point getExtent() {
			return new Point(-1, -1);
		}

		@Override
		public IWizard getWizard() {
			if (wizard == null) {
				if (preRun.getSelection()) {
					wizard = new PreRunWizard(workbench);
				} else {
					wizard = new PostRunWizard(workbench);
				}
			}
			return wizard;
		}

		@Override
		public boolean isContentCreated() {
			// False until getWizard has run; WizardSelectionPage reads this before calling
			// getWizard and calls addPages on the wizard only when it was false, so pages are
			// added once per node.
			if (wizard != null) {
				return true;
			} else {
				return false;
			}
		}
	}

}
