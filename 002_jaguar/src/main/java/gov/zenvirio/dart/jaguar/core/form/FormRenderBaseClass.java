/*
 * Turns a model element's container of groupings into SWT form widgets laid out in a
 * MAXCOLS-column table-wrap grid, and manages a collapsible "Details" section around them. Callers
 * set the viewer, toolkit wrapper, managed form, instance and maximum level through the chained
 * setters before calling contentRender, which reads those fields while it builds each widget.
 * contentRender sends groups with several primary elements to a FormChoice2, gathers array
 * variables for one FormTable, and otherwise adds pointer, leaf text and comment widgets.
 * initStackComposite creates the Details section, refreshExpandComposite swaps its client and
 * setExpandVisible switches its state. revalidateLayout then resizes the enclosing expand bars and
 * scrolled areas.
 */
package gov.zenvirio.dart.jaguar.core.form;

import gov.zenvirio.dart.jaguar.core.ToolkitWrapper;
import gov.zenvirio.dart.jaguar.core.model.ModelContainer;
import gov.zenvirio.dart.jaguar.core.model.ModelElement;
import gov.zenvirio.dart.jaguar.core.model.ModelGrouping;
import gov.zenvirio.dart.jaguar.core.model.ModelMain;
import gov.zenvirio.dart.jaguar.editors.InputDeckInstance;
import gov.zenvirio.dart.jaguar.editors.JaguarEditor;
import gov.zenvirio.dart.jaguar.editors.JaguarFormPage;
import gov.zenvirio.dart.jaguar.editors.MasterDetailsPageBlock;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.ScrolledPageBook;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * This class contains methods that all classes that render form fields use.
 */
public class FormRenderBaseClass {
	/**
	 * Column count of every grid built here; label, separator and Details spans are measured
	 * against it.
	 */
	public final static int MAXCOLS = 7;

	protected TreeViewer viewer;
	protected ToolkitWrapper toolkitWrapper;
	protected IManagedForm mform;
	/**
	 * Starts true but the constructor sets it to false, so revalidateLayout does lay out controls
	 * that are built through the constructor.
	 */
	protected boolean stillInitializing = true;

	final Color colorGreen = Display.getDefault().getSystemColor(SWT.COLOR_GREEN);
	final Color colorCyan = Display.getDefault().getSystemColor(SWT.COLOR_CYAN);
	final Color colorRed = Display.getDefault().getSystemColor(SWT.COLOR_RED);

	/**
	 * The "Details" section; null until initStackComposite runs, and setExpandVisible does nothing
	 * while it is null.
	 */
	ExpandableComposite expandParent = null;
	/**
	 * Current client of expandParent, replaced on each refreshExpandComposite call and returned by
	 * getExpandComposite.
	 */
	Composite expandComponent;
	Composite parent;
	/**
	 * Integer.MAX_VALUE leaves nesting depth unlimited until setMaxLevel is called.
	 */
	int maxLevel = Integer.MAX_VALUE;

	protected InputDeckInstance instance;
	protected MasterDetailsPageBlock detailsPageProvider;

	/**
	 * True when one more nesting level fits, e.g. maxLevel 3 gives true for currentLevel 2 (3 <=
	 * 3) and false for 3.
	 */
	protected boolean canPushUpNextLevel(int currentLevel) {
		if (currentLevel + 1 <= getMaxLevel()) {
			return true;
		}
		return false;
	}

	public FormRenderBaseClass(Composite _parent) {
		this.parent = _parent;
		this.stillInitializing = false;
	}

	/**
	 * Renders a top-level element: level 0, no action listener, and array-length elements are not
	 * skipped.
	 */
	public void contentRender(ModelElement renderElement, Composite body) {
		contentRender(renderElement, body, 0, null, false);
	}

