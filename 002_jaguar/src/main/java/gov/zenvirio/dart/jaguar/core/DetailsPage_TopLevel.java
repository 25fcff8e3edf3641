/*
 * A details page for one kind of top-level section. It rebuilds a titled section that states the
 * grammar's rule on how many instances are allowed, the current count with an OK or problem icon,
 * and how many more may be created. Where more are allowed, it offers a hyperlink that creates
 * one, followed by one FormInstance row per existing instance. Control runs from createContents to
 * update to contentRender. The hyperlink creates the instance, rebuilds this page and then
 * refreshes the tree. initialize must run before createContents so the toolkit can be read from
 * the form.
 */
package gov.zenvirio.dart.jaguar.core;

import gov.zenvirio.dart.jaguar.JaguarPlugin;
import gov.zenvirio.dart.jaguar.core.form.FormInstance;
import gov.zenvirio.dart.jaguar.core.model.ModelElement;
import gov.zenvirio.dart.jaguar.core.model.ModelGrouping;
import gov.zenvirio.dart.jaguar.core.model.ModelMain;
import gov.zenvirio.dart.jaguar.editors.InputDeckInstance;
import gov.zenvirio.dart.jaguar.editors.JaguarEditor;
import gov.zenvirio.dart.jaguar.editors.MasterDetailsPageBlock;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class DetailsPage_TopLevel implements IDetailsPage {

    private IManagedForm mform;
    private final TreeViewer viewer;
    private final InputDeckInstance instance;
    private FormToolkit toolkit;
    private final MasterDetailsPageBlock detailsPageProvider;

    /**
     * Block containing this instance.
     */
    public MasterDetailsPageBlock getDetailsPageProvider() {
        return detailsPageProvider;
    }

    private Composite composite;
    private Section section;
    private Composite parent;
    /**
     * The section kind this page describes; its toString is both the section title and the key for
     * the grammar lookup.
     */
    private final ModelMain.SECTION sec;

    public DetailsPage_TopLevel(MasterDetailsPageBlock _detailsPageProvider, ModelMain.SECTION _sec,
            TreeViewer _viewer, InputDeckInstance _instance) {
        viewer = _viewer;
        sec = _sec;
        instance = _instance;
        detailsPageProvider = _detailsPageProvider;
    }

    @Override
    public void initialize(IManagedForm form) {
        mform = form;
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

        toolkit = mform.getToolkit();

        update();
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
        return true;
    }

    @Override
    public boolean isStale() {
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
     * Builds or rebuilds the section shown by this page.
     */
    private void update() {
        // Disposing the previous section first keeps each refresh from adding a second section to
        // the parent.
        if (section != null) {
            section.dispose();
        }

        section = toolkit.createSection(parent, Section.TITLE_BAR);
        section.marginWidth = 10;

        section.setText(sec.toString());

        toolkit.paintBordersFor(section);
        TableWrapData td = new TableWrapData(TableWrapData.FILL, TableWrapData.TOP);
        td.grabHorizontal = true;
        section.setLayoutData(td);

        if (composite != null) {
            composite.dispose();
        }

        composite = toolkit.createComposite(section);

        configureComposite(composite);

        contentRender(composite);

        section.setClient(composite);

        parent.layout();
    }

    private void contentRender(Composite body) {

        // With nothing selected in the tree, the body is left empty and only the titled section
        // appears.
        if (viewer.getTree().getSelection() == null || viewer.getTree().getSelection().length == 0) {
            //selection unknown
            return;
        }

        //instances of this section
        ModelGrouping m = instance.getInstancesOf(sec);

        //grammar
        ModelElement modelEle = JaguarEditor.getGrammarModelNIDR().getTopLevelSection(sec.toString(), false);
        // These defaults are overwritten in every branch below, so min and max always come from
        // the grammar element's kind.
        String s = "";
        int max = Integer.MAX_VALUE;
        int min = 0;
        // The kinds are tested in this order, and the first match wins. For an exactly-once
        // element, min=1 and max=1; with no recognised kind, the range is 0 to Integer.MAX_VALUE.
        if (modelEle.isKindTopLevelAtLeastOnce()) {
            s = "There must be at least one instance";
            min = 1;
            max = Integer.MAX_VALUE;
        } else if (modelEle.isKindTopLevelAtMostOnce()) {
            s = "There can be at most one instance.";
            max = 1;
            min = 0;
        } else if (modelEle.isKindTopLevelOnlyOnce()) {
            s = "There must be exacty one instance.";
            max = 1;
            min = 1;
        } else {
            s = "There is no restriction on the number of instances.";
            min = 0;
            max = Integer.MAX_VALUE;
        }
        Label icon1 = toolkit.createLabel(body, "");
        icon1.setImage(JaguarPlugin.IMAGEREG.imageInformation.getImage());
        icon1.setToolTipText("Instance limitation description");
        TableWrapData twd = new TableWrapData();
        icon1.setLayoutData(twd);

        Label label1 = toolkit.createLabel(body, s);
        twd = new TableWrapData();
        twd.colspan = 6;
        label1.setLayoutData(twd);


        Label icon2 = toolkit.createLabel(body, "");
        // The count is OK when it is within [min, max]. For example, an exactly-once section with
        // 0 instances fails 1 <= 0 and gets the exclamation icon.
        if (min <= m.size() && m.size() <= max) {
            icon2.setImage(JaguarPlugin.IMAGEREG.imageAccept.getImage());
            icon2.setToolTipText("OK");
        } else {
            icon2.setImage(JaguarPlugin.IMAGEREG.imageExclamation.getImage());
            icon2.setToolTipText("Problem");
        }
        twd = new TableWrapData();
        icon2.setLayoutData(twd);

        // A size of 1 gives "Currently, there is only 1 instance."; a size of 3 gives "Currently,
        // there are 3 instances."
        String str = "Currently, there " + (m.size() != 1 ? "are " : "is only ") + m.size()
        + " instance" + (m.size() != 1 ? "s" : "") + ".";
        Label label2 = toolkit.createLabel(body, str);
        twd = new TableWrapData();
        twd.colspan = 6;
        label2.setLayoutData(twd);

        str = "";
        boolean hyperlink = false;
        Label icon3 = toolkit.createLabel(body, "");
        // The size is never negative, so MAX_VALUE - size cannot overflow. For an unbounded
        // section, left stays above 100 and reads "as many as you want". For at-most-once with 0
        // instances, left=1. With 2 instances, left=-1 and the text reads "You have 1 too many
        // instances!".
        int left = max - m.size();
        if (left > 100) {
            icon3.setImage(JaguarPlugin.IMAGEREG.imageAccept.getImage());
            icon3.setToolTipText("OK");
            str += "You can create as many as you want.";
            hyperlink = true;
        } else if (left >= 1) {
            icon3.setImage(JaguarPlugin.IMAGEREG.imageAccept.getImage());
            str += "You can create " + left + " more.";
            icon3.setToolTipText("OK");
            hyperlink = true;
        } else if (left == 0) {
            icon3.setImage(JaguarPlugin.IMAGEREG.imageWarning.getImage());
            str += "You can create no more.";
            icon3.setToolTipText("OK");
        } else {
            icon3.setImage(JaguarPlugin.IMAGEREG.imageExclamation.getImage());
            str += "You have " + Math.abs(left) + " too many instances!";
            icon3.setToolTipText("Problem");
        }
        twd = new TableWrapData();
        icon3.setLayoutData(twd);

        // A link replaces the plain label only when at least one more instance is allowed; both
        // take the remaining six columns.
        if (!hyperlink) {
            Label label3 = toolkit.createLabel(body, str);
            twd = new TableWrapData();
            twd.colspan = 6;
            label3.setLayoutData(twd);
        } else {
            Hyperlink link = toolkit.createHyperlink(body, str, SWT.NONE);
            link.setToolTipText("Click to create new instance");
            twd = new TableWrapData();
            twd.colspan = 6;
            link.setLayoutData(twd);
            link.addHyperlinkListener(new HyperlinkAdapter() {
                @Override
                public void linkActivated(HyperlinkEvent e) {
                    // The order matters. After creating the instance, refresh() rebuilds this page
                    // with the new count, and viewer.refresh makes the tree contain the new node
                    // before it is expanded one level under its top parent section.
                    ModelElement element = instance.newSection(sec, true);
                    refresh();
                    viewer.refresh();
                    viewer.expandToLevel(element.getTopParentSection(), 1);
                };
            });
        }

        // The separator spans all seven columns, so it starts its own row beneath the status rows.
        Label sep = toolkit.createSeparator(body, SWT.HORIZONTAL | SWT.SHADOW_OUT);
        twd = new TableWrapData();
        twd.colspan = 7;
        sep.setLayoutData(twd);

        // With no instances, the heading is an empty label, so the row layout stays the same.
        Label label4 = toolkit.createLabel(body, m.size() >= 1 ? "Instances:" : "");
        twd = new TableWrapData();
        twd.colspan = 7;
        label4.setLayoutData(twd);

        // Each FormInstance adds its own widgets to the same seven-column body and receives this
        // page as well.
        for (ModelElement element : m) {
            new FormInstance(toolkit, body, viewer, element, instance, this);
        }
    }

    private void configureComposite(Composite body) {
        // Seven columns match the rows above: a one-cell icon plus six cells of text.
        TableWrapLayout layout = new TableWrapLayout();
        layout.numColumns = 7;
        body.setLayout(layout);

        toolkit.paintBordersFor(body);
    }
}
