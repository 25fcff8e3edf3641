/*
 * Builds a wizard page where the user edits the sample count, the uniform uncertain variable
 * arrays and the number of response functions of an input deck, then picks between generating
 * samples and saving the input file. createControl binds each widget to a deck element and makes
 * edits, and table focus and selection changes, rerun errorCheck. errorCheck turns the deck's
 * collected errors and the save choice into the page's completion state and messages. The radio
 * choice also steers navigation: getNextPage moves to the "Run Matrix" page only while "Generate
 * samples" is selected.
 */
package gov.zenvirio.dart.jaguar.wizard.LHS;

import gov.zenvirio.dart.jaguar.core.ToolkitWrapper;
import gov.zenvirio.dart.jaguar.core.form.FormLeafText;
import gov.zenvirio.dart.jaguar.core.form.FormTable;
import gov.zenvirio.dart.jaguar.core.model.ModelElement;
import gov.zenvirio.dart.jaguar.core.model.ModelGrouping;
import gov.zenvirio.dart.jaguar.editors.InputDeckInstance;
import gov.zenvirio.dart.jaguar.editors.JaguarEditor;
import gov.zenvirio.dart.jaguar.wizard.FileBrowserWidget;
import gov.zenvirio.dart.jaguar.wizard.SmartWizardPage;

import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class PreRunPanel1 extends SmartWizardPage {

	/**
	 * Deck whose elements back the widgets on this page and whose error text decides whether the
	 * page is complete.
	 */
	InputDeckInstance inputDeckInstance;
	/**
	 * Both radio buttons share one composite, so selecting one clears the other; preview starts
	 * selected.
	 */
	Button preview;
	Button save;
	/**
	 * File chooser that is enabled only while the save radio is selected; getIFile reads the
	 * chosen file from it.
	 */
	FileBrowserWidget browser;

	public PreRunPanel1(String pageName, String desc, InputDeckInstance inputDeck) {
		super(pageName);
		setDescription(desc);
		setTitle(pageName);
		inputDeckInstance = inputDeck;
	}

	@Override
	public void createControl(Composite parent) {

		ToolkitWrapper toolkit = new ToolkitWrapper(null);
		Group composite = new Group(parent, SWT.NULL);
		composite.setText("Uniform Uncertainty");
		toolkit.adapt(composite);

		TableWrapLayout layout = new TableWrapLayout();
		// Seven columns; the separator and both radio buttons span all seven so each takes a full
		// row.
		layout.numColumns = 7;
		composite.setLayout(layout);

		ModelElement samplesParentElement = inputDeckInstance.findElement("sampling");
		samplesParentElement.setInGUI(false);
		// The samples element is looked up under the sampling element's groupings rather than
		// across the whole deck.
		ModelElement samplesElement = inputDeckInstance.findElement("samples", samplesParentElement.getPointer());
		samplesElement.setInGUI(false);
		samplesElement.setInstance_enabled(true);
		inputDeckInstance.validatePathToElement(samplesElement);
		FormLeafText samples = new FormLeafText(
				toolkit, composite, null, samplesElement, null, false, 0, 1, null, null);
		samples.customizeDisable();
		samples.getValueText().addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				errorCheck(false);
			}
		});

		ModelElement uniformElement = inputDeckInstance.findElement("uniform_uncertain");
		uniformElement.setInGUI(false);
		inputDeckInstance.validatePathToElement(uniformElement);
		uniformElement.setInstance_enabled(true);
		ArrayList<ModelElement> varList = new ArrayList<ModelElement>();
		// Only elements that are both primary and array kind are gathered from the
		// uniform_uncertain groupings and handed to the table.
		for (ModelGrouping grouping : uniformElement.getPointer()) {
			for (ModelElement element : grouping) {
				if (element.isKindPrimary() && element.isKindArray()) {
					element.setInGUI(false);
					varList.add(element);
				}
			}
		}
		FormTable table = new FormTable(
				toolkit, composite, null, varList, null, null, false);
		table.getLeafText().getValueText().addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				errorCheck(false);
			}
		});
		// Focus and selection changes on the table also rerun the check, so the status follows the
		// user moving through cells.
		table.getTableViewer().getTable().addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent e) {
				errorCheck(false);
			}
			
			@Override
			public void focusGained(FocusEvent e) {
				errorCheck(false);
			}
		});
		table.getTableViewer().getTable().addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				errorCheck(false);
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				errorCheck(false);
			}
		});

		// Found without a parent element and, unlike samples and uniform_uncertain, neither
		// enabled nor path-validated here.
		ModelElement numResponsesElement = inputDeckInstance.findElement("num_response_functions");
		numResponsesElement.setInGUI(false);
		FormLeafText responses = new FormLeafText(
				toolkit, composite, null, numResponsesElement, null, false, 0, 1, null, null);
		responses.customizeDisable();
		responses.getValueText().addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				errorCheck(false);
			}
		});

		Label separator = toolkit.createSeparator(composite, SWT.HORIZONTAL);
		TableWrapData tableData = new TableWrapData(TableWrapData.FILL_GRAB);
		tableData.colspan = 7;
		separator.setLayoutData(tableData);

		preview = toolkit.createButton(composite, "Generate samples", SWT.RADIO);
		preview.setSelection(true);
		tableData = new TableWrapData(TableWrapData.FILL);
		tableData.colspan = 7;
		preview.setLayoutData(tableData);

		save = toolkit.createButton(composite, "Save input file:", SWT.RADIO);
		// Toggling save enables or disables the browser, then lets the browser run its own check
		// and update the wizard.
		save.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				browser.setEnabled(save.getSelection());
				save.getSelection();
				browser.errorCheckAndUpdateWizard();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		tableData = new TableWrapData(TableWrapData.FILL);
		tableData.colspan = 7;
		save.setLayoutData(tableData);
		browser = new FileBrowserWidget(
				composite, this, JaguarEditor.EXTENSION_RAW_FILTER_EXTENSION,
				JaguarEditor.EXTENSION_RAW_FILTER_NAME,
				FileBrowserWidget.MODE.SAVE);
		// Starts disabled because preview was selected above.
		browser.setEnabled(save.getSelection());

		// Sets the page state before the page is first shown.
		errorCheck(false);

		setControl(composite);
	}

	@Override
	protected void errorCheck(boolean preExistingErrors) {
		JaguarEditor.debug("error checking");
		String error = inputDeckInstance.getAllErrorsAsString();
		if (error == null) {
			if (preExistingErrors) {
				setPageComplete(false);
				setErrorMessage("Filename not valid");
			} else {
				if (save.getSelection() && browser.checkFileExist()) {
					setPageComplete(true);
					setErrorMessage(null);
					setMessage("Warning: File already exists, and will be overwritten!", WARNING);
				} else {
					setPageComplete(true);
					setMessage(null);
					setErrorMessage(null);
				}
			}
		} else {
			setPageComplete(false);
			setErrorMessage(error);
		}
	}
	
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			((WizardPage) getWizard().getPage("Run Matrix")).setPageComplete(false);
			errorCheck(false);
		}
		super.setVisible(visible);
	}

	@Override
	public IWizardPage getNextPage() {
		// preview is null until createControl runs, so that case falls to the save branch.
		if (preview != null && preview.getSelection()) {
			((WizardPage) getWizard().getPage("Run Matrix")).setPageComplete(false);
			return getWizard().getPage("Run Matrix");
		} else {
			((WizardPage) getWizard().getPage("Run Matrix")).setPageComplete(true);
			return null;
		}
	}

	public IFile getIFile() {
		// Delegates to the browser, which builds the file from its current path.
		return browser.createIFile();
	}
}
