/*
 * Handles the save-as-template command. It locates the active editor and, only when that editor is
 * a JaguarEditor, asks its text editor to perform the save as template. Enablement depends only on
 * some editor being active, and no handler listeners are kept.
 */
package gov.zenvirio.dart.jaguar.command;

import gov.zenvirio.dart.jaguar.JaguarPlugin;
import gov.zenvirio.dart.jaguar.editors.JaguarEditor;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IHandlerListener;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class SaveAsTemplate implements IHandler
{

    @Override
    public void addHandlerListener(IHandlerListener handlerListener)
    {
    }

    @Override
    public void dispose()
    {
    }

    /**
     * Save the active Jaguar editor's content as a template
     */
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        try {
            // A null anywhere in this chain, such as no active window, page or editor, throws a
            // NullPointerException. That exception is caught below and logged, and the command
            // does not fail.
            IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            IEditorPart epart = activePage.getActiveEditor();
            IWorkbenchPartSite site = epart.getSite();
            IWorkbenchPart part = site.getPart();
            // Any other kind of editor is ignored without a message.
            if (part instanceof JaguarEditor) {
                ((JaguarEditor) part).getTextEditor().performSaveAsTemplate();            
            }
        } catch (NullPointerException e) {
            JaguarPlugin.logError("Exception trying to find JaguarEditor", e);
        }
                
        // The handler returns no result value in every case.
        return null;
    }

    @Override
    public boolean isEnabled()
    {
        // Enabled whenever any editor is active, including a non-Jaguar one, for which execute
        // does nothing; disabled when no window or page is active.
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        IWorkbenchPage activePage = window == null ? null : window.getActivePage();
        IEditorPart epart = activePage == null ? null : activePage.getActiveEditor();
        if (epart!=null) return true;
        return false;
    }

    @Override
    public boolean isHandled()
    {
        // Always claims to handle the command; whether it can run is decided by isEnabled.
        return true;
    }

    @Override
    public void removeHandlerListener(IHandlerListener handlerListener)
    {
    }
}
