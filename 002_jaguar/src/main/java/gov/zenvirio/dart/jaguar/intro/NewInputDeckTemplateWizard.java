package gov.zenvirio.dart.jaguar.intro;

import gov.zenvirio.dart.jaguar.wizard.newInputDeckFromTemplate.NewInputDeckFromTemplateWizard;

import java.util.Properties;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.intro.IIntroManager;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;

/**
 * This class is used by the Welcome page to launch the new input deck from template wizard window.
 */
public class NewInputDeckTemplateWizard implements IIntroAction
{
    public NewInputDeckTemplateWizard() {super();}
    public void run(IIntroSite site, Properties params)
    {
    	NewInputDeckFromTemplateWizard wiz = new NewInputDeckFromTemplateWizard();
        // The wizard starts with no workbench selection.
        wiz.init(site.getWorkbenchWindow().getWorkbench(), null);
        WizardDialog dialog   = new WizardDialog(site.getShell(), wiz);
        // create() builds the dialog's controls before open() shows it modally.
        dialog.create();
        // Only a finished wizard closes the Welcome page; cancelling leaves it showing.
        if (dialog.open() == Dialog.OK)
        {
            // close the intro now
            IIntroManager im = PlatformUI.getWorkbench().getIntroManager();
            im.closeIntro(im.getIntro());
        }
    }
}
