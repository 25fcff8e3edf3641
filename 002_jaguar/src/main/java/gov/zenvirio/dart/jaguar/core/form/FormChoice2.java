/*
 * Builds one form row for a mutually exclusive choice among the elements of a ModelGrouping, using
 * an icon, an enable checkbox, a "Details:" link, an optional group combo, the element combo, a
 * value field and a help button. The constructor lays out the widgets, then the caller feeds
 * elements through addSubGroup and calls finalizeCombo, which fills the combos and ends the
 * initializing phase. Picking a group in subCombo refills mainCombo, and picking in mainCombo goes
 * through mainComboSelected. That method writes the choice into the grouping and syncs the
 * checkbox, value text, tooltips, error markers, tree viewer and push-up area. While
 * stillInitializing is true, tree refreshes are skipped.
 */
package gov.zenvirio.dart.jaguar.core.form;

import gov.zenvirio.dart.jaguar.JaguarPlugin;
import gov.zenvirio.dart.jaguar.core.ErrorList;
import gov.zenvirio.dart.jaguar.core.HelpButton;
import gov.zenvirio.dart.jaguar.core.ToolkitWrapper;
import gov.zenvirio.dart.jaguar.core.model.ModelElement;
import gov.zenvirio.dart.jaguar.core.model.ModelGrouping;
import gov.zenvirio.dart.jaguar.editors.JaguarContentProvider;
import gov.zenvirio.dart.jaguar.editors.JaguarEditor;
import gov.zenvirio.dart.jaguar.editors.JaguarFormPage;
import gov.zenvirio.dart.jaguar.editors.MergeImage;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.TableWrapData;

/**
 * Rows of both combos show an element's display name, with " *" appended for defaults, and
 * removeDefaultChar strips that marker before names are matched against the grouping.
 */
public class FormChoice2 extends FormTextBaseClass {

	/**
	 * Map key for elements whose group name is null or empty, so they still get an entry in the
	 * group combo.
	 */
	final static String UNDEFINED = "undefined";

	final static Color debugColor = Display.getDefault().getSystemColor(
			SWT.COLOR_BLUE);

	final static Color headerColor = JaguarPlugin.getInstance()
			.getColorProvider().getColor(new RGB(255, 204, 242));

	// Fixed class objects
	Composite parent;
	/**
	 * The grouping that owns the single selection; every combo pick is written back into it
	 * through setSelected.
	 */
	ModelGrouping groupArray;
	/**
	 * Decided once at the end of run; when true, picking an element renders its children into the
	 * stack composite instead of decorating the link with nested errors.
	 */
	boolean pushupActive = false;

	// Working class objects
	TableCombo subCombo;
	/**
	 * Set to null by finalizeCombo when there are fewer than two groups, so every later use checks
	 * it for null first.
	 */
	TableCombo mainCombo;
	Hyperlink link;
	/**
	 * Keys are group names, with " *" appended for a default-in-group element, so "Fast" and "Fast
	 * *" are separate groups; subCombo rows are these keys.
	 */
	HashMap<String, ArrayList<ModelElement>> subGroupMap = new HashMap<String, ArrayList<ModelElement>>();
	/**
	 * Shows the grouping's required-field errors next to mainCombo, separate from the value
	 * field's errorDecoration.
	 */
	ControlDecoration comboErrorDecoration;
	HelpButton helpButton;
	/**
	 * Nesting depth of this row; push-up rendering draws children at level + 1.
	 */
	int level;

	/**
	 * When non-null it is fired with a null event after every mainCombo evaluation, and it
	 * suppresses error-decoration updates, the Details link and the value field.
	 */
	ActionListener elementAction;

	/**
	 * Only builds the widgets; addSubGroup for each element and then finalizeCombo must follow,
	 * because only finalizeCombo fills the combos and clears stillInitializing.
	 */
	public FormChoice2(ToolkitWrapper _toolkit, Composite _parent,
			ModelGrouping _groupArray, TreeViewer _viewer, int _level,
			int _maxLevel, ActionListener _elementAction) {
		super(_parent);
		// required for auto-refresh mechanism
		stillInitializing = true;
		setViewer(_viewer).setToolkitWrapper(_toolkit).setMaxLevel(_maxLevel);
		parent = _parent;
		groupArray = _groupArray;
		level = _level;
		elementAction = _elementAction;
		// Runs after all fields are assigned, because the listeners and the push-up check read
		// groupArray, level and the viewer.
		run();
	}

