/*
 * Welcome-page action whose run does nothing, whatever site and parameters it gets.
 */
package gov.zenvirio.dart.jaguar.intro;

import java.util.Properties;

import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;

@Deprecated
public class OpenExistingFileWizard implements IIntroAction
{
    public void run(IIntroSite site, Properties params) {
    }
}
