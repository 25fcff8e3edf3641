/*
 * An SWT text field bound to a model element: it shows a gray placeholder (the element's tooltip)
 * while the element is disabled or empty, enables the element when the user types or focuses,
 * writes edits back to it, and marks invalid input with an error icon. After an edit, a background
 * thread waits until typing pauses, revalidates, and posts the error display back to the display
 * thread through asyncExec. checkCalled and updateCheckBox keep the checkbox, browse button,
 * expanded children and nested-error icon in step with the element's enabled flag. setElement must
 * run before createValueText for the field to be bound, and createValueText creates the
 * errorDecoration that the other methods use.
 */
package gov.zenvirio.dart.jaguar.core.form;

import gov.zenvirio.dart.jaguar.core.ErrorList;
import gov.zenvirio.dart.jaguar.core.model.ModelElement;

import java.awt.event.ActionListener;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

public class FormTextBaseClass extends FormRenderBaseClass {

	protected Text valueText;

	protected ControlDecoration errorDecoration;

	protected ControlDecoration nestedErrorDecoration;

	/**
	 * Attaches a hidden error icon to the top-left of the given label, which
	 * updateNestedErrorDetection later shows or hides.
	 */
	public void addNestedErrorDecoration(Control label) {
		isEventDispatchThread();
		nestedErrorDecoration = new ControlDecoration(label, SWT.TOP
				| SWT.LEFT);
		nestedErrorDecoration.hide();
		final FieldDecoration errorImageDecoration = registry
				.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
		nestedErrorDecoration.setImage(errorImageDecoration.getImage());
	}

	/**
	 * Returns early until addNestedErrorDecoration has run; otherwise shows the icon with the
	 * joined nested errors when there are any and hides it when there are none.
	 */
	public void updateNestedErrorDetection(ModelElement elementToCheckForError) {
		isEventDispatchThread();
		if (nestedErrorDecoration == null) {
			return;
		}

		ErrorList list = elementToCheckForError.getNestedErrorsOnly();

		if (list.size() > 0) {
			nestedErrorDecoration.setDescriptionText(list.toString());
			nestedErrorDecoration.show();
		} else {
			nestedErrorDecoration.hide();
		}
	}

	/**
	 * Nulling the field makes later updateNestedErrorDetection calls return early instead of using
	 * a disposed decoration.
	 */
	public void removeNestedErrorDetection() {
		isEventDispatchThread();
		if (nestedErrorDecoration != null) {
			nestedErrorDecoration.dispose();
			nestedErrorDecoration = null;
		}
	}

	// Set on the display thread and read and cleared by the validation worker, so both flags are
	// volatile.
	protected volatile boolean threadCheck = false;
	/**
	 * The validation worker; a new one is created only when none is alive.
	 */
	protected Thread thread = null;
	/**
	 * Set when finializeTextValue puts the placeholder back and cleared by any edit; while it is
	 * set, a worker result shows the icon but no hover text.
	 */
	protected boolean ghostText = false;

	protected Button enabledCheckBox;
	protected Button browseButton;

	ModelElement element;

	protected ActionListener elementAction;

	/**
	 * Depth of this field in the rendered tree; checkCalled renders children at level + 1 and
	 * skips expansion for parent-variables elements at level 0.
	 */
	protected int level;

	public static final FieldDecorationRegistry registry = FieldDecorationRegistry
		.getDefault();

	public FormTextBaseClass(Composite parent) {
		super(parent);
	}

	public void setElement(ModelElement ele){
		element = ele;
	}
	protected void updateErrorDecoration(boolean focus) {
		updateErrorDecoration(focus, false);
	}

