package gov.zenvirio.dart.jaguar.intro;

import gov.zenvirio.dart.jaguar.wizard.LHS.LHSWizard;

import java.util.Properties;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.intro.IIntroManager;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;

/**
 * This class is used by the Welcome page to launch the new LHS wizard window.
 */
public class NewLHSWizard implements IIntroAction
{
    public NewLHSWizard() {super();}
    public void run(IIntroSite site, Properties params)
    {
        LHSWizard wiz = new LHSWizard();
        // The wizard starts with no workbench selection.
        wiz.init(site.getWorkbenchWindow().getWorkbench(), null);
        WizardDialog dialog   = new WizardDialog(site.getShell(), wiz);
        // create() builds the controls before open() blocks until the dialog closes.
        dialog.create();
        // Welcome page closes only after the wizard finishes with OK.
        if (dialog.open() == Dialog.OK)
        {
            // close the intro now
            IIntroManager im = PlatformUI.getWorkbench().getIntroManager();
            im.closeIntro(im.getIntro());
        }
    }
}
