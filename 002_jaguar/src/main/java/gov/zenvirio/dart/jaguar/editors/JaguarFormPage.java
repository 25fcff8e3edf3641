/*
 * Builds a form-editor page whose whole content is a master/details block over one input deck
 * instance, limited to the given top-level sections. The constructor creates the block at once,
 * and createFormContent later titles and decorates the form heading before asking the block to
 * fill the form. The remaining page methods forward selection, metadata, button and
 * element-display requests to that block. Leaving the page saves the tree selection first, so
 * restoreTreeSelection can bring it back later.
 */
package gov.zenvirio.dart.jaguar.editors;

import gov.zenvirio.dart.jaguar.core.model.ModelElement;
import gov.zenvirio.dart.jaguar.core.model.ModelMain;

import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * A Jaguar form page designed around the arrangement of a master and details page block.
 */
public class JaguarFormPage extends FormPage   {

	private final MasterDetailsPageBlock masterDetailsPage;
	private final InputDeckInstance instance ;
	String titleID;
	ModelMain.SECTION filteredTopLevelSections[];
	JaguarEditor editor;
	
	/**
	 * Static and reassigned on every createFormContent call, so all pages share whichever toolkit
	 * was set most recently.
	 */
	public static FormToolkit toolkit;

	//remember the tree selection before leaving the page
	@Override
	public boolean canLeaveThePage() {
		// Saving happens before the superclass decides, so the selection is stored even when
		// leaving is refused.
		saveTreeSelection();
		return super.canLeaveThePage();
	}

	public JaguarFormPage(JaguarEditor _editor, InputDeckInstance inputDeckInstance, ModelMain.SECTION[] _filteredTopLevelSections, String _titleID) {
		// The title id serves as both the page id and the tab title.
		super(_editor, _titleID, _titleID);
		editor = _editor;

		instance = inputDeckInstance;
		// Built here rather than in createFormContent, so getMasterDetailsPage never returns null,
		// even before the form exists.
		masterDetailsPage = new MasterDetailsPageBlock(instance, this, _filteredTopLevelSections);

		titleID = _titleID;
		filteredTopLevelSections = _filteredTopLevelSections;
	}

	public JaguarEditor getJaguarEditor() {
		return editor;
	}

	/**
	 * Linear scan by equals; a null or unlisted section gives false.
	 */
	public boolean containsFilteredTopLevelSections(ModelMain.SECTION sec) {
		for (ModelMain.SECTION s: filteredTopLevelSections) {
			if (s.equals(sec))
				return true;
		}
		return false;
	}

	public MasterDetailsPageBlock getMasterDetailsPage() { return masterDetailsPage; }


	@Override
	protected void createFormContent(IManagedForm managedForm) {
		final ScrolledForm scrollForm = managedForm.getForm();
		toolkit = managedForm.getToolkit();

		scrollForm.setText(titleID);
		//TODO include what sections are included in page

		toolkit.decorateFormHeading(scrollForm.getForm());

		// Runs after the heading is decorated, so the block fills the already-titled form.
		masterDetailsPage.createContent(managedForm);

	}

	public void updateMetadata() {
		masterDetailsPage.updateMetadata();
	}

	public void saveTreeSelection() {
		masterDetailsPage.saveTreeSelection();
	}

	public void restoreTreeSelection() {
		JaguarEditor.debug("restoring tree");
		masterDetailsPage.restoreTreeSelection();

	}

	public void displayModelElement(ModelElement e) {
		masterDetailsPage.displayModelElement(e);
	}
	
	public void updateButtons() {
		masterDetailsPage.updateButtons();
	}

}
