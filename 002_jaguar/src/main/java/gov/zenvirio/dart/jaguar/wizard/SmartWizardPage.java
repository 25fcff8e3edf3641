package gov.zenvirio.dart.jaguar.wizard;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

/**
 * Base page for wizards hosting widgets such as FileBrowserWidget, which report validity back
 * through errorCheck.
 */
public abstract class SmartWizardPage extends WizardPage 

{
	protected SmartWizardPage(String pageName) {
		super(pageName);
	
	}


	public abstract void createControl(Composite parent);

	/**
	 * Only the extender knows if page is complete, it will call errorCheck to trigger a reset of the page.
	 * 
	 * errorCheck will update the page any error messages and set the page as complete as appropriate
	 *  
	 * @param error is true if there is a page error
	 */
	protected  abstract void errorCheck(boolean error);
	

	
	
	
	
	
}
