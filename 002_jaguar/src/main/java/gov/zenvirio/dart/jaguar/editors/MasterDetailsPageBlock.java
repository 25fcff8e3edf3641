/*
 * Builds the master side of a master/details form editor: a filtered tree over an input deck
 * instance, showing its top-level sections and their model elements. Selecting a tree node is
 * forwarded through the managed form to the details part, whose page provider builds a DetailsPage
 * for a ModelElement key and a DetailsPage_TopLevel for a SECTION key. The tree also gets hover
 * tooltips for errors and a context menu that adds, deletes, duplicates or disables entries. Four
 * toolbar check-box actions keep display flags here and mirror them into the editor, and
 * updateButtons pulls the editor's states back into them.
 */
package gov.zenvirio.dart.jaguar.editors;

import gov.zenvirio.dart.jaguar.JaguarPlugin;
import gov.zenvirio.dart.jaguar.core.DetailsPage;
import gov.zenvirio.dart.jaguar.core.DetailsPage_TopLevel;
import gov.zenvirio.dart.jaguar.core.ErrorList;
import gov.zenvirio.dart.jaguar.core.model.ModelElement;
import gov.zenvirio.dart.jaguar.core.model.ModelGrouping;
import gov.zenvirio.dart.jaguar.core.model.ModelMain.SECTION;

