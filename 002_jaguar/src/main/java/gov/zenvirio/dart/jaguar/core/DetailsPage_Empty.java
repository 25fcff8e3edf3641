/*
 * A placeholder details page for the master/details block that shows a titled section with a
 * left-arrow icon and a prompt to pick a section. createContents puts a seven-column
 * TableWrapLayout on the parent, takes the toolkit from the managed form and then builds the
 * section through update. refresh calls update, which discards and rebuilds the whole section.
 * initialize must run before createContents, because the toolkit is read from the form stored
 * there.
 */
package gov.zenvirio.dart.jaguar.core;

import gov.zenvirio.dart.jaguar.JaguarPlugin;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class DetailsPage_Empty implements IDetailsPage {

    /**
     * Set in initialize and read in createContents, so initialize has to be called first.
     */
    private IManagedForm mform;
    private final TreeViewer viewer;
    private FormToolkit toolkit;
    private Composite composite;
    private Section section;
    private Composite parent;

    public DetailsPage_Empty(TreeViewer _viewer) {
        viewer = _viewer;
    }

    @Override
    public void createContents(final Composite _parent) {
        parent = _parent;

        TableWrapLayout layout = new TableWrapLayout();
        layout.topMargin = 5;
        layout.leftMargin = 5;
        layout.rightMargin = 2;
        layout.bottomMargin = 2;
        layout.numColumns = 7;
        parent.setLayout(layout);

        // Every later widget comes from this toolkit, so update and its helpers cannot run before
        // createContents.
        toolkit = mform.getToolkit();

        update();
    }

    @Override
    public void initialize(IManagedForm form) {
        mform = form;
    }

    @Override
    public void commit(boolean onSave) {
    }

    @Override
    public void setFocus() {
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean isDirty() {
        // Reports dirty unconditionally; commit has nothing to save.
        return true;
    }

    @Override
    public boolean isStale() {
        // Always stale, so a managed-form refresh always reaches refresh() and rebuilds the
        // section.
        return true;
    }

    @Override
    public void refresh() {
        update();
    }


    @Override
    public boolean setFormInput(Object input) {
        return false; // not able to handle input
    }

    @Override
    public void selectionChanged(IFormPart part, ISelection selection) {
    }


    /**
     * Rebuilds from scratch: the old section is disposed first, so repeated refreshes do not stack
     * sections in the parent.
     */
    private void update() {
        if (section != null) {
            section.dispose();
        }

        section = toolkit.createSection(parent, Section.TITLE_BAR);
        section.marginWidth = 10;

        section.setText("Select a section");

        toolkit.paintBordersFor(section);
        TableWrapData td = new TableWrapData(TableWrapData.FILL, TableWrapData.TOP);
        td.grabHorizontal = true;
        section.setLayoutData(td);

        if (composite != null) {
            composite.dispose();
        }

        // The composite is created with the section as its parent, so the section must exist
        // before this step.
        composite = toolkit.createComposite(section);

        configureComposite(composite);

        contentRender(composite);

        // The client is set only after the content is rendered, and parent.layout then recomputes
        // sizes for the new widgets.
        section.setClient(composite);

        parent.layout();
    }

    private void contentRender(Composite body) {
        // The icon label has empty text and fills one cell; the prompt below spans the other six,
        // so together they fill one seven-column row.
        Label icon1 = toolkit.createLabel(body, "");
        icon1.setImage(JaguarPlugin.IMAGEREG.imageArrowLeft.getImage());
        TableWrapData twd = new TableWrapData();
        icon1.setLayoutData(twd);

        Label label1 = toolkit.createLabel(body, "Select a section to the left");
        twd = new TableWrapData();
        twd.colspan = 6;
        label1.setLayoutData(twd);
    }

    private void configureComposite(Composite body) {
        TableWrapLayout layout = new TableWrapLayout();
        layout.numColumns = 7;
        body.setLayout(layout);

        toolkit.paintBordersFor(body);
    }
}
