/*
 * A flat help button that shows a help image and is enabled only when its model element has a
 * description. On click, it parses that description as a URL and opens it in the workbench's
 * external browser. Visibility is overridden to follow the editor's display-help flag or the
 * "help" preference, whatever value the caller passes. setElement can retarget the button after
 * construction and updates its tooltip and enabled state.
 */
package gov.zenvirio.dart.jaguar.core;

import gov.zenvirio.dart.jaguar.JaguarPlugin;
import gov.zenvirio.dart.jaguar.core.model.ModelElement;
import gov.zenvirio.dart.jaguar.editors.JaguarEditor;
import gov.zenvirio.dart.jaguar.editors.JaguarFormPage;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.forms.widgets.TableWrapData;

public class HelpButton extends Button {

    /**
     * the underlying element
     */
    ModelElement element;

    /**
     * Holds the URL parsed from the description; it is assigned only inside the click handler.
     */
    URL url = null;

    public HelpButton(final ModelElement _element, ToolkitWrapper toolkit, Composite parent) {

        super(parent, SWT.FLAT);
        toolkit.adapt(this, true, true);

        element = _element;
        setImage(JaguarPlugin.IMAGEREG.imageHelp.getImage());
        // Sets the tooltip and the enabled state from the description.
        setElement(_element);

        addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // A click does anything only when an element is set and the "documentation_path"
                // preference string is non-null.
                if(element!=null && JaguarPlugin.getDefault().getPreferenceStore().getString("documentation_path") != null) {
                    String des = element.getDescription();
                    if(des!=null) {
                        try {
                            // A description that is not a URL is printed, and nothing is opened.
                            url = new URL(des);
                        } catch (MalformedURLException e) {
                            url = null;
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    // Nothing is opened when no URL is set, for example after a malformed
                    // description.
                    if (url != null)
                        PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(url);
                } catch (PartInitException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        // This goes through the overridden setVisible, so the initial visibility is usually
        // decided by the editor state or the preference rather than by true.
        setVisible(true);

        // Keeps the button at its natural size, aligned left in its TableWrapLayout cell.
        setLayoutData(new TableWrapData(TableWrapData.LEFT));
    }

    /**
     * set the underlying element
     * @param e
     */
    public void setElement(ModelElement e) {
        this.element = e;

        // Without a description the button is disabled, so the click handler cannot run for it.
        if(e!=null && element.getDescription()!=null) {
            setToolTipText("Click to open browser to: " + element.getDescription());
            setEnabled(true);
        } else {
            setToolTipText("No description available");
            setEnabled(false);
        }
    }

    /**
     * SWT's Widget.checkSubclass throws for subclasses outside SWT; this empty override is what
     * allows Button to be extended.
     */
    @Override
    protected void checkSubclass () {
    };

    @Override
    public void setVisible(boolean visible) {
        try{
            Shell ownShell = getShell();
            // Any missing window, page or editor in this chain throws a NullPointerException,
            // which the outer catch turns into the "help" preference.
            Shell activeShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor().getSite().getShell();
            // A button in the active editor's shell follows that editor's setting; any other shell
            // falls back to the preference.
            boolean inEditor = ownShell.equals(activeShell);

            try{
                if(inEditor){
                    IWorkbenchPart jagEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor().getSite().getPart();
                    if(jagEditor instanceof JaguarEditor){
                        IFormPage formPage = ((JaguarEditor) jagEditor).getActivePageInstance();
                        if(formPage!=null && formPage instanceof JaguarFormPage){
                            JaguarFormPage jagFormPage = ((JaguarFormPage) formPage);
                            // Follows the master/details page's display-help flag, ignoring the
                            // requested value.
                            super.setVisible(jagFormPage.getMasterDetailsPage().isDisplayHelp());
                            return;
                        }
                    }
                } else{
                    // Outside the active editor's shell, the global "help" preference decides.
                    super.setVisible(JaguarPlugin.getDefault().getPreferenceStore().getBoolean("help"));
                    return;
                }
            } catch (Exception e){
                //ignored; falls back to the requested visibility below
            }
            // Unless the code returned above, the requested value is applied last: in the editor's
            // shell without a JaguarFormPage, and after any caught exception.
            super.setVisible(visible);
        } catch (java.lang.NullPointerException e){
            // Reached when the active-editor lookup above yields null, so visibility comes from
            // the "help" preference.
            super.setVisible(JaguarPlugin.getDefault().getPreferenceStore().getBoolean("help"));
        }

    }
}