	/**
	 * Widgets are created in the order they fill the parent's table layout: icon, checkbox, link,
	 * subCombo, mainCombo, value text, then help button.
	 */
	private void run() {

		Label mutuallyExclusiveIconLabel = toolkitWrapper.createLabel(parent,
				"");
		mutuallyExclusiveIconLabel
				.setImage(JaguarPlugin.IMAGEREG.imageLevel3_mutualExclusive
						.getImage());
		TableWrapData td = new TableWrapData(TableWrapData.FILL);
		td.align = TableWrapData.LEFT;
		mutuallyExclusiveIconLabel.setLayoutData(td);
		mutuallyExclusiveIconLabel
				.setToolTipText("This element allows you to select one option.");

		enabledCheckBox = toolkitWrapper.createButton(parent, "", SWT.CHECK);

		enabledCheckBox.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}

			@Override
			public void widgetSelected(SelectionEvent e) {

				// The element is read before clearSelection, so its enabled flag can still be
				// updated after the grouping has forgotten it.
				ModelElement element = groupArray.getSelected();
				if (!enabledCheckBox.getSelection())
					groupArray.clearSelection();
				boolean refreshviewer = false;
				if (element != null
						&& element.isInstance_enabled() != enabledCheckBox
								.getSelection()) {
					element.setInstance_enabled(enabledCheckBox.getSelection());
					isEventDispatchThread();
					refreshviewer = true;
				}
				// On checking, required errors are recomputed; with no element chosen yet, the
				// group or element dropdown is opened so the user picks one.
				if (enabledCheckBox.getSelection()) {
					ErrorList errorList = new ErrorList();
					groupArray.getModelGroupingRequiredErrors(errorList);
					if (element != null) {
						comboErrorDecoration.setDescriptionText(errorList
								.toString());
						comboErrorDecoration.show();
						// The element is selected, so the required or optional rules keep the
						// checkbox state the user just set.
						mainComboSelected(true);
						if (!enabledCheckBox.getSelection())
							groupArray.clearSelection();
						isEventDispatchThread();
						refreshviewer = true;
					} else {
						// Errors with no selection mean a required choice is missing, so the
						// marker is shown and the dropdown opened.
						if (errorList.size() > 0) {
							// if element is null it is a safe assumption we
							// haven't shown it before
							comboErrorDecoration.setDescriptionText(errorList
									.toString());
							comboErrorDecoration.show();
							if (subCombo != null)
								subCombo.setTableVisible(true);
							else if (enabledCheckBox.getSelection())
								mainCombo.setTableVisible(true);
						} else {
							comboErrorDecoration.hide();
							mainCombo.setTableVisible(true);
						}
					}

				} else {
					comboErrorDecoration.hide();
				}
				// Viewer refresh is held back during construction, when the tree may not yet
				// reflect the row.
				if (refreshviewer && !stillInitializing)
					viewer.refresh();
			}
		});

		enabledCheckBox.setLayoutData(new TableWrapData());

		link = toolkitWrapper.createHyperlink(parent, "Details:",
				SWT.NONE);
		link.setToolTipText("Click to view internal settings");
		td = new TableWrapData(TableWrapData.FILL);
		td.align = TableWrapData.LEFT;
		td.indent = 5;
		link.setLayoutData(td);
		link.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {

				try {
					// Jumps to the selected element in the tree outline, or prompts for a choice
					// when nothing usable is selected.
					if (mainCombo.getSelectionIndex() >= 0) {
						// if we found a selection
						ModelElement element = groupArray.getElementWithName(removeDefaultChar(mainCombo.getText()));
						if (element != null) {
							viewer.expandToLevel(element, 1);
							viewer.reveal(element);
							viewer.setSelection(new StructuredSelection(
									element), true);
						} else { // if the element is undefined
							// No element matches, as for a header row, so the row is enabled and
							// the list opened for a real pick.
							checkSelect(true);
							mainCombo.setTableVisible(true);
						}
					} else if (subCombo != null) {
						subCombo.setTableVisible(true);
					} else {
						mainCombo.setTableVisible(true);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		});

		// Group selector; its rows are subGroupMap keys and choosing one repopulates mainCombo.
		subCombo = new TableCombo(parent, SWT.FLAT | SWT.BORDER
				| SWT.READ_ONLY);
		toolkitWrapper.adapt(subCombo, true, true);
		subCombo.setVisibleItemCount(10);
		subCombo.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				subComboSelected(true);
			}
		});
		td = new TableWrapData(TableWrapData.FILL);
		td.indent = 5; // indent the field to line it up with the
		// rest of the fields
		subCombo.setLayoutData(td);
		toolkitWrapper.adapt(subCombo, true, true);
		String[] columnNames = { "Element", "Options" };
		subCombo.defineColumns(columnNames);
		subCombo.setDisplayColumnIndex(0);
		subCombo.setShowTableHeader(true);

		mainCombo = new TableCombo(parent, SWT.FLAT | SWT.BORDER
				| SWT.READ_ONLY);
		toolkitWrapper.adapt(mainCombo, true, true);
		mainCombo.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// direct=true lets a user pick update the push-up area, and initial=false lets the
				// error hover text pop up.
				mainComboSelected(false, true, false);
				revalidateLayout(parent, stillInitializing);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});
		td = new TableWrapData(TableWrapData.FILL_GRAB);
		td.indent = 5; // indent the field to line it up with the
		// rest of the fields
		mainCombo.setLayoutData(td);

		columnNames = new String[] { "Element", "Options" };
		mainCombo.defineColumns(columnNames);
		mainCombo.setDisplayColumnIndex(0);
		mainCombo.setShowTableHeader(true);
		mainCombo.setVisibleItemCount(10);
		// Anchored at mainCombo's top-left and kept visible without focus, so missing required
		// choices stay flagged.
		comboErrorDecoration = new ControlDecoration(mainCombo, SWT.LEFT | SWT.TOP);
		comboErrorDecoration.hide();
		FieldDecorationRegistry registry = FieldDecorationRegistry.getDefault();
		comboErrorDecoration.setImage(registry.getFieldDecoration(
				FieldDecorationRegistry.DEC_ERROR).getImage());
		comboErrorDecoration.setShowOnlyOnFocus(false);

		createValueText();
		valueText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				// Runs after each change of the text, typed or pasted, so the model gets the text as
				// it now is; a stored value loaded by setText is written back as shown.
				syncNameText();
			}

		});
		// The value field starts enabled only if the already-selected element is enabled; with no
		// selection its state is left unchanged.
		ModelElement selectedElement = groupArray.getSelected();
		if (selectedElement != null) {
			if (selectedElement.isInstance_enabled())
				valueText.setEnabled(true);
			else
				valueText.setEnabled(false);
		}
		valueText.setVisible(false);
		errorDecoration.hide(); // hide red error icon until we have an error

		td = new TableWrapData(TableWrapData.FILL_GRAB);
		td.indent = 5;
		td.colspan = 1;
		valueText.setLayoutData(td);

		// Add help button
		helpButton = new HelpButton(selectedElement, toolkitWrapper, parent);
		td = new TableWrapData(TableWrapData.RIGHT);
		helpButton.setLayoutData(td);
		
		try{
			IWorkbenchPart jagEditor;
	
			// Any null in this chain, such as no active editor, throws a NullPointerException that
			// the catch below absorbs, leaving pushupActive false.
			jagEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
					.getActivePage().getActiveEditor().getSite().getPart();
			// Push-up applies only when the parent has nested children, and then either under a
			// variables parent at level 1 or deeper, or when the active master-details page
			// enables it.
			if (groupArray.getParentReference().hasMoreThanOneLevelOfChildren()) {
				if (groupArray.getParentReference().getParentElement()
						.isParentVariables()
						&& level >= 1) {
					pushupActive = true;
				} else if (canPushUpNextLevel(level)
						&& groupArray.getParentReference()
								.hasMoreThanOneLevelOfChildren()
						&& jagEditor instanceof JaguarEditor) {
					IFormPage formPage = ((JaguarEditor) jagEditor)
							.getActivePageInstance();
					if (formPage != null && formPage instanceof JaguarFormPage) {
						JaguarFormPage jagFormPage = (JaguarFormPage) formPage;
						if (jagFormPage.getMasterDetailsPage()
								.isDisplayPushUp()) {
							pushupActive = true;
						}
					}
				}
			}
		}
		catch(NullPointerException ex){
			// no active editor or parent reference available
		}
		// Exactly one of the two runs: push-up rows get a stack composite, other rows get nested
		// error markers on the Details link.
		if (pushupActive)
			initStackComposite(groupArray.getParentReference()
					.getParentElement(), level);
		if (!pushupActive)
			addNestedErrorDecoration(link);
	}

	/**
	 * Adds the element to the map of sub groups, keyed by its group name.
	 * 
	 * @param subGroupElement
	 */
	public void addSubGroup(ModelElement subGroupElement) {
		// Example: an element with null group name that is default goes under key "undefined *".
		String groupName = subGroupElement.getGroupName();
		if (groupName == null || groupName.length() == 0)
			groupName = UNDEFINED;
		if (subGroupElement.isDefaultInGroup())
			groupName += " *";
		if (!subGroupMap.containsKey(groupName)) {
			subGroupMap.put(groupName, new ArrayList<ModelElement>());
		}
		subGroupMap.get(groupName).add(subGroupElement);
	}

	public void finalizeCombo(ModelElement selectModelElement) {
		// With zero or one group a group selector adds nothing, so it is removed and mainCombo
		// spans both columns and lists every element directly.
		if (subGroupMap.size() <= 1) {
			// don't allow a grouping with only one subitem
			subCombo.dispose();
			subCombo = null;
			TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB);
			td.colspan = 2;
			td.indent = 5; // indent the field to line it up with
			// the rest of the fields
			mainCombo.setLayoutData(td);
			mainCombo.getTable().removeAll();
			int select = -1;
			// Iteration follows HashMap order, so row order is not the order of addSubGroup calls.
			for (ArrayList<ModelElement> elements : subGroupMap.values()) {
				// If no element in the list is a default, header rows get " *" so the header
				// itself acts as the default entry.
				boolean hasDefault = false;
				for (ModelElement element : elements) {
					if (element.isDefaultInDescription()) {
						hasDefault = true;
						break;
					}
				}
				for (ModelElement element : elements) {
					if (element.getHeaderInDescription() != null) {
						TableItem ti = null;
						if (!hasDefault) {
							ti = new TableItem(mainCombo.getTable(), SWT.NULL,
									0);
							ti.setText((element.getHeaderInDescription()
									.toLowerCase() + " *"));
							ti.setImage(new MergeImage(
									JaguarPlugin.IMAGEREG.imageInformation
											.getImage(), null).createImage());
							ti.addDisposeListener(e -> ((TableItem) e.widget).getImage().dispose());
						} else {
							ti = new TableItem(mainCombo.getTable(), SWT.NULL,
									0);
							ti.setText((element.getHeaderInDescription()
									.toLowerCase()));
							ti.setImage(new MergeImage(
									JaguarPlugin.IMAGEREG.imageInformation
											.getImage(), null).createImage());
							ti.addDisposeListener(e -> ((TableItem) e.widget).getImage().dispose());
						}
						// select the header if nothing is selected yet
						if (groupArray.getSelected() == null) {
							// A header is inserted at index 0, so row 0 is preselected when the
							// grouping has no selection.
							select = 0;
						}
					}
					boolean isDefault = element.isDefaultInDescription();
					TableItem ti = new TableItem(mainCombo.getTable(), SWT.NULL);
					ti.setText(new String[] {
							element.getSmartDisplayName()
									+ (isDefault ? " *" : ""),
							String.valueOf(element.getTotalChildren()) });
					if (element.getImage() != null) {
						ti.setImage(element.getImage());
					}
					// turn on the select if the group is required and the
					// element is default
					// turn on the select if default and matches the
					// groupArray.getselected()
					if (isDefault
							&& ((groupArray.isRequired() && groupArray
									.getSelected() == null) || (groupArray
									.getSelected() != null && groupArray
									.getSelected().equals(element)))) {
						// The element was just appended, so its index is itemCount - 1; a later
						// match overrides an earlier one.
						select = mainCombo.getItemCount() - 1;
					}
				}
			}
			// select stays -1 when neither a header nor a qualifying default exists, leaving
			// mainCombo unselected.
			if (select > -1)
				mainCombo.select(select);
			// initial=true stops the error hover text from popping up during setup.
			mainComboSelected(false, true, true);

			if (selectModelElement != null) {
				select(selectModelElement);
			}
			stillInitializing = false;
			return;
		}

		// The second column shows how many elements each group holds.
		for (String keys : subGroupMap.keySet()) {
			TableItem ti = new TableItem(subCombo.getTable(), SWT.NULL);
			ti.setText(new String[] { keys,
					String.valueOf(subGroupMap.get(keys).size()) });
		}
		// turn on the select if the group is required and the element is
		// default
		// turn on the select if default and matches the
		// groupArray.getselected()
		if (groupArray.getSelected() == null) {
			// With no existing selection, the first element with a group header wins: the header
			// is put first and selected, and setup ends there.
			for (ArrayList<ModelElement> elements : subGroupMap.values()) {
				for (ModelElement element : elements) {
					if (element.getHeaderInGroup() != null) {
						TableItem ti = new TableItem(subCombo.getTable(),
								SWT.NULL, 0);
						ti.setText(element.getHeaderInGroup());
						ti.setImage(new MergeImage(
								JaguarPlugin.IMAGEREG.imageInformation
										.getImage(), null).createImage());
						ti.addDisposeListener(e -> ((TableItem) e.widget).getImage().dispose());
						subCombo.select(0); // select the information header
						// right away
						mainComboSelected(false, true, true);
						if (selectModelElement != null) {
							select(selectModelElement);
						}
						stillInitializing = false;
						return;
					} else {
						// Otherwise the default element's group, whose key carries " *", is
						// preselected in subCombo.
						if (element.isDefaultInGroup()) {
							subCombo.select(subCombo.indexOf((element.getGroupName() == null ? UNDEFINED
									: element.getGroupName()) + " *"));
						}
					}
				}
			}
		}
		// A requested element overrides the default choices, and stillInitializing is cleared only
		// after this so its selection does not refresh the tree.
		if (selectModelElement != null) {
			select(selectModelElement);
		}
		stillInitializing = false;
	}

	/**
	 * Selects a mainCombo row by index and loads the grouping's current element value into the
	 * value field, null shown as empty.
	 */
	public void mainCategorySelect(int index) {
		try {
			mainCombo.select(index);
			// setText fires the modify listener, and syncNameText then writes the shown text back
			// to the model.
			if (groupArray.getSelected() != null) {
				valueText
						.setText(groupArray.getSelected().getInstance_value() == null ? ""
								: groupArray.getSelected().getInstance_value());
				syncNameText();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void select(ModelElement element) {
		if (subCombo != null) {
			// The key is rebuilt as addSubGroup builds it, so a default element in group "A" is
			// looked up as "A *".
			int subGroupFound = subCombo.indexOf((element.getGroupName() == null ? UNDEFINED
					: element.getGroupName()) + (element.isDefaultInGroup() ? " *" : ""));
			if (element != null && subGroupFound != -1) {
				subCombo.select(subGroupFound);
				subComboSelected(false);
			}
		}
		// Looked up by plain display name; a -1 result leaves the current selection untouched.
		int mainGroupFound = mainCombo
				.indexOf(getSmartComboSubGroupOrName(element));
		if (element != null && mainGroupFound != -1) {
			mainCategorySelect(mainGroupFound);
			mainComboSelected(false, true, false);
		}
	}

	/**
	 * Copies the field text into the selected element, but only for enabled elements of int, real
	 * or string kind.
	 */
	private void syncNameText() {
		ModelElement element = groupArray.getSelected();
		if (element != null && element.isInstance_enabled()) {
			if (element.isKindIntOrRealString()) {
				// get what was typed, not the old name
				element.setInstance_value(valueText.getText());
			}
		}
	}

	/**
	 * Updates the sub menu which will cause an update to the mainCombo.
	 */
	private void subComboSelected(boolean userInitiated) {
		// Uses the subCombo text as the map key; a header row has no key, so mainCombo stays empty
		// for it.
		if (subCombo != null) {
			mainCombo.getTable().removeAll();
			if (subGroupMap.get(subCombo.getText()) != null) {
				for (ModelElement element : subGroupMap.get(subCombo.getText())) {
					TableItem ti = new TableItem(mainCombo.getTable(), SWT.NULL);
					ti.setText(getSmartComboSubGroupOrName(element));
					if (element.getImage() != null)
						ti.setImage(element.getImage());
				}
				// Row 0 is the fallback; the loop below stops at the first element that has a
				// header or is a default.
				mainCombo.select(0);
				// select the information header if there is one, otherwise
				// the default element
				for (ModelElement element : subGroupMap.get(subCombo.getText())) {
					if (element.getHeaderInDescription() != null) {
						TableItem ti = new TableItem(mainCombo.getTable(),
								SWT.NULL, 0);
						ti.setText(element.getHeaderInDescription());
						ti.setImage(new MergeImage(
								JaguarPlugin.IMAGEREG.imageInformation
										.getImage(), null).createImage());
						ti.addDisposeListener(e -> ((TableItem) e.widget).getImage().dispose());
						mainCombo.select(0);
						break;
					} else {
						if (element.isDefaultInDescription()) {
							mainCombo.select(mainCombo
									.indexOf(getSmartComboSubGroupOrName(element)));
							break;
						}
					}
				}
			}
			// Programmatic calls from select skip this, so they neither open the dropdown nor
			// rerun the selection logic twice.
			if (userInitiated) {
				mainCombo.setTableVisible(true);
				mainComboSelected(false, false, false);
			}

		}
	}

	/**
	 * This method is used to check-off the checkbox for this element. When a
	 * main category is selected this method will be indirectly run.
	 */
	private void mainComboSelected(boolean ignoreCheck) {
		// Both flags false: the push-up area is left as is and the hover text may show.
		mainComboSelected(ignoreCheck, false, false);
	}

	private void mainComboSelected(boolean ignoreCheck, boolean direct,
			boolean initial) {
		// Row text may end in " *", which is removed before the grouping lookup.
		String text = removeDefaultChar(mainCombo.getText());
		ModelElement oldElement = groupArray.getSelected(); // used to know if
		// children should be
		// refreshed
		if (text.length() == 0 && oldElement != null) {
			// Fallen back to trying to retrieve the real text from element
			mainCombo.select(mainCombo.indexOf(getSmartComboSubGroupOrName(oldElement)));
			text = removeDefaultChar(mainCombo.getText());
		}
		// The tree is refreshed only when the chosen element is not already among the viewer's
		// children.
		boolean needARefresh = true;
		for (Object o : ((JaguarContentProvider) viewer.getContentProvider())
				.getAllChildren()) {
			if (o instanceof ModelElement) {
				ModelElement e = (ModelElement) o;
				if (e.equals(groupArray.getElementWithName(removeDefaultChar(mainCombo.getText())))) {
					needARefresh = false;
					break;
				}
			}
		}

		// Returns false when the text names no element, such as a header row; newElement can then
		// still be a previous or null selection.
		boolean valid = groupArray.setSelected(text);

		ModelElement newElement = groupArray.getSelected(); // used to know if
		// children should
		// be refreshed

		if (text.length() > 1 && valid) {
			// The length check skips empty and one-character text.
			if (newElement.getInstance_value() != null) {
				valueText.setText(newElement.getInstance_value());
			} else {
				valueText.setText("");
			}
		}

		// Tooltips and help come from the new element only when the lookup succeeded; otherwise
		// they are cleared.
		if (valid && newElement != null) {
			helpButton.setElement(newElement);
			helpButton.setVisible(newElement.getDescription() != null);
			mainCombo.setToolTipText(newElement.getAdvanedToolTip(false));
			valueText.setToolTipText(newElement.getAdvanedToolTip(false));
			setElement(newElement);
			if (elementAction == null)
				updateErrorDecoration(true, true);
		} else {
			helpButton.setElement(null);
			mainCombo.setToolTipText(null);
			valueText.setToolTipText(null);
		}

		// if children are not set, clear the link
		if (newElement != null && newElement.getTotalChildren() != 0
				&& elementAction == null) {
			// The link appears only if the chosen element has children and some element of the
			// grouping has children.
			boolean haveChildren = false;
			for (ModelElement e : groupArray)
				if (e.getTotalChildren() > 0) {
					haveChildren = true;
					break;
				}
			link.setVisible(haveChildren);
		} else {
			link.setVisible(false);
		}
		// Nothing selected: if every element is required the checkbox is forced on and disabled;
		// one optional element leaves it enabled and unchecked.
		if (newElement == null) {
			boolean allRequired = true;
			for (ModelElement e : groupArray) {
				if (e.isOptional()) {
					allRequired = false;
					break;
				}
			}
			// if there is an optional field then we don't force the user to
			// pick - otherwise we
			// auto-enable the value
			enabledCheckBox.setEnabled(!allRequired);
			// An empty grouping counts as all required, so the checkbox is checked.
			checkSelect(allRequired);
			errorDecoration.hide();
			valueText.setVisible(false);
		} else { // if the main category has changed
			// Only int, real and string kinds take a typed value.
			if (elementAction == null) {
				valueText.setVisible(newElement.isKindIntOrRealString());
			} else {
				valueText.setVisible(false);
			}
			if (newElement.isOptional()) {
				enabledCheckBox.setEnabled(true);
				enabledCheckBox
						.setToolTipText("This is an optional field - select to enable/disable '"
								+ newElement.getSmartDisplayName() + "'");
				// unless invalid (meaning another sub combo value is selected)
				// don't mark as checked
				if (!valid && !groupArray.isRequired()) {
					// An optional element stays unchecked only when the pick was invalid and the
					// grouping is optional; otherwise picking enables it.
					checkSelect(false);
				} else {
					checkSelect(true);
				}
			} else {
				// Required elements cannot be switched off, so the checkbox is checked and locked.
				enabledCheckBox.setEnabled(false);
				checkSelect(true);
				enabledCheckBox
						.setToolTipText("This is a required field and can not be disabled");
			}
		}

		// Skipped during construction and when the element is already visible in the tree.
		if (needARefresh && !stillInitializing) {
			// refresh the children in the tree outline
			isEventDispatchThread();
			viewer.refresh();
			if (groupArray.getSelected() != null) {
				// Expands every level under the parent element that owns the selected element's
				// grouping, so the new children are visible.
				viewer.expandToLevel(groupArray.getSelected()
						.getParentGroupingReference()
						.getParentReference().getParentElement(), -1);
			}
		}

		if (groupArray.getSelected() != null) {
			updateNestedErrorDetection(groupArray.getSelected());
		}

		// inform the user if the selection is no good
		ErrorList list = new ErrorList();
		// Errors are recomputed after the selection change; hover text pops up only for
		// non-initial calls.
		groupArray.getModelGroupingRequiredErrors(list);

		if (list.size() > 0) {
			comboErrorDecoration.setDescriptionText(list.toString());
			comboErrorDecoration.show();
			if (!initial) {
				comboErrorDecoration.showHoverText(list.toString());
			}

		} else {
			comboErrorDecoration.hide();
		}

		// Listeners are notified after all widget state is updated, so they see the final
		// selection.
		if (elementAction != null) {
			elementAction.actionPerformed(null);
		}

		// Only direct picks rebuild the push-up area; subCombo-driven calls pass direct=false.
		if (direct && pushupActive) {
			if (newElement != null && canPushUpNextLevel(level)
					&& newElement.getPointer() != null
					&& getExpandComposite() != null
					&& newElement.getPointer().getAllChildren().size() > 0) {
				// Old children are cleared before rendering the new element's pointer children one
				// level deeper.
				refreshExpandComposite(); // flush out all children
				contentRender(newElement, getExpandComposite(), level + 1,
						elementAction, false);
				setExpandVisible(true, false);
			} else if (getExpandComposite() != null) {
				setExpandVisible(false, false);
			}
		}

	}

	/**
	 * Returns "" for null, so indexOf then matches only an empty-named row.
	 */
	private String getSmartComboSubGroupOrName(ModelElement element) {
		if (element != null)
			return element.getSmartDisplayName();
		return "";
	}

	/**
	 * Sets the checkbox and mirrors it into the selected element's enabled flag; unchecking also
	 * clears the grouping's selection.
	 */
	private void checkSelect(boolean enable) {
		enabledCheckBox.setSelection(enable);
		// Read before clearSelection, so the element whose flag must change is still known.
		ModelElement element = groupArray.getSelected();
		if (!enabledCheckBox.getSelection())
			groupArray.clearSelection();
		if (element != null
				&& element.isInstance_enabled() != enabledCheckBox
						.getSelection()) {
			element.setInstance_enabled(enabledCheckBox.getSelection());
			isEventDispatchThread();
			if (!stillInitializing) {
				viewer.refresh();
			}
		}
	}

	/**
	 * Strips the trailing default marker (*).
	 * 
	 * @param input
	 * @return trimmed string (without the *)
	 */
	private String removeDefaultChar(String input) {
		// Example: "Fast *" becomes "Fast", while a lone "*" is returned unchanged because of the
		// length check.
		if (input.endsWith("*") && input.length() > 1)
			return input.substring(0, input.length() - 1).trim();
		else
			return input;
	}
}