import java.awt.Toolkit;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IDetailsPageProvider;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.MasterDetailsBlock;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class MasterDetailsPageBlock extends MasterDetailsBlock {

	/**
	 * Assigned only in createMasterPart and null before it; restoreTreeSelection,
	 * saveTreeSelection and updateMetadata check for null, viewerRevealAndSelect does not.
	 */
	private TreeViewer viewer;
	/**
	 * Tree input, source of section instance counts for tooltips, and target of the add, delete
	 * and duplicate menu actions.
	 */
	private final InputDeckInstance NIDRinstance;
	private final JaguarFormPage detailsPage;
	/**
	 * Passed to JaguarContentProvider to choose which top-level sections the tree lists.
	 */
	private final SECTION[] filteredTopLevelSections;

	/**
	 * Always this same object; getInstance returns it and the page provider hands it to every
	 * details page.
	 */
	private final MasterDetailsPageBlock instance;

	/**
	 * Label provider giving each element's toString text, no image, and a font from
	 * FilteredTree.getBoldFont, which uses the filter tree's current text with this provider's own
	 * PatternFilter.
	 */
	public class MyFilteredTreeLabelProvider implements ILabelProvider,
	IFontProvider {

		private final FilteredTree filterTree;
		private final PatternFilter filterForBoldElements = new PatternFilter();

		public MyFilteredTreeLabelProvider(FilteredTree filterTree) {
			this.filterTree = filterTree;
		}

		@Override
		public void addListener(ILabelProviderListener listener) {
		}

		@Override
		public void dispose() {
		}

		@Override
		public Font getFont(Object element) {
			return FilteredTree.getBoldFont(element, filterTree, filterForBoldElements);
		}

		@Override
		public Image getImage(Object element) {
			return null;
		}

		@Override
		public String getText(Object element) {
			return element.toString();
		}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {
		}
	}

	/**
	 * A node matches if its label, its names, its description or an element
	 * of one of its pointer groupings matches, or if one of its ancestors
	 * matches, so that the children of a matching node stay visible.
	 */
	public class ShowChildrenPatternFilter extends PatternFilter {

		/**
		 * Walks up the content provider's parent chain and succeeds as soon as an ancestor matches
		 * itself. For example, with section > A > B and a pattern matching only A, isChildMatch(B)
		 * checks A, finds a leaf match, and B stays visible. The walk ends when getParent returns
		 * null.
		 */
		protected boolean isChildMatch(Viewer viewer, Object element) {
			Object parent = ((ITreeContentProvider) ((AbstractTreeViewer) viewer)
					.getContentProvider()).getParent(element);
			if (parent != null) {
				return isLeafMatch(viewer, parent) ? true : isChildMatch(
						viewer, parent);
			}
			return false;
		}

		@Override
		protected boolean isLeafMatch(Viewer viewer, Object element) {
			// Casts the label provider to JaguarLabelProvider, which createMasterPart installs;
			// any other label provider would throw ClassCastException here.
			String labelText = ((JaguarLabelProvider) ((StructuredViewer) viewer)
					.getLabelProvider()).getText(element);

			// A null label is a non-match outright, without checking names or ancestors.
			if (labelText == null)
				return false;
			if (wordMatches(labelText))
				return true;

			if (element instanceof ModelElement) {
				ModelElement e = (ModelElement) element;

				// The name is tried both raw and with underscores turned into spaces, so the
				// pattern "max iterations" finds an element named max_iterations.
				if (wordMatches(e.getPrettyName()) || wordMatches(e.getName())
						|| wordMatches(e.getName().replace('_', ' '))
						|| wordMatches(e.getDescription())) {
					return true;
				}

				// Elements reached through pointer groupings are searched with the same four
				// fields; null entries inside a grouping are skipped.
				if (e.getPointer() != null) {
					for (ModelGrouping g : e.getPointer()) {
						for (ModelElement c : g) {
							if ((c != null)
									&& (wordMatches(c.getPrettyName())
									|| wordMatches(c.getName())
									|| wordMatches(c.getName().replace('_',
											' ')) || wordMatches(c.getDescription()))) {
								return true;
							}
						}
					}
				}
			}
			// Falls back to the ancestor check, which in turn calls isLeafMatch on each parent.
			return isChildMatch(viewer, element);
		}
	}

	/**
	 * The four display flags follow the checked state of their toolbar actions and are read
	 * through the isDisplay getters.
	 */
	private boolean displayPrettyName = false;
	private boolean displayComment = false;
	private boolean displayHelp = false;
	private boolean displayPushUp = false;
	/**
	 * True only while updateButtons replays the actions, so their run methods skip
	 * detailsPart.refresh.
	 */
	private boolean ignoreRefresh = false;

	/**
	 * Null until createToolBarActions runs; updateButtons tests pushUpAction alone as the sign
	 * that all four exist.
	 */
	Action pushUpAction;
	Action helpAction;
	Action commentAction;
	Action aliasNameAction;

	/**
	 * Tree selection kept by saveTreeSelection and restored by
	 * restoreTreeSelection.
	 */
	private ModelElement selectedTreeNode;

	/**
	 * Stores references only; no widgets are built until createMasterPart.
	 */
	public MasterDetailsPageBlock(InputDeckInstance inputDeckInstance,
			JaguarFormPage jaguarFormPage, SECTION[] topLevelSections) {
		// Only assign the pointers to local class variables
		this.NIDRinstance = inputDeckInstance;
		this.detailsPage = jaguarFormPage;
		instance = this;
		this.filteredTopLevelSections = topLevelSections;

	}

	/**
	 * Create the left part of the panel
	 */
	@Override
	protected void createMasterPart(final IManagedForm managedForm,
			Composite parent) {
		// Any exception while building the master part is printed and swallowed, which can leave
		// viewer unset or the tree only partly configured.
		try {
			FormToolkit toolkit = managedForm.getToolkit();
			Section section = toolkit
					.createSection(parent, Section.TITLE_BAR);
			section.setText("Sections");
			section.marginWidth = 10;
			section.marginHeight = 5;

			Composite holder = new Composite(section, SWT.NONE);
			holder.setLayout(new RowLayout());

			// Collapsing everything and then expanding to level 2 gives back the same two-level
			// view the tree gets when it is first filled.
			ImageHyperlink collapseAllLink = new ImageHyperlink(holder, SWT.NONE);
			toolkit.adapt(collapseAllLink, true, true);
			collapseAllLink.setToolTipText("Collapse all");
			collapseAllLink.setImage(
					JaguarPlugin.IMAGEREG.imageCollapseAll.getImage());
			collapseAllLink
			.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					viewer.collapseAll();
					viewer.expandToLevel(2);
				}
			});
			collapseAllLink.setBackground(section
					.getTitleBarGradientBackground());

			ImageHyperlink expandAllLink = new ImageHyperlink(holder, SWT.NONE);
			toolkit.adapt(expandAllLink, true, true);
			expandAllLink.setToolTipText("Expand all");
			expandAllLink.setImage(
					JaguarPlugin.IMAGEREG.imageExpandAll.getImage());
			expandAllLink
			.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					viewer.expandAll();
				}
			});
			expandAllLink.setBackground(section
					.getTitleBarGradientBackground());

			section.setTextClient(holder);

			Composite client = toolkit.createComposite(section, SWT.WRAP);
			GridLayout layout = new GridLayout();
			layout.numColumns = 2;
			layout.marginWidth = 2;
			layout.marginHeight = 2;
			client.setLayout(layout);

			// FILTER OBJECT
			ShowChildrenPatternFilter patternFilter = new ShowChildrenPatternFilter();
			// The tree filters with ShowChildrenPatternFilter, so a matching node keeps all its
			// descendants visible.
			FilteredTree filter = new FilteredTree(client,
					SWT.MULTI, patternFilter, true);

			toolkit.paintBordersFor(client);
			section.setClient(client);

			final SectionPart spart = new SectionPart(section);
			managedForm.addPart(spart);
			viewer = filter.getViewer();
			Tree tree = viewer.getTree();
			final GridData gd = new GridData(GridData.FILL_BOTH);
			gd.heightHint = 20;
			gd.widthHint = 150;
			tree.setLayoutData(gd);

			// Handles the custom tooltip's label. A mouse press selects the element stored under
			// "_TOOLTIP" and falls through to dispose the tooltip shell; a mouse exit only
			// disposes it.
			Listener labelListener = new Listener() {
				@Override
				public void handleEvent(Event event) {
					Label label = (Label) event.widget;
					Shell shell = label.getShell();
					switch (event.type) {
					case SWT.MouseDown:
						viewer.setSelection(new StructuredSelection(label
								.getData("_TOOLTIP")));

					// FALL THROUGH
					case SWT.MouseExit:
						shell.dispose();
						break;
					}
				}
			};

			// Hand-made tooltip for tree items, holding at most one tooltip shell and its label at
			// a time in tip and label.
			Listener treeListener = new Listener() {
				Shell tip = null;
				Label label = null;

				@Override
				public void handleEvent(Event event) {

					switch (event.type) {

					// A move keeps the tooltip only while the pointer stays over the item whose
					// data the label carries. Moving to another item, or to empty space, falls
					// through into the dismissal cases below.
					case SWT.MouseMove: {

						// if there is no tooltip, ignore it
						if (tip == null)
							break;

						// keep the tooltip while still over the same item
						TreeItem item = tree.getItem(new Point(event.x, event.y));
						if (item != null) {

							Object data = item.getData();
							if (label != null && !label.isDisposed() && data == label.getData("_TOOLTIP")) {
								break;
							}
						}
					}
					case SWT.KeyDown:
					case SWT.Dispose:
					case SWT.FocusOut: {
						// Closing clears both fields, so the next hover starts from a state with
						// no tooltip.
						if (tip != null) {
							tip.dispose();
							tip = null;
							label = null;
						}
						break;
					}

					// A hover replaces any earlier tooltip, then opens a new one only for an
					// element with errors or a section whose instance count breaks its limit.
					case SWT.MouseHover: {

						TreeItem item = tree.getItem(new Point(event.x, event.y));
						if (item != null) {

							if (tip != null && !tip.isDisposed())
								tip.dispose();

							Object data = item.getData();

							if (data != null && data instanceof ModelElement) {
								// The error text is built with the element's identification passed
								// to toStringWithoutParent, and a tooltip appears only when the
								// list is not empty.
								ErrorList error = ((ModelElement) data).getAllErrorsRecursive();

								String tooltip = null;
								if (!error.isEmpty())
									tooltip = "Error: \n" + error.toStringWithoutParent(((ModelElement) data).getIdentification(false));

								if (tooltip != null) {
									// The tooltip is an on-top tool shell with info colours,
									// placed at the pointer and 26 pixels below it, sized to fit
									// its text.
									tip = new Shell(tree.getShell(), SWT.ON_TOP | SWT.TOOL);
									FillLayout fillLayout = new FillLayout();
									fillLayout.marginHeight = 1;
									fillLayout.marginWidth = 1;
									tip.setLayout(fillLayout);
									label = new Label(tip, SWT.NONE);
									label.setForeground(tip.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
									label.setBackground(tip.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
									label.setData("_TOOLTIP", data);
									label.setText(tooltip);
									label.addListener(SWT.MouseExit, labelListener);
									label.addListener(SWT.MouseDown, labelListener);
									Point size = tip.computeSize(SWT.DEFAULT, SWT.DEFAULT);
									Point pt = tree.toDisplay(event.x, event.y);
									tip.setBounds(pt.x, pt.y + 26, size.x, size.y);
									tip.setVisible(true);
								}
							}
							else if (data != null && data instanceof SECTION) {

								SECTION section = (SECTION) data;
								// The instance count is compared with the limits that the grammar
								// model's top-level entry gives for this section.
								int count = NIDRinstance.getInstancesOf(section).size();

								ModelElement modelEle = JaguarEditor.getGrammarModelNIDR().getTopLevelSection(section.toString(), false);

								int max = Integer.MAX_VALUE;
								int min = 0;

								String msg = "";
								// The kind checks are tried in order and the first that holds sets
								// msg, min and max. For example, an at-most-once section with 2
								// instances gives min 0 and max 1; 2 > 1, so the error tooltip
								// shows. An unrestricted section never fails, even at 0 instances.
								if (modelEle.isKindTopLevelAtLeastOnce()) {
									msg = "There must be at least one instance of " + section.toString();
									min = 1;
									max = Integer.MAX_VALUE;
								}
								else if (modelEle.isKindTopLevelAtMostOnce()) {
									msg = "There can be at most one instance of " + section.toString();
									max = 1;
									min = 0;
								}
								else if (modelEle.isKindTopLevelOnlyOnce()) {
									msg = "There must be exacty one instance of " + section.toString();
									max = 1;
									min = 1;
								}
								else {
									msg = "There is no restriction on the number of instances of " + section.toString();
									min = 0;
									max = Integer.MAX_VALUE;
								}

								String error = "";

								// Only a count outside [min, max] fills error; an empty error
								// string means no tooltip.
								if (count < min || count > max)
									error = "Error: \n" + msg;

								if (error.length() != 0) {
									tip = new Shell(tree.getShell(), SWT.ON_TOP | SWT.TOOL);
									FillLayout fillLayout = new FillLayout();
									fillLayout.marginHeight = 1;
									fillLayout.marginWidth = 1;
									tip.setLayout(fillLayout);
									label = new Label(tip, SWT.NONE);
									label.setForeground(tip.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
									label.setBackground(tip.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
									label.setData("_TOOLTIP", data);
									label.setText(error);
									label.addListener(SWT.MouseExit, labelListener);
									label.addListener(SWT.MouseDown, labelListener);
									Point size = tip.computeSize(SWT.DEFAULT, SWT.DEFAULT);
									Point pt = tree.toDisplay(event.x, event.y);
									tip.setBounds(pt.x, pt.y + 26, size.x, size.y);
									tip.setVisible(true);
								}
							}
						}
						break;
					}
					}
				}
			};

			// An empty tooltip text keeps the tree's native tooltip out of the way of the custom
			// one.
			tree.setToolTipText("");
			tree.addListener(SWT.FocusOut, treeListener);
			tree.addListener(SWT.Dispose, treeListener);
			tree.addListener(SWT.KeyDown, treeListener);
			tree.addListener(SWT.MouseMove, treeListener);
			tree.addListener(SWT.MouseHover, treeListener);

			// An empty selection is still forwarded so the details part can react to it. Otherwise
			// the first selected node is expanded one level if it is collapsed, and the selection
			// goes to the managed form, which drives the page provider set up in registerPages.
			viewer.addSelectionChangedListener(new ISelectionChangedListener() {
				@Override
				public void selectionChanged(SelectionChangedEvent event) {

					TreeSelection t = (TreeSelection) viewer.getSelection();
					if (t.getFirstElement() == null) {
						managedForm.fireSelectionChanged(spart, event.getSelection());
						return;
					}

					// AUTO EXPAND
					if (!viewer.getExpandedState(t.getFirstElement())) {
						viewer.expandToLevel(t.getFirstElement(), 1);
					}

					// CHANGE VIEWER MODEL FOR DETAILS PAGE
					JaguarEditor.debug("Changing DetailsPage!");
					managedForm.fireSelectionChanged(spart, event.getSelection());

				}
			});

			// The content provider takes the chosen top-level sections; the label provider shares
			// the filter tree and pattern filter so matches can be shown.
			viewer.setContentProvider(new JaguarContentProvider(
					filteredTopLevelSections,
					true));
			viewer.setLabelProvider(new JaguarLabelProvider(NIDRinstance,
					filter,
					patternFilter));

			// After the input is set, the tree shows two levels, and setAutoExpandLevel(2) applies
			// the same depth to later refreshes.
			viewer.setInput(NIDRinstance);
			viewer.collapseAll();
			viewer.expandToLevel(2);
			viewer.setAutoExpandLevel(2);

			// RIGHT CLICK CONTEXT MENU (add, delete, duplicate, disable)
			MenuManager menuMgr = new MenuManager();
			// The menu is cleared each time before it is shown, so fillContextMenu rebuilds it
			// from the current selection.
			menuMgr.setRemoveAllWhenShown(true);
			menuMgr.addMenuListener(new IMenuListener() {
				@Override
				public void menuAboutToShow(IMenuManager manager) {
					fillContextMenu(manager);
				}
			});
			Menu menu = menuMgr.createContextMenu(viewer.getTree());
			viewer.getTree().setMenu(menu);
			// Registering with the page's site lets other contributions add entries to this tree's
			// context menu.
			detailsPage.getSite().registerContextMenu(menuMgr, viewer);

		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Adds five toolbar buttons: a push button that runs the editor's DAKOTA check, and four check
	 * boxes. Each check box, when run, writes its state into the editor, copies it into its local
	 * flag and, unless ignoreRefresh is set, refreshes the details part.
	 */
	@Override
	protected void createToolBarActions(IManagedForm managedForm) {

		ScrolledForm form = managedForm.getForm();

		final Action runAction = new Action("act", Action.AS_PUSH_BUTTON) {
			@Override
			public void run() {
				detailsPage.getJaguarEditor().runDakotaCheck();
			}
		};
		runAction.setChecked(false);
		runAction.setToolTipText("Run DAKOTA check on input file");

		// RUN
		runAction.setImageDescriptor(JaguarPlugin.IMAGEREG.imageRun.getImageDescriptor());

		aliasNameAction = new Action("alias", Action.AS_CHECK_BOX) {
			@Override
			public void run() {
				detailsPage.getJaguarEditor().setAliasNameState(aliasNameAction.isChecked());
				displayPrettyName = isChecked();
				// The tree refresh here happens even during updateButtons' replay, because tree
				// labels can change with the pretty-name setting.
				viewer.refresh(true);
				if (!ignoreRefresh)
					detailsPart.refresh();
			}
		};
		aliasNameAction.setToolTipText("Toggle displaying pretty names");

		// FONT TOGGLE
		aliasNameAction.setImageDescriptor(JaguarPlugin.IMAGEREG.imageFontToggle.getImageDescriptor());

		commentAction = new Action("comment", Action.AS_CHECK_BOX) {
			@Override
			public void run() {
				detailsPage.getJaguarEditor().setCommentState(commentAction.isChecked());
				displayComment = isChecked();
				if (!ignoreRefresh)
					detailsPart.refresh();
			}
		};
		commentAction.setToolTipText("Toggle displaying comments");

		// COMMENT
		commentAction.setImageDescriptor(JaguarPlugin.IMAGEREG.imageComment.getImageDescriptor());

		helpAction = new Action("help", Action.AS_CHECK_BOX) {
			@Override
			public void run() {
				detailsPage.getJaguarEditor().setHelpState(helpAction.isChecked());
				displayHelp = isChecked();

				if (!ignoreRefresh)
					detailsPart.refresh();
			}
		};
		helpAction.setToolTipText("Toggle displaying online reference");

		// HELP
		helpAction.setImageDescriptor(JaguarPlugin.IMAGEREG.imageHelp.getImageDescriptor());

		pushUpAction = new Action("pushup", Action.AS_CHECK_BOX) {
			@Override
			public void run() {
				detailsPage.getJaguarEditor().setPushUpState(pushUpAction.isChecked());
				displayPushUp = isChecked();
				if (!ignoreRefresh)
					detailsPart.refresh();
			}

		};
		pushUpAction.setToolTipText("Toggle pushing up elements for convenience");

		// PUSH UP
		pushUpAction.setImageDescriptor(JaguarPlugin.IMAGEREG.imageArrowRightTurn.getImageDescriptor());

		form.getToolBarManager().add(runAction); // RUN button
		form.getToolBarManager().add(aliasNameAction); // FONT ALIAS toggle button
		form.getToolBarManager().add(helpAction); // ONLINE reference toggle button
		form.getToolBarManager().add(commentAction); // COMMENT toggle button
		form.getToolBarManager().add(pushUpAction); // PUSHUP toggle button

		// Brings the new buttons' checked states into line with the editor as soon as they exist.
		updateButtons();
	}

	/**
	 * Refreshes the tree, then expands, reveals and selects the element.
	 */
	public void displayModelElement(final ModelElement e) {
		viewerRevealAndSelect(e, true);
	}

	private void fillContextMenu(IMenuManager manager) {

		// Only the first selected item counts; walking to its root item gives the section name
		// used in the menu labels.
		TreeItem[] t = viewer.getTree().getSelection();
		if (t.length < 1)
			return;
		TreeItem search = t[0];

		// find the top level item of the selection
		while (search.getParentItem() != null)
			search = search.getParentItem();

		final String val = search.getText();

		final StructuredSelection s = (StructuredSelection) viewer.getSelection();

		// A SECTION node offers only "Add". SECTION.valueOf(val) needs the root item's text to
		// equal an enum constant name, or it throws IllegalArgumentException.
		if (!(s.getFirstElement() instanceof ModelElement)) {
			if (s.getFirstElement() instanceof SECTION) {

				Action add = new Action("Add a new " + val.toLowerCase(), Action.AS_RADIO_BUTTON) {
					@Override
					public void run() {
						ModelElement added = NIDRinstance.newSection(SECTION.valueOf(val),
								true);
						viewerRevealAndSelect(added, true);

					}
				};
				add.setImageDescriptor(JaguarPlugin.IMAGEREG.imageAdd.getImageDescriptor());
				manager.add(add);
			}
			return;
		}

		final ModelElement el = (ModelElement) s.getFirstElement();
		// Nested elements cannot be deleted or duplicated; an optional one offers only "Disable".
		if (!el.isTopLevel()) {

			// it's not top level, but it could be an optional one. 
			if (el.isOptional()) {
				final ModelElement ele = (ModelElement) s.getFirstElement();
				Action disable = new Action("Disable this element (" + ele.getSmartDisplayName() + ")", Action.AS_RADIO_BUTTON) {
					@Override
					public void run() {

						try {
							// The parent is found through the grouping and parent references
							// before the element is disabled, so the tree can reselect it
							// afterwards. A failure anywhere in this chain only beeps.
							final ModelElement parent = ele.getParentGroupingReference().getParentReference().getParentElement();
							ele.setInstance_enabled(false);
							viewerRevealAndSelect(parent, true);
						}
						catch (Exception e) {
							Toolkit.getDefaultToolkit().beep();
						}
					}
				};
				disable.setImageDescriptor(JaguarPlugin.IMAGEREG.imageTrash.getImageDescriptor());
				manager.add(disable);
			}

			return; // nope, delete/clone not allowed.
		}

		// Delete and Duplicate act on the selection captured when the menu was built, not on the
		// selection at the moment they run.
		Action del = new Action("Delete this " + val.toLowerCase(), Action.AS_RADIO_BUTTON) {

			@Override
			public void run() {
				ModelElement ele = (ModelElement) s.getFirstElement();

				NIDRinstance.removeTopLevelInstance(ele);
				viewer.refresh();
			}
		};
		del.setImageDescriptor(JaguarPlugin.IMAGEREG.imageDelete.getImageDescriptor());
		manager.add(del);

		Action duplicateAction = new Action("Duplicate this " + val.toLowerCase(), Action.AS_RADIO_BUTTON) {

			@Override
			public void run() {
				ModelElement ele = (ModelElement) s.getFirstElement();

				try {
					// The duplicate is a deep copy added as a new top-level instance and then
					// selected; any exception beeps instead of changing the tree.
					final ModelElement copy = ele.makeDeepCopy();
					NIDRinstance.addTopLevelInstance(copy);
					viewerRevealAndSelect(copy, true);
				}
				catch (Exception e) {
					Toolkit.getDefaultToolkit().beep();
				}

			}
		};
		duplicateAction.setImageDescriptor(JaguarPlugin.IMAGEREG.imageDuplicate.getImageDescriptor());
		manager.add(duplicateAction);

	}

	public JaguarFormPage getDetailsPage() {
		return detailsPage;
	}

	public MasterDetailsPageBlock getInstance() {
		return instance;
	}

	public boolean isDisplayComment() {
		return displayComment;
	}

	public boolean isDisplayHelp() {
		return displayHelp;
	}

	public boolean isDisplayPrettyName() {
		return displayPrettyName;
	}

	public boolean isDisplayPushUp() {
		return displayPushUp;
	}

	/**
	 * Each selected object is its own page key, so DetailsPart looks up pages per element or
	 * section. Any other key type gets no page. The sash then gives the master tree 20 parts and
	 * the details 80.
	 */
	@Override
	protected void registerPages(DetailsPart detailsPart) {
		detailsPart.setPageProvider(new IDetailsPageProvider() {
			@Override
			public IDetailsPage getPage(Object key) {
				// Either a model element or a top level section

				if (key instanceof ModelElement) {
					return new DetailsPage(getInstance(), (ModelElement) key, viewer, NIDRinstance);
				}
				else if (key instanceof SECTION) {
					return new DetailsPage_TopLevel(getInstance(), (SECTION) key, viewer, NIDRinstance);
				}
				return null;
			}

			@Override
			public Object getPageKey(Object object) {
				return object;
			}
		});
		sashForm.setWeights(new int[] { 20, 80 });
	}

	/**
	 * Reselects the saved node without refreshing the tree first; does nothing if nothing was
	 * saved or the tree does not exist yet.
	 */
	public void restoreTreeSelection() {
		if (selectedTreeNode != null && viewer != null)
			viewerRevealAndSelect(selectedTreeNode, false);
	}

	/**
	 * Only a ModelElement selection is stored; selecting a section or nothing leaves the
	 * previously saved node in place.
	 */
	public void saveTreeSelection() {

		if (viewer != null) {
			final StructuredSelection s = (StructuredSelection) viewer.getSelection();
			if (s.getFirstElement() instanceof ModelElement)
				selectedTreeNode = (ModelElement) s.getFirstElement();
		}
	}

	/**
	 * Brings the toggle actions in line with the states held by the editor
	 */
	public void updateButtons() {
		// update IF there is a pushUpAction, and its settings do not match the
		// editor
		if (pushUpAction != null) {

			// When all four checked states already match the editor, nothing is changed.
			if (pushUpAction.isChecked() == detailsPage.getJaguarEditor().isPushUpState()
					&& helpAction.isChecked() == detailsPage.getJaguarEditor().isHelpState()
					&& commentAction.isChecked() == detailsPage.getJaguarEditor().isCommentState()
					&& aliasNameAction.isChecked() == detailsPage.getJaguarEditor().isAliasNameState()) {
				JaguarEditor.debug("doing nothing");
			}
			else {
				JaguarEditor.debug("refreshing buttons");
				pushUpAction.setChecked(detailsPage.getJaguarEditor().isPushUpState());
				helpAction.setChecked(detailsPage.getJaguarEditor().isHelpState());
				commentAction.setChecked(detailsPage.getJaguarEditor().isCommentState());
				aliasNameAction.setChecked(detailsPage.getJaguarEditor().isAliasNameState());
				// Each action is run after setChecked so its local flag follows. The run also
				// writes the same value back to the editor, and ignoreRefresh skips the four
				// details refreshes. ignoreRefresh is set back to false afterwards.
				ignoreRefresh = true;
				pushUpAction.run();
				helpAction.run();
				commentAction.run();
				aliasNameAction.run();
				ignoreRefresh = false;
			}
		}
	}

	public void updateMetadata() {
		if (viewer != null) {
			viewer.refresh();
		}
	}

	/**
	 * Expands the element's top section one level, reveals the element, and selects it.
	 * setSelection is called only when the string form of the current selection differs, so
	 * selecting the element that is already selected does not fire the selection listener again.
	 * The optional refresh comes first, so newly added elements exist in the tree before they are
	 * revealed.
	 */
	private void viewerRevealAndSelect(ModelElement element, boolean refresh) {
		if (refresh)
			viewer.refresh();
		viewer.expandToLevel(element.getTopParentSection(), 1);
		viewer.reveal(element);
		StructuredSelection s = new StructuredSelection(element);
		if (!viewer.getSelection().toString().equals(s.toString()))
			viewer.setSelection(s, true);
	}

}