	 /**
	  * Makes a running worker and its pending asyncExec give up; it is reset before a new worker
	  * may start.
	  */
	 private volatile boolean stopCurrentThread = false;
	/**
	 * Checks errors synchronously first, using the empty string instead of the widget text when
	 * the field is unfocused, enabled and valueless, or shows the placeholder. With errors,
	 * showing them is left to the worker; without errors, the icon is hidden at once.
	 */
	protected void updateErrorDecoration(final boolean focus,
			final boolean overrideErrorDecorator) {
		if (element != null && !valueText.isDisposed()) {
			String tempText = null;
			if (!focus && element.isInstance_enabled()
					&& element.getInstance_value() == null) {
				tempText = "";
			} else if (valueText.getText().equals(element.getTooltip())) {
				tempText = "";
			} else {
				tempText = valueText.getText();
			}
			
			final ErrorList list = element.getModelElementErrorsOnly(tempText);
			if (!list.isEmpty()) {
				// Marks a new edit so a running worker keeps waiting rather than reporting an
				// older state.
				threadCheck = true;
				// With override, a live worker is told to stop, and the calling thread polls every
				// 100 ms until it ends so that a new worker can start below.
				if (thread != null && thread.isAlive() && overrideErrorDecorator){
					stopCurrentThread = true;
					while(thread.isAlive()){
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				stopCurrentThread = false;
				
				
				// Without override, a live worker is reused: threadCheck was just set, so it keeps
				// sleeping and later validates the latest value.
				if (thread == null || !thread.isAlive()) {
					thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// Wait until no further edits arrive within the sleep interval
								while (threadCheck && !stopCurrentThread) {
									threadCheck = false;
									Thread.sleep(500);
								}

								// Gives up if an edit arrived during the last sleep, or if the
								// element was cleared or disabled meanwhile.
								if (threadCheck || element == null || !element.isInstance_enabled()) {
									return;
								}

								// Validates the element's stored value rather than the widget
								// text, because SWT widgets may only be read on the display
								// thread.
								final ErrorList list = element
										.getModelElementErrorsOnly(element
												.getInstance_value());
								if (!list.isEmpty()) {
									final String errorText = list.toString();
									
									
									Display.getDefault().asyncExec(
											new Runnable() {
												@Override
												public void run() {
													// This runnable may run after a newer edit or
													// validation has begun, which sets threadCheck
													// again; its result is then dropped.
													if(stopCurrentThread || threadCheck)return;
													errorDecoration
															.setDescriptionText(errorText);
													errorDecoration.show();

													// Hover text and a viewer refresh are only shown
													// when the edit came from the focused field and no
													// placeholder is showing.
													if (focus && !ghostText) {
														errorDecoration
																.showHoverText(errorText);
														if (viewer != null
																&& !stillInitializing) {
															viewer.refresh();
														}
													}
												}
											});
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					});
					thread.setName("FormLeafText");
					thread.start();
				}
			} else {
				// Setting threadCheck makes a pending worker result drop itself, so a stale error
				// cannot reappear after this clean check.
				threadCheck = true;
				isEventDispatchThread();
				errorDecoration.hide();

				if (viewer != null && !stillInitializing) {
					viewer.refresh(true);
				}
			}
		}
	}

	/**
	 * Builds the widget from the element's value, using a multi-line text when the element name
	 * contains "matrix". It then adds the listeners and the placeholder, creates the error
	 * decoration and runs a first unfocused validation.
	 */
	protected void createValueText() {
		isEventDispatchThread();
		if (element == null) {
			valueText = toolkitWrapper.createText(parent, "");
		} else {
			if(element.getName().contains("matrix")){
				valueText = toolkitWrapper.createMultiLineText(parent, element.getInstance_value(false));
			}else{
				valueText = toolkitWrapper.createText(parent, element
						.getInstance_value(false));
			}

			isEventDispatchThread();
			valueText.setToolTipText(element.getAdvanedToolTip(false));
		}

		if (errorDecoration != null) {
			errorDecoration.hide();
		}

		valueText.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent e) {

			}

			@Override
			public void keyPressed(KeyEvent e) {
				isEventDispatchThread();

				if (element == null) {
					return;
				}
				// Enter commits the value, except in matrix fields, where Enter is left to the
				// text.
				if (e.character == SWT.CR && !element.getName().contains("matrix")) {
					finializeTextValue();
				}

				// Typing a letter, digit or backspace into a disabled field enables the element;
				// if the placeholder was showing, it is replaced by the typed character.
				if (Character.isLetterOrDigit(e.character)
						|| e.character == SWT.BS) {
					if (!element.isInstance_enabled()) {
						isEventDispatchThread();
						if (valueText.getText().equals(element.getTooltip())) {
							valueText.setText("" + e.character);
						}
						valueText.setForeground(valueText.getDisplay()
								.getSystemColor(SWT.COLOR_BLACK));

						element.setInstance_enabled(true);
						updateCheckBox();
					}
				} else if (e.character == SWT.BS) {
					updateCheckBox();
				}
			}
		});

		// A one-element array lets the anonymous listeners share the time of the last focus gain;
		// -1 means no focus gain is pending.
		final int[] focusIn = { -1 };

		valueText.addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(MouseEvent e) {
			}

			@Override
			public void mouseDown(MouseEvent e) {
				// A mouse-down with the same event time as the focus gain is the click that gave
				// focus, so selecting all again keeps the text selected instead of letting the
				// click place a caret.
				if (focusIn[0] == e.time) {
					valueText.selectAll();
				}
				focusIn[0] = -1;
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
		});

		valueText.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent e) {
				finializeTextValue();
			}

			@Override
			public void focusGained(FocusEvent e) {
				isEventDispatchThread();

				if (element == null) {
					return;
				}

				if (valueText.getText().equals(element.getTooltip())) {
					valueText.setText(element.getDefaultValue());
				}

				// Focusing a disabled field ticks the checkbox and enables the element through
				// checkCalled, then expands the tree to show it; enabledCheckBox must not be null
				// here.
				if (!element.isInstance_enabled()) {
					enabledCheckBox.setSelection(true);
					checkCalled();
					isEventDispatchThread();
					if (!stillInitializing) {
						viewer.refresh();
						viewer.expandToLevel(element.getTopParentSection(), 1);
						viewer
								.setExpandedState(
										element
												.getParentGroupingReference()
												.getParentReference()
												.getParentElement(), true);
					}
				}
				valueText.setForeground(valueText.getDisplay()
						.getSystemColor(SWT.COLOR_BLACK));
				focusIn[0] = e.time;
				valueText.selectAll();
			}
		});

		// A disabled element, or one whose value is null or empty, shows its tooltip in gray as a
		// placeholder.
		if (element != null) {
			if (!element.isInstance_enabled()
					|| (element.getInstance_value() != null && element
							.getInstance_value().equals(""))
					|| element.getInstance_value() == null) {
				valueText.setText(element.getTooltip());
				valueText.setForeground(valueText.getDisplay()
						.getSystemColor(SWT.COLOR_GRAY));
			}
		}

		final FieldDecoration errorImageDecoration = registry
				.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
		errorDecoration = new ControlDecoration(valueText, SWT.TOP | SWT.LEFT);
		errorDecoration.hide();

		errorDecoration.setImage(errorImageDecoration.getImage());
		errorDecoration.setDescriptionText("test");

		// Runs only after the decoration exists, because updateErrorDecoration uses it.
		updateErrorDecoration(false);

		// Added last, so the setText calls above do not write the placeholder into the element.
		valueText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				if (!valueText.isEnabled() || element == null) {
					return;
				}

				ghostText = false;
				// Text is stored only while the element is enabled and the placeholder is not
				// showing; hidden widgets are not validated.
				if (element.isInstance_enabled()
						&& !valueText.getText()
								.equals(element.getTooltip())) {
					element.setInstance_value(valueText.getText());
				}

				if (element.isInstance_enabled() && valueText.isVisible()) {
					updateErrorDecoration(true);
				}
			}
		});
	}

	/**
	 * Does nothing when the checkbox already matches the element's enabled flag; otherwise it
	 * copies the flag, runs checkCalled and redoes the parent layout.
	 */
	protected void updateCheckBox() {
		isEventDispatchThread();
		if (enabledCheckBox != null && element != null
				&& enabledCheckBox.getSelection() != element.isInstance_enabled()) {
			enabledCheckBox.setSelection(element.isInstance_enabled());
			checkCalled();
			setExpandVisible(true, !element.isInstance_enabled());
			if (expandParent != null) {
				revalidateLayout(expandParent, stillInitializing);
			}
		}

	}

	/**
	 * Applies the checkbox state: the browse button follows it, and a changed state updates the
	 * element, the viewer and the child expansion. It then sets the placeholder or the default
	 * text, updates nested errors and notifies elementAction with a null event.
	 */
	protected void checkCalled() {
		isEventDispatchThread();
		boolean selected = enabledCheckBox.getSelection();
		if (browseButton != null) {
			browseButton.setEnabled(selected);
		}

		if (selected != element.isInstance_enabled()) {
			element.setInstance_enabled(selected);

			if (viewer != null && !stillInitializing) {
				isEventDispatchThread();
				viewer.refresh();
				viewer
						.expandToLevel(element.getTopParentSection(),
								1);
			}

			if (selected && viewer != null) {
				viewer.setExpandedState(
						element.getParentGroupingReference()
								.getParentReference().getParentElement(), true);
			}
			if (getExpandComposite() != null && canPushUpNextLevel(level)
					&& !(element.isParentVariables() && level == 0)) {
				if (selected) {
					// Children are rendered only on the first selection; later toggles only show
					// or hide them.
					if (getExpandComposite().getChildren().length == 0) {
						contentRender(element, getExpandComposite(), level + 1,
								elementAction, false);
					}
					setExpandVisible(true, false);
				} else {
					setExpandVisible(false, true);
				}
			}
		}

		if (valueText != null) {
			if (!selected) {
				isEventDispatchThread();
				valueText.setText(element.getTooltip());
				valueText.setForeground(valueText.getDisplay().getSystemColor(
						SWT.COLOR_GRAY));
				errorDecoration.hide();

				enabledCheckBox.setFocus();
			} else {

				if ((element.getInstance_value() == null || element
						.getInstance_value().trim().equals(""))
						|| valueText.getText().equals(element.getTooltip())) {
					valueText.setText(element.getDefaultValue());
				}
				valueText.selectAll();
				valueText.setForeground(valueText.getDisplay().getSystemColor(
						SWT.COLOR_BLACK));

				valueText.setFocus();
			}
		}
		updateNestedErrorDetection(element);
		if (elementAction != null) {
			elementAction.actionPerformed(null);
		}
	}

	/**
	 * Normalizes the text on commit. For arrays, commas become spaces; string kinds not showing
	 * the placeholder get quoted. A blank commit may restore the placeholder and disable the
	 * element.
	 */
	private void finializeTextValue(){
		isEventDispatchThread();

		if (element == null) {
			return;
		}
		
		String valueTextVal = valueText.getText();
		if(element.isKindArray()){
			valueTextVal = valueTextVal.replace(",", " ");
		}
		if (element.isKindString()
				&& !valueTextVal.equals(element.getTooltip())) {
			// Quotes each bare token and keeps quoted ones. Example: "a,b" becomes "a b", then
			// "'a' 'b'"; at 'a' a quote opens with autoAdded set, the space closes it, and the
			// trailing quote after 'b' is added after the loop.
			if(element.isKindArray() || valueTextVal.length() <= 0){
				// Wrap each unquoted token in single quotes
				boolean inQuote = false, autoAdded = false;
				String outputVal = "";
				for(int i = 0; i < valueTextVal.length(); i++){
					char c = valueTextVal.charAt(i);
					if(c == '\''){
						if(autoAdded){
							outputVal += "' ";
							autoAdded = false;
						}
						inQuote = !inQuote;
					}else if(c != ' ' && !inQuote){
						outputVal += '\'';
						autoAdded = true;
						inQuote = true;
					}else if(c == ' ' && inQuote && autoAdded){
						outputVal += "'";
						autoAdded = inQuote = false;
					}
					outputVal += c;
				}
				if(autoAdded || inQuote){
					outputVal += '\'';
				}
				valueTextVal = outputVal;
			}else{
				// Non-array strings lose every quote and are wrapped as a whole, so it's becomes
				// 'its'.
				valueTextVal = "'" + valueTextVal.replace("'", "") + "'";
			}
		}

		errorDecoration.hideHover();
		if (viewer != null && !stillInitializing) {
			isEventDispatchThread();
			viewer.refresh(true);
		}

		// The placeholder comes back when the element is in the GUI, the text is blank, the
		// default is non-empty and sizeNoAlias() is 1.
		if (element.isInGUI() && (valueTextVal == null
				|| (valueTextVal.trim().equals("")
						&& !element.getDefaultValue().equals(""))&& element.getParentGroupingReference().sizeNoAlias() == 1 )) {
			valueText.setText(element.getTooltip());
			valueText.setForeground(valueText.getDisplay().getSystemColor(
					SWT.COLOR_GRAY));
			// Keeps a pending worker result from showing hover text over the placeholder.
			ghostText = true;
			element.setInstance_enabled(false);
			updateCheckBox();
		} else {
			isEventDispatchThread();
			valueText.setText(valueTextVal);
			valueText.redraw();
			
			parent.layout();
		}
	}
}
