/*
 * Builds one form row for a model element that refers to another section: an image label, a check
 * box, a hyperlink, a table combo listing existing instance ids, an info decoration and a help
 * button. The constructor stores its inputs and calls run, which creates every widget and
 * listener, so the other methods can rely on combo and errorDecoration existing. Typing or picking
 * in the combo enables the element and stores the text as its value. Activating the hyperlink
 * opens the matching top-level section, or offers to create a new one with that id. The check box
 * and the element's enabled flag are kept in step both ways.
 */
package gov.zenvirio.dart.jaguar.core.form;

import gov.zenvirio.dart.jaguar.JaguarPlugin;
import gov.zenvirio.dart.jaguar.core.HelpButton;
import gov.zenvirio.dart.jaguar.core.ToolkitWrapper;
import gov.zenvirio.dart.jaguar.core.model.ModelElement;
import gov.zenvirio.dart.jaguar.core.model.ModelGrouping;
import gov.zenvirio.dart.jaguar.core.model.ModelMain;
import gov.zenvirio.dart.jaguar.editors.InputDeckInstance;
import gov.zenvirio.dart.jaguar.editors.JaguarEditor;

import java.awt.Toolkit;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.TableWrapData;

public class FormPointer {
	ModelElement element;
	ToolkitWrapper toolkit;
	TreeViewer viewer;
	Composite parent;
	TableCombo combo;
	InputDeckInstance instance;
	/**
	 * Section kind whose instances fill the combo; its name also forms the "id_" child name used
	 * to match and create instances.
	 */
	ModelMain.SECTION type;
	Hyperlink link;
	Button check;
	Shell shell;
	/**
	 * Built in run from the element name and whether the combo has items; shown as hover text on
	 * the decoration.
	 */
	String errorText;

	public FormPointer(ToolkitWrapper _toolkit, Composite _parent, Shell _shell, ModelElement _element, TreeViewer _viewer,
			InputDeckInstance _instance, ModelMain.SECTION _type) {
		toolkit = _toolkit;
		parent = _parent;
		viewer = _viewer;
		shell = _shell;
		instance = _instance;
		element = _element;
		type = _type;

		run();
	}

	/**
	 * Runs after the check box changes the enabled flag: it re-evaluates the decoration and
	 * refreshes the tree, then either focuses the combo (focusCombo wins over showCombo) or, when
	 * unchecked, clears the table selection.
	 */
	private void checkSelected(boolean focusCombo, boolean showCombo) {
		boolean selected = check.getSelection();
		updateErrorDecoration(false);

		viewer.refresh();

		// set focus to combo
		if (selected) {
			if (focusCombo){
				combo.setFocus();
			} else if (showCombo){
				combo.setTableVisible(true);
			}
		} else {
			combo.getTable().deselectAll();
		}

	}

