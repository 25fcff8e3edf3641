/*
 * Builds one form row for a top-level instance: an icon, a hyperlink named after the instance and
 * a "[remove]" link, filling seven cells in total. The name link expands, reveals and selects the
 * instance's element in the shared tree viewer. The remove link asks the owning InputDeckInstance
 * to drop that element, then refreshes the tree and the top-level details page so both reflect the
 * change. The constructor only stores its collaborators and then builds the widgets at once.
 */
package gov.zenvirio.dart.jaguar.core.form;

import gov.zenvirio.dart.jaguar.JaguarPlugin;
import gov.zenvirio.dart.jaguar.core.DetailsPage_TopLevel;
import gov.zenvirio.dart.jaguar.core.model.ModelElement;
import gov.zenvirio.dart.jaguar.editors.InputDeckInstance;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.TableWrapData;

public class FormInstance {

	FormToolkit toolkit;
	TreeViewer viewer;
	Composite parent;

	/**
	 * The element this row stands for; both links act on it.
	 */
	ModelElement topLevelElement;
	InputDeckInstance instance;

	/**
	 * Refreshed after a removal so the page stops listing the removed instance.
	 */
	DetailsPage_TopLevel detailsPage_TopLevel;

	/**
	 * input deck form for instance structure
	 *
	 * @param _toolkit
	 * @param _parent
	 * @param _viewer
	 * @param element
	 * @param _instance
	 * @param _detailsPage_TopLevel
	 */
	public FormInstance(FormToolkit _toolkit, Composite _parent, TreeViewer _viewer, final ModelElement element, InputDeckInstance _instance,
			DetailsPage_TopLevel _detailsPage_TopLevel) {
		this.toolkit = _toolkit;
		this.parent = _parent;
		this.viewer = _viewer;
		this.topLevelElement = element;

		this.instance = _instance;

		this.detailsPage_TopLevel = _detailsPage_TopLevel;

		run();
	}

	/**
	 * Create the icon, the link to the instance and the remove link
	 */
	private void run() {


		// icon
		{
		Label iconLabel = this.toolkit.createLabel(this.parent, "");
		iconLabel.setImage(JaguarPlugin.IMAGEREG.imageLevel2.getImage());
		iconLabel.setToolTipText("This is an instance");
		}

		// link & listener
		{
		// The ID name is preferred, and the smart display name is used when it is null or empty.
		String name = this.topLevelElement.getIDName();
		if ((name == null) || (name.length() == 0))
			name = this.topLevelElement.getSmartDisplayName();

		final Hyperlink link = this.toolkit.createHyperlink(this.parent, name, SWT.NONE);
		link.setToolTipText("Click to open this instance in view");

		TableWrapData td = new TableWrapData();
		td.colspan = 1;
		link.setLayoutData(td);

		link.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				try {
					if (FormInstance.this.topLevelElement != null) {
						// The element is expanded one level and scrolled into view before it is
						// selected, so its direct children show and the selection is visible.
						FormInstance.this.viewer.expandToLevel(FormInstance.this.topLevelElement, 1);
						FormInstance.this.viewer.reveal(FormInstance.this.topLevelElement);
						FormInstance.this.viewer.setSelection(new StructuredSelection(FormInstance.this.topLevelElement), true);
					}
				} catch (Exception e1) {
					 e1.printStackTrace();
				}
			}
		});
		}

		// remove link
		{
			final Hyperlink remove = this.toolkit.createHyperlink(this.parent, "[remove]", SWT.NONE);
			remove.setToolTipText("Click to remove this instance");

			TableWrapData td2 = new TableWrapData(TableWrapData.FILL);
			// Spanning the remaining five columns completes the seven-cell row after the icon and
			// name link.
			td2.colspan = 5;
			remove.setLayoutData(td2);

			remove.addHyperlinkListener(new HyperlinkAdapter() {

				@Override
				public void linkActivated(HyperlinkEvent e) {
					// The model changes first, and only then are the viewer and details page
					// refreshed, so both redraw from the updated instance.
					FormInstance.this.instance.removeTopLevelInstance(FormInstance.this.topLevelElement);
					FormInstance.this.viewer.refresh();
					FormInstance.this.detailsPage_TopLevel.refresh();
				}

			});
		}


	}

}
