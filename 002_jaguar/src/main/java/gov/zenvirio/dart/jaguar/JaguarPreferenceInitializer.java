/*
 * Sets default values of true for four boolean preferences in the plug-in's store. Keys set
 * nowhere else keep the store's built-in defaults, which is false for booleans.
 */
package gov.zenvirio.dart.jaguar;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 */
public class JaguarPreferenceInitializer extends AbstractPreferenceInitializer
{

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences()
	{
		IPreferenceStore store = JaguarPlugin.getDefault().getPreferenceStore();
                store.setDefault("pretty_display", true);
                store.setDefault("help", true);
                store.setDefault("pushup", true);
                store.setDefault("autopath", true);
	}
}