	/**
	 * Enables a disabled element first, then looks for a top-level instance whose enabled id
	 * equals the combo text and shows it in the editor; with no match it offers to create one, and
	 * with blank text it opens the table and shows the error hover.
	 */
	protected void linkSelected() {
		// Enable element is optional but disabled
		if (!element.isInstance_enabled()) {
			// force it to on...
			element.setInstance_enabled(true);
			updateCheckBox();
			// force focus
			combo.setFocus();
			// force it to show its selection
			combo.setTableVisible(true);
		}

		if (element.isInstance_enabled()) {
			try {
				// The active editor's part is later cast to JaguarEditor; any exception on this
				// path, including a failed cast, is caught below and logged.
				IWorkbenchPart jagEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().
						getActivePage().getActiveEditor().getSite().getPart();

				// step 1, see if element exists
				ArrayList<ModelElement> potentialLinks = instance.getInstancesOf(type);
				for (ModelElement m : potentialLinks) {
					if (!m.isTopLevel())
						continue;
					for (ModelGrouping grouping : m.getPointer())
						for (ModelElement child : grouping) {
							// The id child name is compared case-insensitively, so for a type
							// named BLOCK a child "id_block" matches, while its value must equal
							// the combo text exactly.
							if (child.getName().equalsIgnoreCase("id_" + type.toString())) {
								if (child.isInstance_enabled()) {
									if (child.getInstance_value(true).equals(combo.getText())) {
										// Found the one to jump to!
										((JaguarEditor) jagEditor).displayModelElement(m);
										return;
									}
								}
							}
						}
				}

				// didn't find anything, make a new one
				String comboText = combo.getText();

				// Text of only spaces cannot name a new section, so that case goes to the error
				// branch.
				if (comboText.trim().length() > 0) {
					Toolkit.getDefaultToolkit().beep();
					MessageDialog dialog = new MessageDialog(shell, "Create new instance", null,
							"Do you want to create a new " + type.toString().toLowerCase() + " instance called '" + comboText + "'?",
							MessageDialog.QUESTION, new String[] { "OK", "Cancel" }, 0);
					int ret = dialog.open();
					// Index 0 is the "OK" button in the label array above.
					if (ret == 0) {
						// The element is pointed at the new name before the section exists, so it
						// refers to the section just created.
						element.setInstance_value(comboText);
						ModelElement added = instance.newSection(type, true);
						// This lookup uses the exact lowercased id name; if it is not found the
						// user only hears a beep and the new section is still displayed.
						ModelElement id = added.getPointer().getExactElement("id_" + type.toString().toLowerCase());
						if (id != null) {
							id.setInstance_enabled(true);
							id.setInstance_value(comboText);
						} else {
							Toolkit.getDefaultToolkit().beep();
						}

						((JaguarEditor) jagEditor).displayModelElement(added);

					}
				} else {
					combo.setTableVisible(true);
					errorDecoration.show();
					errorDecoration.showHoverText(errorText);
				}
			} catch (Exception e1) {
				JaguarPlugin.logError("Error in Form Pointer", e1);
			}
		} else {
			if (check != null) {
				check.setSelection(true);
				checkSelected(true, true);
			}
		}
	}

	public void select(String m) {
		element.setInstance_value(m);
	}

	/**
	 * Mirrors the element's enabled flag onto the check box; does nothing for required elements,
	 * where check is null.
	 */
	private void updateCheckBox() {
		// now if this is a check box, need to check it
		// (a link that replaces the form hands the focus to this combo after its check box is disposed)
		if (check != null && !check.isDisposed() && element != null) {
			if (element.isInstance_enabled()) {
				check.setSelection(true);
			} else {
				check.setSelection(false);
			}
		}
	}

	private ControlDecoration errorDecoration;

	/**
	 * The icon shows when the element is enabled but its value is null or empty; initial=true,
	 * used while building the form, shows only the icon without popping up errorText.
	 */
	private void updateErrorDecoration(boolean initial) {
			// should be there, and it is missing
			if (element.isInstance_enabled() && (element.getInstance_value() == null || element.getInstance_value().length() == 0)) {
				errorDecoration.show();
				if (!initial){
					errorDecoration.showHoverText(errorText);
				
				}
			} else {
				errorDecoration.hide();
			}
	}

	private void run() {
		Label l = toolkit.createLabel(parent, "");
		l.setImage(JaguarPlugin.IMAGEREG.imageLevel2.getImage());
		l.setToolTipText("This points to another section");

		if (element.isOptional()) {
			check = toolkit.createButton(parent, "", SWT.CHECK);
			check.addSelectionListener(new SelectionListener() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					JaguarEditor.debug("element is now "+check.getSelection());
					
					// Only a real difference between the box and the model updates the flag and
					// runs checkSelected.
					if (element.isInstance_enabled() != check.getSelection()) {
						element.setInstance_enabled(check.getSelection());
						checkSelected(true, true);
					}
	
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					JaguarEditor.debug("HOW?");
				}
			});
			
