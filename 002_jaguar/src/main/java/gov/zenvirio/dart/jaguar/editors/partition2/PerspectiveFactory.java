package gov.zenvirio.dart.jaguar.editors.partition2;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.internal.WorkbenchWindow;

/**
 * Defines the location of the Outline view
 * and of the Console view
 * 
 *
 */
public class PerspectiveFactory implements IPerspectiveFactory {

	@Override
	public void createInitialLayout(IPageLayout layout) {
		   // The outline takes the right of the editor at ratio 0.8, and the console folder takes
		   // the bottom at 0.7.
		   String editorArea = layout.getEditorArea();
		      
		   // Place outline to right of
		   // editor area.
		   layout.addView(IPageLayout.ID_OUTLINE, IPageLayout.RIGHT, 0.8f, editorArea);
		   IFolderLayout fol = layout.createFolder("folder_id", IPageLayout.BOTTOM, 0.7f, editorArea);
		      fol.addView(IConsoleConstants.ID_CONSOLE_VIEW);
		   
		      // The active window, when there is one, must be the internal WorkbenchWindow class, or
		      // this cast fails.
		      WorkbenchWindow activeWorkbenchWindow = 
		    		    	    	    (WorkbenchWindow)PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		    	    	    	  
		    	    	    	    // The shell is laid out again at once after the initial layout
		    	    	    	    // is built; before any window is active there is none to lay out.
		    	    	    	    if (activeWorkbenchWindow != null)
		    	    	    	    	activeWorkbenchWindow.getShell().layout(true);
	}

}
