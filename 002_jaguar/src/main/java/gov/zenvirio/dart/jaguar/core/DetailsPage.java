/*
 * Renders the details pane for one model element in a master-details block. Both createContents
 * and every refresh call update, which disposes the previous section and composite and rebuilds
 * them. The rebuilt pane holds a go-up button that moves the tree selection to the parent node, an
 * optional description with links, optional comment widgets, a separator and the element's content
 * rendered one level deep. The page reports itself dirty and stale at all times. detectLastChanged
 * compares a text dump of the element and the four display flags of the active Jaguar form page
 * against cached copies, and reports whether any of them differed since its last call.
 */
package gov.zenvirio.dart.jaguar.core;

import gov.zenvirio.dart.jaguar.JaguarPlugin;
import gov.zenvirio.dart.jaguar.core.form.FormComment;
import gov.zenvirio.dart.jaguar.core.form.FormRenderBaseClass;
import gov.zenvirio.dart.jaguar.core.model.ModelElement;
import gov.zenvirio.dart.jaguar.editors.InputDeckInstance;
import gov.zenvirio.dart.jaguar.editors.JaguarEditor;
import gov.zenvirio.dart.jaguar.editors.JaguarFormPage;
import gov.zenvirio.dart.jaguar.editors.MasterDetailsPageBlock;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class DetailsPage implements IDetailsPage
{
    /**
     * Managed Form
     */
    private IManagedForm mform;

    /**
     * Element to which to render
     */
    private final ModelElement element;

    /**
     * Master tree; the go-up button reads its selection and changes it.
     */
    private final TreeViewer viewer;

    private final InputDeckInstance instance;

    /**
     * A backpointer to the provider for this detail page (if available).
     */
    private final MasterDetailsPageBlock detailsPageProvider;

    /**
     * Rebuilt by every update; it holds the detail controls and becomes the section's client.
     */
    private Composite composite;

    /**
     * Replaced on every update, with the old one disposed first so that sections do not pile up
     * inside parent.
     */
    private Section section;

    /**
     * Set by createContents; update builds the section inside it and lays it out again at the end.
     */
    private Composite parent;

    private ToolkitWrapper toolkitWrapper;

    /**
     * Cached display flags from the last detectLastChanged call. They start false, so the first
     * call reports a change if any flag is on.
     */
    boolean lastStatePushUp;
    boolean lastStateHelp;
    boolean lastStateComment;
    boolean lastStateAliasName;
    
    /**
     * Starts null, so the first detectLastChanged call always reports a change, because the built
     * string is never null.
     */
    String lastStateElementTextRepresentation;
    // Any exception while looking up the active editor is ignored.
    boolean detectLastChanged()
    {
        boolean finalChanged=false;
        
        // a quick check to see if the element changed
        StringBuilder sb = new StringBuilder();
        // The element's full text output acts as a fingerprint: any edit that alters it makes the
        // method return true and caches the new text.
        element.getTextFromModel(sb, null);
        if (!sb.toString().equals(lastStateElementTextRepresentation))
        {
            finalChanged = true;
            lastStateElementTextRepresentation = sb.toString();
        }      

        try
        {
            // a check to see if any of the editor level buttons hit.
            IWorkbenchPart jagEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor().getSite().getPart();
            if (jagEditor instanceof JaguarEditor)
            {
                IFormPage formPage = ((JaguarEditor) jagEditor).getActivePageInstance();
                if (formPage != null && formPage instanceof JaguarFormPage)
                {
                    JaguarFormPage jagFormPage = (JaguarFormPage) formPage;
                    // All four flags are copied together when any one differs, so each toggle is
                    // reported once.
                    if (jagFormPage.getMasterDetailsPage().isDisplayPushUp() != lastStatePushUp ||
                            jagFormPage.getMasterDetailsPage().isDisplayHelp() != lastStateHelp ||
                            jagFormPage.getMasterDetailsPage().isDisplayPrettyName() != lastStateAliasName ||
                            jagFormPage.getMasterDetailsPage().isDisplayComment() != lastStateComment)
                    {
                        lastStatePushUp = jagFormPage.getMasterDetailsPage().isDisplayPushUp();
                        lastStateHelp = jagFormPage.getMasterDetailsPage().isDisplayHelp();
                        lastStateAliasName = jagFormPage.getMasterDetailsPage().isDisplayPrettyName();
                        lastStateComment = jagFormPage.getMasterDetailsPage().isDisplayComment();
                        finalChanged = true;
                    }
                }
            }
        } catch (Exception _e) {}

        // True if the text or any flag differed. Both caches are updated in the same call, so an
        // immediate second call returns false unless something changed in between.
        return finalChanged;
    }

    /**
     * Return a reference to the maintaining DetailsPage provider
     */
    public MasterDetailsPageBlock getDetailsPageProvider()
    {
        return detailsPageProvider;
    }

    public DetailsPage(final MasterDetailsPageBlock _detailsPageProvider, final ModelElement _element,
            final TreeViewer _viewer, final InputDeckInstance _instance)
    {
        viewer = _viewer;
        element = _element;
        instance = _instance;
        // No widgets are made here; they wait for initialize and createContents.
        detailsPageProvider = _detailsPageProvider;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.ui.forms.IDetailsPage#initialize(org.eclipse.ui.forms.IManagedForm)
     */
    @Override
    public void initialize(IManagedForm _mform)
    {
        // Must run before createContents, which reads the toolkit from this form.
        mform = _mform;
    }

    /**
     * Get the form for this page
     */
    public IManagedForm getMform()
    {
        return mform;
    }

    @Override
    public void createContents(Composite _parent)
    {
        // Save off a link to the parent since we may need it in other places.
        parent = _parent;

        // The parent gets three columns, and its layout data grabs free space in both directions
        // so the section can fill the pane.
        TableWrapLayout layout = new TableWrapLayout();
        layout.topMargin = 5;
        layout.leftMargin = 5;
        layout.rightMargin = 2;
        layout.bottomMargin = 2;
        layout.numColumns = 3; // force this to number of columns per detail
        _parent.setLayout(layout);
        TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL);
        td.grabHorizontal = true;
        td.grabVertical = true;
        _parent.setLayoutData(td);
        FormToolkit toolkit = mform.getToolkit();

        // Must be set before update runs, because every widget in update is made through this
        // wrapper. A refresh therefore relies on createContents having run first.
        toolkitWrapper = new ToolkitWrapper(toolkit);

        // Now that we are created...
        update();
    }

    @Override
    public void selectionChanged(IFormPart part, ISelection selection)
    {
    }

    @Override
    public void commit(boolean onSave)
    {
    }

    @Override
    public void setFocus()
    {
    }

    @Override
    public void dispose()
    {
        JaguarEditor.debug("disposing detailspage");
    }

    @Override
    public boolean isDirty()
    {
        return true;
    }

    @Override
    public boolean isStale()
    {
        // Always stale, so a refresh of the managed form calls refresh here every time, and the
        // page is rebuilt each time.
        return true;
    }

    @Override
    public void refresh()
    {
        JaguarEditor.debug("calling a refresh in DetailsPage");

        // This page will refresh everytime one of the master detail pages refresh
        update();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.forms.IFormPart#setFormInput(java.lang.Object)
     */
    @Override
    public boolean setFormInput(Object input)
    {
        // Form input is ignored because the element comes from the constructor; false reports that
        // no input was selected.
        return false;
    }

    /**
     * Update the contents of this details page
     */
    private void update()
    {
        if (section != null)
        {
            section.dispose();
        }

        section = toolkitWrapper.createSection(parent, Section.TITLE_BAR);

        section.marginWidth = 10;
        section.setText(element.getSmartDisplayName());

        toolkitWrapper.paintBordersFor(section);
        TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL);
        td.grabHorizontal = true;
        td.grabVertical = true;
        section.setLayoutData(td);

        if (composite != null)
        {
            composite.dispose();
        }

        composite = toolkitWrapper.createComposite(section);

        // Set the stylings
        configureComposite(composite);

        // Create the "title" and "information" section removing all other notifications
        // Now get this section heading done.. and the render .. so we can scoot this thing out there.
        Button goUpButton = new Button(composite, SWT.PUSH);
        goUpButton.setImage(JaguarPlugin.IMAGEREG.imageArrowUp.getImage());
        goUpButton.setLayoutData(new TableWrapData());

        // A null parent element means the element sits at the top level, so the tooltip names its
        // top section instead.
        if (element.getParentGroupingReference().getParentReference().getParentElement()!=null)
            goUpButton.setToolTipText("Go up one level (to "+element.getParentGroupingReference().getParentReference().getParentElement().getSmartDisplayName()+")");
        else
            goUpButton.setToolTipText("Go up one level (to see all "+element.getTopParentSection()+" instances)");
        
        goUpButton.addSelectionListener(new SelectionListener()
        {
            public void widgetSelected(final SelectionEvent e)
            {
                // Uses the first selected path. With the path [A, B, C] the segment count is 3,
                // and segment 1, which is B, is expanded, revealed and selected. A single-segment
                // path has no parent, so nothing happens.
                TreeSelection t = (TreeSelection) viewer.getSelection();
                TreePath path = t.getPaths()[0];
                if (path.getSegmentCount()>1)
                {
                    Object o = path.getSegment(path.getSegmentCount()-2);
                    viewer.expandToLevel(o, 1);
                    viewer.reveal(o);
                    viewer.setSelection(new StructuredSelection(o),true);
                }
            }

            public void widgetDefaultSelected(final SelectionEvent e)
            {
                // Do nothing
            }
        });

        // Without a description, the button spans all 7 columns of the composite. With one, the
        // row is button 1 + icon 1 + text 5 = 7 columns.
        if (element.getDescription() == null)
        {
            TableWrapData goUpWrapData = new TableWrapData();
            goUpWrapData.colspan = 7;
            goUpButton.setLayoutData(goUpWrapData);
        }
        
        // Create the label that shows the information item...
        else
        {
            td = new TableWrapData();
            td.colspan = 1;
            td.valign = TableWrapData.TOP;
            goUpButton.setLayoutData(td);

            Label iconLabel = toolkitWrapper.createLabel(composite, " ");
            iconLabel.setImage(JaguarPlugin.IMAGEREG.imageInformation.getImage());
            iconLabel.setLayoutData(new TableWrapData());
            iconLabel.setToolTipText("Summary description of " + element.getName());
            td = new TableWrapData();
            td.colspan = 1;
            td.valign = TableWrapData.TOP;
            iconLabel.setLayoutData(td);

            // Create the text object that the HTML goes into
            final FormText descriptionText = toolkitWrapper.createFormText(composite, true);
            // Tags are not parsed and URLs are turned into links, which the listener below opens
            // in the external browser.
            descriptionText.setText(element.getDescription(), false, true);
            td = new TableWrapData(TableWrapData.FILL_GRAB);
            td.colspan = 5;
            td.valign = TableWrapData.TOP;
            descriptionText.setLayoutData(td);

            descriptionText.addHyperlinkListener(new HyperlinkAdapter()
            {
                public void linkActivated(HyperlinkEvent e)
                {
                    try
                    {
                        // The href is converted to a URL. A malformed href or a browser that
                        // cannot open is printed and ignored.
                        PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(e.getHref().toString()));
                    } catch (PartInitException e1)
                    {
                        e1.printStackTrace();
                    } catch (MalformedURLException e1)
                    {
                        e1.printStackTrace();
                    }
                }
            });
        }// end else (display information icon and section description)

        // Display Comments for this element, with or without a description
        IWorkbenchPart jagEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor().getSite().getPart();
        // Comment widgets appear only while the active editor is a Jaguar editor showing a
        // JaguarFormPage with comment display on. Even then, the before and inline comments are
        // each added only if the element has one.
        if (jagEditor instanceof JaguarEditor)
        {
            IFormPage formPage = ((JaguarEditor) jagEditor).getActivePageInstance();
            if (formPage != null && formPage instanceof JaguarFormPage)
            {
                JaguarFormPage jagFormPage = (JaguarFormPage) formPage;

                if (jagFormPage.getMasterDetailsPage().isDisplayComment())
                {
                    if (element.getBeforeComment()!=null)
                        new FormComment(toolkitWrapper,composite,viewer,element, FormComment.COMMENT_TYPE.BEFORE);

                    if (element.getInlineComment()!=null)
                        new FormComment(toolkitWrapper,composite,viewer,element, FormComment.COMMENT_TYPE.INLINE);
                }
            }
        }

        // create separator, under a description only
        if (element.getDescription() != null)
        {
            try
            {
                // A failure here is printed and does not stop the content rendering that follows.
                FormRenderBaseClass.createSeparator(composite, toolkitWrapper);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // The renderer draws into the same 7-column composite, using this page's viewer, toolkit,
        // form and instance.
        FormRenderBaseClass renderer = (new FormRenderBaseClass(composite)).setViewer(viewer).setToolkitWrapper(toolkitWrapper).setMform(mform).setInstance(instance);
        // Don't go deeper than first level sub elements. (Then next subelements show up on Expand)
        renderer.setMaxLevel(1);
        renderer.contentRender(element, composite);

        // Make it so
        section.setClient(composite);

        // Debug colouring of the nested composites
        if (JaguarEditor.DEBUG)
        {
            // Cyan, red and green mark the composite, section and parent so that their nesting is
            // visible in debug mode.
            composite.setBackground(composite.getDisplay().getSystemColor(SWT.COLOR_CYAN));
            section.setBackground(composite.getDisplay().getSystemColor(SWT.COLOR_RED));
            parent.setBackground(composite.getDisplay().getSystemColor(SWT.COLOR_GREEN));
        }
        // Need to invoke a layout because this may have gotten the data after the layout cycle miss
        parent.layout();
    }

    /**
     * Configure the composite for rendering in the detail pane
     * 
     * @param body
     *            body to configure (generated by createComposite)
     */
    private void configureComposite(final Composite body)
    {
        // We need a table wrap layout for flexibility
        TableWrapLayout layout = new TableWrapLayout();
        // Seven columns match the spans used in update: 7 alone, or 1 + 1 + 5.
        layout.numColumns = 7;
        body.setLayout(layout);
        toolkitWrapper.paintBordersFor(body);
        TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB);
        // The composite itself spans 7 columns and grabs horizontal space inside the section.
        td.colspan = 7;
        body.setLayoutData(td);
    }
}