			check.setSelection(element.isInstance_enabled());
			check.setToolTipText("This is an optional field - select to enable/disable '" + element.getSmartDisplayName() + "'");
		} else {
			Button emptyCheck = toolkit.createButton(parent, "", SWT.CHECK);
			emptyCheck.setSelection(true);
			emptyCheck.setEnabled(false);
			// do nothing for spacing
		}

		link = toolkit.createHyperlink(parent, element.getSmartDisplayName(), SWT.NONE);
		link.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				linkSelected();
			}
		});
		link.setToolTipText("Click to go to this section");

		TableWrapData td = new TableWrapData();
		td.indent = 5;
		link.setLayoutData(td);

		combo = new TableCombo(parent, SWT.BORDER);
		toolkit.adapt(combo, true, true);

		combo.setVisibleItemCount(10);
		td = new TableWrapData(TableWrapData.FILL);
		td.indent = 5;
		td.heightHint = 400;
		combo.setLayoutData(td);

		combo.defineColumns(new String[] { "Instance", "Options" });
		combo.setDisplayColumnIndex(0);
		combo.setShowTableHeader(true);

		toolkit.adapt(combo, true, true);

		// Fill the table with the enabled 'id_XXX' values of existing instances
		ArrayList<ModelElement> potentialLinks = instance.getInstancesOf(type);
		for (ModelElement m : potentialLinks) {
			if (!m.isTopLevel())
				continue;
			for (ModelGrouping grouping : m.getPointer())
				for (ModelElement child : grouping) {
					if (child.getName().equalsIgnoreCase("id_" + type.toString())) {
						if (child.isInstance_enabled()) {
							// Inserting at index 0 puts each row on top, so rows appear in reverse
							// of the getInstancesOf order; the columns hold the id value and the
							// instance's child count.
							TableItem ti = new TableItem(combo.getTable(), SWT.NONE, 0);
							ti.setText(new String[] { child.getInstance_value(true), String.valueOf(m.getTotalChildren()) });
							ti.setImage(JaguarPlugin.IMAGEREG.imageLevel2.getImage());
						}
					}
				}
		}

		combo.addKeyListener(new KeyListener() {

			@Override
			public void keyReleased(KeyEvent e) {
				// Any key release enables the element and stores the whole current text, so the
				// model follows every keystroke.
				if (element.isInstance_enabled() == false) {
					element.setInstance_enabled(true);
					updateCheckBox();
				} // else is already enabled, just update the value...
				element.setInstance_value(combo.getText());

				updateErrorDecoration(false);

			}

			@Override
			public void keyPressed(KeyEvent e) {
			}
		});

		combo
				.setToolTipText("Select an existing section, or type in the name of a new section and click the hyperlink to create it.");
		combo.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (element.isInstance_enabled() == false) {
					element.setInstance_enabled(true);
					updateCheckBox();
				} // else is already enabled, just update the value...
				
				if (combo.getText()!=null){
				 	element.setInstance_value(combo.getText());
					updateErrorDecoration(false);
				}
			}

			// Default selection (such as Enter in the combo) behaves like clicking the hyperlink.
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				linkSelected();
				updateErrorDecoration(false);
			}
		});
		combo.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
				if (check != null){
					updateCheckBox();
				}
			}

			// Leaving the combo saves its text even if no key or selection event stored it.
			@Override
			public void focusLost(FocusEvent e) {
				if (combo.getText()!=null)
					element.setInstance_value(combo.getText());
				if (check != null){
					updateCheckBox();
				}

			}
		});
		if (element.getInstance_value() != null) {
			combo.setText(element.getInstance_value(true));
		}

		// Replaces the earlier layout data so the combo spans three columns and grabs spare width.
		td = new TableWrapData(TableWrapData.FILL_GRAB);
		td.colspan = 3;
		td.indent = 5;
		combo.setLayoutData(td);

		String name = element.getName().replaceAll("_", " ");
		// The article depends on a lowercase vowel at the start: "output_block" becomes "an output
		// block", "material" becomes "a material", and a capitalised name always gets "a".
		name = (name.matches("[aeiou](.)*") ? "an " : "a ") + name;

		// With existing instances listed the hint offers choosing one; with none it only suggests
		// creating one.
		if (combo.getItemCount() > 0)
			errorText = "Create a new or specify " + name;
		else
			errorText = "Create a new " + name;
		FieldDecoration infoDecoration = FormTextBaseClass.registry.getFieldDecoration(FieldDecorationRegistry.DEC_INFORMATION);

		// The decoration starts hidden and is then set from the element's current state.
		errorDecoration = new ControlDecoration(combo, SWT.TOP | SWT.LEFT);
		errorDecoration.hide();
		errorDecoration.setDescriptionText(errorText);
		errorDecoration.setImage(infoDecoration.getImage());

		updateErrorDecoration(true);

		HelpButton helpButt = new HelpButton(element, toolkit, parent);

		td = new TableWrapData(TableWrapData.RIGHT);
		helpButt.setLayoutData(td);
	}

}