	public void contentRender(ModelElement renderElement, Composite body, int level, ActionListener elementAction, boolean renderOutsideTable) {
		if (renderElement == null) {
			JaguarEditor.debug("nothing here");
			return;
		}
		// The result is ignored here; the call only logs to stderr when not on the UI thread.
		isEventDispatchThread();
		body.setVisible(true);
		ModelContainer container = renderElement.getPointer();
		try {
			// Renders only when the element has a container and there is no viewer or the tree has
			// a selection; otherwise it falls through to the "no sub elements" label below.
			if (container != null && (viewer == null || (viewer.getTree().getSelection() != null && viewer.getTree().getSelection().length != 0))) {
				boolean isVariable = false;
				if (renderElement.isParentVariables()) {
					isVariable = true;
				}
				// Variable children are shown as individual fields only from level 1 on; at level
				// 0 their arrays are collected into one table.
				boolean tableheader = isVariable && level >= 1;

				ArrayList<ModelElement> varList = new ArrayList<ModelElement>();
				ArrayList<ModelElement> dynamicVarList = new ArrayList<ModelElement>();
				// An int, real or string element at level 0 that is not a variable gets its own
				// editable field and a separator above its groupings.
				if (renderElement.isKindIntOrRealString() && level < 1 && !renderElement.isParentVariables()) {
					FormLeafText subgroupElement = new FormLeafText(toolkitWrapper, body, getShell(), renderElement, viewer, true, level, getMaxLevel(),
							mform, elementAction);
					subgroupElement.setMform(mform);
					subgroupElement.customizeDisable();
					createSeparator(body);
				}
				// Kept across all groupings so a group-name heading is added only when the name
				// changes from the previous element's.
				String subGroup = "";
				for (Iterator<ModelGrouping> iterator = container.iterator(); iterator.hasNext();) {
					ModelGrouping groupArray = iterator.next();
					boolean hasMultipleElements = false;
					FormChoice2 choiceCombo = null;
					ModelElement parentElement = null;
					// Property-change events of the group's parent are paused while its widgets
					// are built and resumed after finalizeCombo.
					if (groupArray.getParentReference() != null && groupArray.getParentReference().getParentElement() != null) {
						parentElement = groupArray.getParentReference().getParentElement();
					}
					if (parentElement != null) {
						parentElement.pausePropertyChange(true);
					}
					
					// First pass: the first primary element sets hasMultipleElements and the
					// second creates the combo, so a group with primaries A, B and C makes one
					// FormChoice2 at B; variable arrays below the header level are left out of
					// this count.
					for (ModelElement element : groupArray) {
						// A group with more than one primary element becomes a choice
						if (element.isKindPrimary() && !(isVariable && !tableheader && element.isKindArray())) {
							if (hasMultipleElements && choiceCombo == null) {
								choiceCombo = new FormChoice2(toolkitWrapper, body, groupArray, viewer, level, getMaxLevel(), elementAction);
								choiceCombo.setInstance(instance);
								choiceCombo.setMform(mform);
							} else {
								// This is another element that conforms to the same choice kind
								hasMultipleElements = true;
							}
							if (choiceCombo != null) {
								element.isDefaultInDescription();
							}
						}
					}

					for (ModelElement element : groupArray) {
						// At level 1 inside a table header, primary elements without a pointer of
						// their own are not rendered.
						if (element.isKindPrimary() && !(level == 1 && tableheader && element.getPointer() == null)) {
							// Array variables outside a table header are collected for the table
							if (isVariable && !tableheader) {
								// Array variables with a pointer go to the dynamic list and the
								// others to the plain list; both skip normal field rendering.
								if (element.isKindArray()) {
									if (element.getPointer() != null) {
										dynamicVarList.add(element);
									} else {
										varList.add(element);
									}
									continue;
								}
							} else if (renderOutsideTable) {
								// With renderOutsideTable, elements that have an array keyword
								// length string are left for a table to render.
								if (element.getArrayKeywordLengthString() != null) {
									continue;
								}
							}

							// If we are rendering a table, the choise combo needs to get the elements,
							// not this screen
							if (choiceCombo != null) {
								// Once a group has a combo, its primary elements are rendered by
								// the combo, not added to this body.
								choiceCombo.addSubGroup(element);
								continue;
							}
							// The heading spans all MAXCOLS columns and is followed by a
							// separator.
							if (element.getGroupName() != null && !element.getGroupName().equals(subGroup)) {
								subGroup = element.getGroupName();
								Label l = toolkitWrapper.createLabel(body, subGroup, 1);
								TableWrapData td = new TableWrapData(TableWrapData.FILL);
								td.colspan = MAXCOLS;
								l.setLayoutData(td);
								createSeparator(body);
							}
							try {
								// A before-comment is shown only when the active editor is a
								// JaguarEditor whose active page is a JaguarFormPage with comment
								// display turned on.
								if (element.getBeforeComment() != null && element.getBeforeComment().length() > 0) {
									IWorkbenchPart jagEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor()
											.getSite().getPart();
									if (jagEditor instanceof JaguarEditor) {
										IFormPage formPage = ((JaguarEditor) jagEditor).getActivePageInstance();
										if (formPage != null && formPage instanceof JaguarFormPage) {
											JaguarFormPage jagFormPage = (JaguarFormPage) formPage;
											if (jagFormPage.getMasterDetailsPage().isDisplayComment()) {
												new FormComment(toolkitWrapper, body, viewer, element, FormComment.COMMENT_TYPE.BEFORE);
											}
										}
									}
								}


								if (element.getName().endsWith("_pointer")) {
									ModelMain.SECTION extract = null;
									// For a name such as "foo_bar_pointer" this gives "FOO_BAR";
									// if that is not a SECTION constant, the fallback tries the
									// part after the first underscore, "BAR".
									String sec = element.getName().split("_pointer")[0].toUpperCase();
									try {
										extract = ModelMain.SECTION.valueOf(sec);
									} catch (Exception e) {
										// If this lookup also fails, or the name has no
										// underscore, the exception reaches the catch below and a
										// plain text field is made instead.
										extract = ModelMain.SECTION.valueOf(sec.split("_")[1]);
									}

									new FormPointer(toolkitWrapper, body, getShell(), element, viewer, instance, extract);

								} else {
									FormLeafText leafText = new FormLeafText(toolkitWrapper, body, getShell(), element, viewer, false, level, getMaxLevel(),
											mform, elementAction);
									leafText.setInstance(instance);
								}
								// Inline comments follow the field widget and use the same editor
								// and page checks as before-comments.
								if (element.getInlineComment() != null && element.getInlineComment().length() > 0) {
									IWorkbenchPart jagEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor()
											.getSite().getPart();
									if (jagEditor instanceof JaguarEditor) {
										IFormPage formPage = ((JaguarEditor) jagEditor).getActivePageInstance();
										if (formPage != null && formPage instanceof JaguarFormPage) {
											JaguarFormPage jagFormPage = (JaguarFormPage) formPage;
											if (jagFormPage.getMasterDetailsPage().isDisplayComment()) {
												new FormComment(toolkitWrapper, body, viewer, element, FormComment.COMMENT_TYPE.INLINE);
											}
										}
									}
								}
							} catch (Exception e) {

								// We tried to look it up... maybe it is a text field?
								FormLeafText leafText = new FormLeafText(toolkitWrapper, body, getShell(), element, viewer, false, level, getMaxLevel(),
										mform, elementAction);
								leafText.setInstance(instance);
							}
						}
					}
					// After both passes the combo is finalized with the group's selected element.
					if (choiceCombo != null) {
						choiceCombo.finalizeCombo(groupArray.getSelected());
					}
					if (parentElement != null) {
						parentElement.pausePropertyChange(false);
					}


				}
				if (isVariable && !tableheader) {
					// The collected variable arrays are shown in one table
					new FormTable(toolkitWrapper, body, mform, varList, dynamicVarList, viewer);
				}
				return;
			}
			// Reached when there is no container or the tree has no selection; the label spans the
			// whole row.
			Label l = toolkitWrapper.createLabel(body, "There are no sub elements in " + renderElement.getSmartDisplayName());
			TableWrapData td = new TableWrapData(TableWrapData.FILL);
			td.colspan = MAXCOLS;
			l.setLayoutData(td);
		} catch (Exception e) {
			// Any rendering failure is only printed, so the body may be left partly filled.
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing while initializing or for a null control.
	 */
	public static void revalidateLayout(Control control, boolean stillInitializing) {
		if (stillInitializing) {
			return;
		}
		if (control == null) {
			return;
		}
		Control current = control;
		isEventDispatchThread();
		// Walks up from the control, resizing every ExpandBar it passes, including the control
		// itself when it is one.
		do {
			if (current instanceof ExpandBar) {
				ExpandBar expandBar = (ExpandBar) current;
				for (ExpandItem expandItem : expandBar.getItems()) {
					// Each item is set to its control's preferred height at the bar's current
					// width, so expanded content is not clipped.
					expandItem.setHeight(expandItem.getControl().computeSize(expandBar.getSize().x, SWT.DEFAULT, true).y);
				}
			}
			// The loop stops at the first ScrolledComposite or ScrolledPageBook, or at the last
			// control that has no parent above it.
			current = current.getParent();
		} while (current != null && current.getParent() != null && !(current instanceof ScrolledComposite) && !(current instanceof ScrolledPageBook));
		if (current instanceof ScrolledComposite) {
			ScrolledComposite scrolledComposite = (ScrolledComposite) current;
			// A scrolled area that stretches in neither direction is resized by packing its
			// content; otherwise its minimum size becomes the content's preferred size at the
			// current width.
			if (!scrolledComposite.getExpandHorizontal() && !scrolledComposite.getExpandVertical()) {
				scrolledComposite.getContent().pack(true);
			} else {
				scrolledComposite.setMinSize(scrolledComposite.getContent().computeSize(scrolledComposite.getSize().x, SWT.DEFAULT, true));
			}
		}
		if (current instanceof Composite) {
			Composite composite = (Composite) current;

			// Lays out the reached composite and all its descendants, changed or not.
			composite.layout(false, true);
		}
	}

	private void createSeparator(Composite body) {
		createSeparator(body, toolkitWrapper);
	}

	/**
	 * A 2-pixel-high separator composite that spans all MAXCOLS columns.
	 */
	public static void createSeparator(Composite body, ToolkitWrapper toolkitWrapper) {
		Composite separator = toolkitWrapper.createCompositeSeparator(body);
		TableWrapData td = new TableWrapData(TableWrapData.FILL);
		td.heightHint = 2;
		td.colspan = MAXCOLS;
		separator.setLayoutData(td);
	}

	public FormRenderBaseClass setViewer(TreeViewer viewer) {
		this.viewer = viewer;
		return this;
	}

	public FormRenderBaseClass setToolkitWrapper(ToolkitWrapper toolkitWrapper) {
		this.toolkitWrapper = toolkitWrapper;
		return this;
	}

	public FormRenderBaseClass setMform(IManagedForm mform) {
		this.mform = mform;
		return this;
	}

	/**
	 * Returns null when no managed form has been set, and that null is handed to the widgets built
	 * in contentRender.
	 */
	protected Shell getShell() {
		if (mform != null) {
			return mform.getForm().getShell();
		} else {
			return null;
		}
	}

	public FormRenderBaseClass setMaxLevel(int max) {
		this.maxLevel = max;
		return this;
	}

	public int getMaxLevel() {
		return maxLevel;
	}
	
	public FormRenderBaseClass setInstance(InputDeckInstance instance) {
		this.instance = instance;
		return this;
	}

	public FormRenderBaseClass setDetailsPageProvider(MasterDetailsPageBlock detailsPageProvider) {
		this.detailsPageProvider = detailsPageProvider;
		return this;
	}



	boolean alwaysExpanded = false;

	// The spacer in front of the "Details" section, disposed with it on a repeated call.
	Label stackSpacer;

	/**
	 * Needs toolkitWrapper and parent to be set; builds a spacer and the Details section on
	 * parent, then fills it through refreshExpandComposite.
	 */
	protected void initStackComposite(ModelElement element, int level) {
		isEventDispatchThread();
		JaguarEditor.debug("initializing stack composite");
		// Disposing the previous composite and its spacer keeps repeated calls from stacking several
		// "Details" sections.
		if (expandParent != null) {
			JaguarEditor.debug("disposing expandPArent");
			expandParent.dispose();
			stackSpacer.dispose();
		}
		stackSpacer = toolkitWrapper.createLabel(parent, "");
		TableWrapData td = new TableWrapData();
		// The spacer's 2 columns plus the section's 5 below add up to MAXCOLS = 7.
		td.colspan = 2;
		stackSpacer.setLayoutData(td);
		// Variables at level 1 or deeper get a section that starts expanded with no tree toggle,
		// and alwaysExpanded keeps setExpandVisible from collapsing it.
		if (element.isParentVariables() && level >= 1) {
			expandParent = toolkitWrapper.createExpandableComposite(parent, ExpandableComposite.FOCUS_TITLE | ExpandableComposite.COMPACT | ExpandableComposite.EXPANDED);
			alwaysExpanded = true;
		} else {
			expandParent = toolkitWrapper.createExpandableComposite(parent, ExpandableComposite.TREE_NODE | ExpandableComposite.FOCUS_TITLE | ExpandableComposite.COMPACT);
			alwaysExpanded = false;
		}
		isEventDispatchThread();
		expandParent.setText("Details");
		// Each expand or collapse re-runs revalidateLayout from parent so the surrounding scrolled
		// area fits the new size.
		expandParent.addExpansionListener(new ExpansionAdapter() {
			@Override
			public void expansionStateChanged(ExpansionEvent e) {
				isEventDispatchThread();
				revalidateLayout(parent, stillInitializing);
			}
		});
		refreshExpandComposite();
		TableWrapData td2 = new TableWrapData(TableWrapData.FILL);
		td2.colspan = 5;
		expandParent.setLayoutData(td2);
	}


	/**
	 * Collapses and disables the section with a reason in its title, unless it is always expanded;
	 * otherwise it restores the "Details" title, expands and enables it.
	 */
	protected void setExpandVisible(boolean vis, boolean isDisabled) {
		isEventDispatchThread();
		if (expandParent == null) {
			return;
		}
		if (!vis && !alwaysExpanded) {
			if (isDisabled) {
				expandParent.setText("Details not available when disabled");
			} else {
				expandParent.setText("No Details");
			}
			expandParent.setExpanded(false);
			expandParent.setEnabled(false);
		} else {
			expandParent.setText("Details");
			expandParent.setExpanded(true);
			expandParent.setEnabled(true);
		}
		FormRenderBaseClass.revalidateLayout(expandParent, stillInitializing);
	}

	/**
	 * Needs expandParent to exist; disposes the old client first so only one Group is ever
	 * attached.
	 */
	void refreshExpandComposite() {

		if (expandComponent != null) {
			expandComponent.dispose();
		}
		// The new Group uses the same MAXCOLS-column table-wrap grid with zero margins, so nested
		// rows line up with the outer form.
		expandComponent = new Group(expandParent, SWT.SHADOW_NONE);
		TableWrapLayout layout = new TableWrapLayout();
		layout.numColumns = FormRenderBaseClass.MAXCOLS;
		layout.leftMargin = 0;
		layout.rightMargin = 0;
		layout.topMargin = 0;
		layout.bottomMargin = 0;
		expandComponent.setLayout(layout);
		toolkitWrapper.paintBordersFor(expandComponent);
		expandParent.setClient(expandComponent);
	}

	protected Composite getExpandComposite() {
		return expandComponent;
	}


	/**
	 * Reports whether the caller runs on an SWT UI thread and complains on stderr if not.
	 */
	public static boolean isEventDispatchThread() {
		boolean onRightThread = false;
		try {
			// Display.getCurrent() is null on any thread that is not an SWT UI thread, so a null
			// here means a call from the wrong thread.
			Display display = Display.getCurrent();
			if (display != null) {
				onRightThread = true;
			} else {
				System.err.println("SCREWED");
			}
		} catch (Exception e) {
			System.err.println("SCREWED");
			e.printStackTrace();
			System.err.println("SCREWED");
		}
		// False both when no display is current and when the lookup throws.
		return onRightThread;
	}

}
