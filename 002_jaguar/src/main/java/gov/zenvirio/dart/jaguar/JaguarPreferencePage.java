package gov.zenvirio.dart.jaguar;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page that is contributed to the Preferences dialog. By
 * subclassing <samp>FieldEditorPreferencePage</samp>, we can use the field support built into
 * JFace that allows us to create a page that is small and knows how to save, restore and apply
 * itself.
 * <p>
 * This page is used to modify preferences only. They are stored in the preference store that
 * belongs to the main plug-in class. That way, preferences can be accessed directly via the
 * preference store.
 */
public class JaguarPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
	public JaguarPreferencePage()
	{
		// GRID lays out each field editor's label and controls in a grid.
		super(GRID);
		// Uses the plug-in's store so the page shows and saves the same values that
		// JaguarPreferenceInitializer gives defaults to.
		setPreferenceStore(JaguarPlugin.getDefault().getPreferenceStore());
		setTitle("Jaguar");
	}

	public void init(IWorkbench workbench)
	{
	}

	@Override
	protected void createFieldEditors()
	{
		// The preference keys are plain string literals and must match the keys read elsewhere.
		addField(new FileFieldEditor("dakota_path", "DAKOTA executable", getFieldEditorParent()));
                String osName = System.getProperty("os.name");
                // The path prepending option is only offered on non-Windows systems.
                if (!osName.contains("Window")) {
                    addField(new BooleanFieldEditor("autopath", "Prepend DAKOTA bin directory to execution and library path", getFieldEditorParent()));
                }
                addField(new DirectoryFieldEditor("save_path", "Save path", getFieldEditorParent()));
		addField(new DirectoryFieldEditor("template_path", "Templates path", getFieldEditorParent()));
		addField(new BooleanFieldEditor("pretty_display", "Display pretty names by default", getFieldEditorParent()));
                addField(new BooleanFieldEditor("comment", "See comments by default", getFieldEditorParent()));
                addField(new BooleanFieldEditor("help", "See help by default", getFieldEditorParent()));
                addField(new BooleanFieldEditor("pushup", "Push up one level of child elements", getFieldEditorParent()));
	}
}
