package gov.zenvirio.dart.jaguar.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.zenvirio.dart.jaguar.core.HelpButton;
import gov.zenvirio.dart.jaguar.core.ToolkitWrapper;
import gov.zenvirio.dart.jaguar.core.form.FormRenderBaseClass;
import gov.zenvirio.dart.jaguar.core.form.TableCombo;
import gov.zenvirio.dart.jaguar.core.model.ModelElement;
import gov.zenvirio.dart.jaguar.core.model.ModelMain;
import gov.zenvirio.dart.jaguar.core.model.ModelMain.SECTION;
import gov.zenvirio.dart.jaguar.editors.InputDeckInstance;
import gov.zenvirio.dart.jaguar.editors.JaguarContentProvider;
import gov.zenvirio.dart.jaguar.editors.JaguarEditor;
import gov.zenvirio.dart.jaguar.editors.JaguarFormPage;
import gov.zenvirio.dart.jaguar.editors.MasterDetailsPageBlock;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.AbstractHyperlink;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.junit.jupiter.api.Test;

/**
 * The Define Problem and Define Flow/Iteration pages edit the deck, as the workbench runs them.
 */
public class FormPagesTest {

	private static final String FLOW = "Define Flow/Iteration";

	/** Loading keeps the deck's own ids; a section created from its top-level page gets a generated one. */
	@Test
	public void deckIdsKeptAndNewSectionGetsGeneratedId() throws Exception {
		JaguarEditor editor = open("ids.in");
		try {
			InputDeckInstance deck = editor.getInputDeckInstance();
			assertTrue(deck.getInstancesOf(SECTION.METHOD).get(0).getIDName().contains("LHS"));
			assertFalse(deck.getAllErrorList().toString().contains("already has"), deck.getAllErrorList().toString());

			editor.setActivePage(FLOW);
			select(editor, SECTION.METHOD);
			AbstractHyperlink link = find(editor, AbstractHyperlink.class,
					l -> "You can create as many as you want.".equals(l.getText()));
			activate(link);
			assertEquals(2, deck.getInstancesOf(SECTION.METHOD).size());
			assertEquals("method_1", deck.getInstancesOf(SECTION.METHOD).get(1).getIDName());
			// an id whose suffix is not a number does not end the scan for the highest one
			deck.getInstancesOf(SECTION.METHOD).get(0).setIDName("LHS_a");
			activate(find(editor, AbstractHyperlink.class, l -> "You can create as many as you want.".equals(l.getText())));
			assertEquals("method_2", deck.getInstancesOf(SECTION.METHOD).get(2).getIDName());
		} finally {
			close(editor);
		}
	}

	/** On the Strategy form with push-up on, the pushed-up Method pointer holds 'LHS' and its link selects that method. */
	@Test
	public void pushedUpMethodPointerHoldsAndSelectsMethod() throws Exception {
		JaguarEditor editor = open("pointer.in");
		try {
			editor.setActivePage(FLOW);
			InputDeckInstance deck = editor.getInputDeckInstance();
			select(editor, deck.getInstancesOf(SECTION.STRATEGY).get(0));
			find(editor, TableCombo.class, c -> "LHS".equals(c.getText()));
			activate(find(editor, AbstractHyperlink.class, l -> "Method pointer".equals(l.getText())));
			assertEquals(deck.getInstancesOf(SECTION.METHOD).get(0), viewer(editor).getStructuredSelection().getFirstElement());
		} finally {
			close(editor);
		}
	}

	/**
	 * The detail form refuses a word in a number field, takes a number, opens no help that is not a
	 * URL, shows a pushed-up field from its link, and the edit, a duplicated section and the
	 * pretty-name toggle reach the text and the saved file.
	 */
	@Test
	public void formEditsReachSourceAndFile() throws Exception {
		JaguarEditor editor = open("edits.in");
		try {
			editor.setActivePage(FLOW);
			ModelElement method = editor.getInputDeckInstance().getInstancesOf(SECTION.METHOD).get(0);
			select(editor, method);
			Text samples = find(editor, Text.class, t -> t.getText().equals("20"));
			samples.setText("abc");
			ControlDecoration error = errorDecoration(samples);
			JaguarWorkbenchTest.spin(error::isVisible);
			assertTrue(error.isVisible());
			samples.setText("30");
			JaguarWorkbenchTest.spin(() -> !error.isVisible());
			assertFalse(error.isVisible());
			editor.doSave(new NullProgressMonitor());
			assertFalse(editor.isDirty());

			// a help button opens only a URL, which these descriptions are not
			send(find(editor, HelpButton.class, Button::isEnabled), SWT.Selection, new Event());
			// the pushed-up field's link selects it in the tree and shows its form
			TreeViewer viewer = viewer(editor);
			activate(find(editor, AbstractHyperlink.class, l -> "Sample type".equals(l.getText())));
			assertEquals(method.getPointer().getExactElement("sampling").getPointer().getExactElement("sample_type"),
					viewer.getStructuredSelection().getFirstElement());
			find(editor, Section.class, s -> "Sample type".equals(s.getText()));
			select(editor, method);

			MenuManager menu = new MenuManager();
			Method fill = MasterDetailsPageBlock.class.getDeclaredMethod("fillContextMenu",
					IMenuManager.class);
			fill.setAccessible(true);
			fill.invoke(block(editor), menu);
			action(menu.getItems(), "Duplicate this method").run();
			assertEquals(2, editor.getInputDeckInstance().getInstancesOf(SECTION.METHOD).size());
			assertTrue(editor.isDirty());

			activate(find(editor, AbstractHyperlink.class, l -> "Expand all".equals(l.getToolTipText())));
			String before = viewer.getTree().getItem(1).getItem(0).getItem(0).getText();
			IAction pretty = action(page(editor).getManagedForm().getForm()
					.getToolBarManager().getItems(), "alias");
			pretty.setChecked(!pretty.isChecked());
			pretty.run();
			assertFalse(before.equals(viewer.getTree().getItem(1).getItem(0).getItem(0).getText()), before);
			activate(find(editor, AbstractHyperlink.class, l -> "Collapse all".equals(l.getToolTipText())));
			assertFalse(viewer.getTree().getItem(1).getItem(0).getExpanded());

			editor.doSave(new NullProgressMonitor());
			assertFalse(editor.isDirty());
			String text = editor.getTextEditor().getTextViewer().getDocument().get();
			String saved = Files.readString(file("edits.in").getLocation().toFile().toPath());
			assertEquals(text, saved);
			assertTrue(saved.contains("samples 30") && saved.split("\nmethod").length == 3, saved);
		} finally {
			close(editor);
		}
	}

	/**
	 * The variables table adds next to the checked row, duplicates the highlighted one and deletes the
	 * checked ones; each redraw shows the rows at once with no tick left, and the count follows. No tip
	 * over a check box.
	 */
	@Test
	public void tableDuplicatesAddsAndDeletesRows() throws Exception {
		JaguarEditor editor = open("table.in");
		try {
			ModelElement count = showTable(editor);
			Table table = find(editor, Table.class, t -> true);
			// no tip over a row's check box, left of every column
			Event hover = new Event();
			hover.x = table.getItem(0).getBounds(0).x / 2;
			hover.y = table.getItem(0).getBounds(0).y + 2;
			send(table, SWT.MouseHover, hover);
			// rows 'width' 'offset': Add goes after the checked row 1, not the highlighted row 0
			press(editor, table, 1, 0, "Add row to table");
			assertEquals(3, table.getItemCount());
			press(editor, table, 0, 0, "Duplicate a selected row");
			assertEquals(4, table.getItemCount());
			// 'width' 'width' 'offset' ?: only the checked 'offset' goes
			press(editor, table, 2, 0, "Delete checked row(s) from table");
			assertEquals(3, table.getItemCount());
			assertEquals("3", count.getInstance_value());
			assertEquals("'width' 'width' ?", count.getPointer().getExactElement("descriptors").getInstance_value().trim());
			assertEquals("0.5 0.5 ?", count.getPointer().getExactElement("lower_bounds").getInstance_value().trim());
		} finally {
			close(editor);
		}
	}

	/**
	 * A deck that reaches the table as written (its wrong keyword deleted, so not reordered) keeps
	 * unquoted descriptors as they were typed when the table is built and when a cell is edited.
	 */
	@Test
	public void tableKeepsUnquotedEntries() throws Exception {
		JaguarEditor editor = JaguarWorkbenchTest.openDeck("formdecks", "unquoted.in", JaguarWorkbenchTest.example()
				.replace("descriptors = 'width' 'offset'", "descriptors = 7 +") + "bogus_word\n");
		try {
			answer("Delete invalid keywords");
			ModelElement count = showTable(editor);
			ModelElement descriptors = count.getPointer().getExactElement("descriptors");
			assertEquals("7 +", descriptors.getInstance_value().trim());
			// edit the first descriptor (column 0) as a user does: click the cell, type, Enter
			Table table = find(editor, Table.class, t -> true);
			Rectangle cell = table.getItem(0).getBounds(0);
			Event click = new Event();
			click.x = cell.x + cell.width / 2;
			click.y = cell.y + cell.height / 2;
			click.button = 1;
			send(table, SWT.MouseDown, click);
			Text text = find(editor, Text.class, t -> t.getParent() == table);
			text.setText("w");
			send(text, SWT.DefaultSelection, new Event());
			assertEquals("'w' '+'", descriptors.getInstance_value().trim());
		} finally {
			close(editor);
		}
	}

	/**
	 * A table whose descriptors are unset duplicates a row too, and a typed value is counted as it is
	 * checked, commas separating values.
	 */
	@Test
	public void tableWithoutDescriptorsDuplicatesAndCountsTypedValues() throws Exception {
		JaguarEditor editor = JaguarWorkbenchTest.openDeck("formdecks", "nodesc.in",
				JaguarWorkbenchTest.example().replace("    descriptors = 'width' 'offset'\n", ""));
		try {
			ModelElement count = showTable(editor);
			Table table = find(editor, Table.class, t -> true);
			press(editor, table, 1, 1, "Duplicate a selected row");
			assertEquals(3, table.getItemCount());
			ModelElement lower = count.getPointer().getExactElement("lower_bounds");
			assertEquals("0.5 -1.0 -1.0", lower.getInstance_value().trim());
			String errors = lower.getModelElementErrorsOnly("0.5,0.7").toString();
			assertTrue(errors.contains("Does not have all 3 values"), errors);
		} finally {
			close(editor);
		}
	}

	/** Leaving a form page writes the text from the model: a row count that is no integer loses no keyword after it. */
	@Test
	public void textFromModelKeepsArraysAfterUnparsableRowCount() throws Exception {
		JaguarEditor editor = JaguarWorkbenchTest.openDeck("formdecks", "count.in",
				JaguarWorkbenchTest.example().replace("uniform_uncertain = 2", "uniform_uncertain = 2.0"));
		try {
			editor.setActivePage("Define Problem");
			editor.setSourceActive();
			String text = editor.getTextEditor().getTextViewer().getDocument().get();
			assertTrue(text.contains("upper_bounds 1.5 1.0") && text.contains("descriptors 'width' 'offset'"), text);
		} finally {
			close(editor);
		}
	}

	/**
	 * Leaving Source with a wrong keyword: "Go back to source" stays there with the keyword, "Delete
	 * invalid keywords" goes on to the form page and drops it; an unquoted number among the
	 * descriptors stays as it was written.
	 */
	@Test
	public void wrongKeywordDialogGoesBackOrDeletes() throws Exception {
		JaguarEditor editor = open("wrong.in");
		try {
			editor.getTextEditor().setDocumentText(editor.getTextEditor().getTextViewer().getDocument().get()
					.replace("'offset'", "2.50") + "\nbogus_word\n", false);
			answer("Go back to source");
			editor.setActivePage(FLOW);
			assertEquals(null, editor.getActivePageInstance());
			assertTrue(editor.getTextEditor().getTextViewer().getDocument().get().contains("bogus_word"));

			answer("Delete invalid keywords");
			editor.setActivePage(FLOW);
			assertEquals(FLOW, editor.getActivePageInstance().getId());
			// the text is written again from the model, which holds no invalid keyword
			editor.setSourceActive();
			assertFalse(editor.getTextEditor().getTextViewer().getDocument().get().contains("bogus_word"));
			assertTrue(editor.getTextEditor().getTextViewer().getDocument().get().contains("2.50"),
					editor.getTextEditor().getTextViewer().getDocument().get());
		} finally {
			close(editor);
		}
	}

	/**
	 * The tree shows a section with too many instances and an element missing a keyword with error
	 * icons, which go with the editor; built with no deck open (no model link), it is empty.
	 */
	@Test
	public void treeErrorIconsGoWithEditorAndNoModelGivesEmptyTree() throws Exception {
		JaguarEditor editor = JaguarWorkbenchTest.openDeck("formdecks", "icons.in", JaguarWorkbenchTest.example()
				.replace("    samples = 20\n", "") + "\nstrategy\n  single_method\n    method_pointer = 'LHS'\n");
		editor.setActivePage(FLOW);
		Tree tree = viewer(editor).getTree();
		Image[] icons = { tree.getItem(0).getImage(), tree.getItem(1).getItem(0).getImage() };
		close(editor);
		assertTrue(icons[0].isDisposed() && icons[1].isDisposed());

		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		assertEquals(0, new JaguarContentProvider(new SECTION[] { SECTION.METHOD }, true).getAllChildren().size());
		assertEquals(0, new JaguarContentProvider(true).setNoSectionLevel(true).getElements(null).length);
	}

	/** A sub group of default options lists them, held by the deck or picked. */
	@Test
	public void choiceRowListsDefaultSubGroup() throws Exception {
		JaguarEditor editor = open("choice.in");
		Shell shell = new Shell(Display.getCurrent());
		try {
			editor.setActivePage(FLOW);
			// forms render under a tree selection
			select(editor, editor.getInputDeckInstance().getInstancesOf(SECTION.METHOD).get(0));
			// options alpha (sub group First, default in it: "First *"), beta and gamma (Second)
			File keywords = File.createTempFile("choice", ".h");
			keywords.deleteOnExit();
			Files.writeString(keywords.toPath(), String.join("\n",
					"static KeyWord kw_1[3] = {",
					"	{\"alpha\",0x9,0,0,0,0,0,-1.,-1.,-1.,0,\"{Alpha} First option.\",\"@First\",0},",
					"	{\"beta\",0x9,0,0,0,0,0,-1.,-1.,-1.,0,\"{Beta} Second option.\",\"Second\",0},",
					"	{\"gamma\",0x9,0,0,0,0,0,-1.,-1.,-1.,0,\"{Gamma} Third option.\",\"Second\",0},",
					"	};",
					"static KeyWord kw_2[1] = {",
					"	{\"method\",0x308,1,0,0,0,kw_1,-1.,-1.,-1.,0,\"{Method} Options.\",0,0},",
					"	};",
					"KeyWord Keyword_Top = {\"KeywordTop\",0,1,0,0,0,::kw_2};", ""));
			ModelElement section = new InputDeckInstance(new ModelMain(keywords)).newSection(SECTION.METHOD, false);
			section.getPointer().getExactElement("alpha").setInstance_enabled(true);
			TableWrapLayout layout = new TableWrapLayout();
			layout.numColumns = FormRenderBaseClass.MAXCOLS;
			shell.setLayout(layout);
			new FormRenderBaseClass(shell).setViewer(viewer(editor))
					.setToolkitWrapper(new ToolkitWrapper(new FormToolkit(shell.getDisplay()))).contentRender(section, shell);
			List<TableCombo> combos = JaguarWorkbenchTest.findAll(shell, TableCombo.class);
			assertEquals("First *", combos.get(0).getText());
			assertEquals("Alpha", combos.get(1).getText());
			for (String group : new String[] { "Second", "First *" }) {
				combos.get(0).select(combos.get(0).indexOf(group));
				send(combos.get(0), SWT.Selection, new Event());
			}
			assertEquals("Alpha", combos.get(1).getText());
		} finally {
			shell.dispose();
			close(editor);
		}
	}

	private static JaguarEditor open(String name) throws Exception {
		return JaguarWorkbenchTest.openDeck("formdecks", name, JaguarWorkbenchTest.example());
	}

	/** Shows the variables table on Define Problem; answers its row count element, uniform_uncertain. */
	private static ModelElement showTable(JaguarEditor editor) throws Exception {
		editor.setActivePage("Define Problem");
		ModelElement variables = editor.getInputDeckInstance().getInstancesOf(SECTION.VARIABLES).get(0);
		ModelElement count = variables.getPointer().getExactElement("uniform_uncertain");
		select(editor, variables);
		select(editor, count);
		return count;
	}

	private static IFile file(String name) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("formdecks");
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		return project.getFile(name);
	}

	private static void close(JaguarEditor editor) {
		while (Display.getCurrent().readAndDispatch()) {
			// runs the editor's pending updates of its text
		}
		editor.getSite().getPage().closeEditor(editor, false);
	}

	private static JaguarFormPage page(JaguarEditor editor) {
		return (JaguarFormPage) editor.getActivePageInstance();
	}

	private static MasterDetailsPageBlock block(JaguarEditor editor) {
		return page(editor).getMasterDetailsPage();
	}

	private static TreeViewer viewer(JaguarEditor editor) throws Exception {
		Field f = MasterDetailsPageBlock.class.getDeclaredField("viewer");
		f.setAccessible(true);
		return (TreeViewer) f.get(block(editor));
	}

	private static void select(JaguarEditor editor, Object node) throws Exception {
		viewer(editor).setSelection(new StructuredSelection(node), true);
		while (Display.getCurrent().readAndDispatch()) {
			// builds the details page
		}
	}

	private static <T extends Control> T find(JaguarEditor editor, Class<T> type, Predicate<T> test) {
		List<Control> all = new ArrayList<>();
		all.add(page(editor).getPartControl());
		for (int i = 0; i < all.size(); i++) {
			Control c = all.get(i);
			if (type.isInstance(c) && !c.isDisposed() && test.test(type.cast(c))) {
				return type.cast(c);
			}
			if (c instanceof Composite) {
				all.addAll(List.of(((Composite) c).getChildren()));
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** The error decoration of the form field that owns the text (FormTextBaseClass.errorDecoration). */
	private static ControlDecoration errorDecoration(Text text) throws Exception {
		for (Object listener : text.getTypedListeners(SWT.Modify, ModifyListener.class).toArray()) {
			Object form = null;
			for (Field outer : listener.getClass().getDeclaredFields()) {
				if (outer.getName().equals("this$0")) {
					outer.setAccessible(true);
					form = outer.get(listener);
				}
			}
			for (Class<?> c = form == null ? null : form.getClass(); c != null; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (f.getName().equals("errorDecoration")) {
						f.setAccessible(true);
						return (ControlDecoration) f.get(form);
					}
				}
			}
		}
		throw new AssertionError("no error decoration");
	}

	/** Sends the event as the event loop does, but fails on an exception that the workbench would only log. */
	private static void send(Widget widget, int type, Event event) {
		Display display = Display.getCurrent();
		Consumer<RuntimeException> logged = display.getRuntimeExceptionHandler();
		display.setRuntimeExceptionHandler(e -> {
			throw e;
		});
		try {
			widget.notifyListeners(type, event);
		} finally {
			display.setRuntimeExceptionHandler(logged);
		}
	}

	/** Ticks the row checked, highlights the row selected, and presses the table's button with the tip, which must be on. */
	private static void press(JaguarEditor editor, Table table, int checked, int selected, String tip) {
		assertFalse(Arrays.stream(table.getItems()).anyMatch(TableItem::getChecked));
		table.getItem(checked).setChecked(true);
		Event check = new Event();
		check.detail = SWT.CHECK;
		check.item = table.getItem(checked);
		send(table, SWT.Selection, check);
		table.setSelection(selected);
		Button button = find(editor, Button.class, b -> tip.equals(b.getToolTipText()));
		assertTrue(button.isEnabled(), tip);
		send(button, SWT.Selection, new Event());
	}

	private static void activate(AbstractHyperlink link) throws Exception {
		Method activate = AbstractHyperlink.class.getDeclaredMethod("handleActivate", Event.class);
		activate.setAccessible(true);
		activate.invoke(link, new Event());
	}

	private static IAction action(IContributionItem[] items, String text) {
		for (IContributionItem item : items) {
			if (item instanceof ActionContributionItem
					&& ((ActionContributionItem) item).getAction().getText().equals(text)) {
				return ((ActionContributionItem) item).getAction();
			}
		}
		throw new AssertionError("no action " + text);
	}

	/** Presses the button labelled so in the "Invalid keywords" dialog once it opens. */
	private static void answer(String button) {
		Display display = Display.getCurrent();
		display.timerExec(300, new Runnable() {
			int tries = 50;

			public void run() {
				for (Shell shell : display.getShells()) {
					if ("Invalid keywords".equals(shell.getText())) {
						List<Control> all = new ArrayList<>(List.of(shell.getChildren()));
						for (int i = 0; i < all.size(); i++) {
							if (all.get(i) instanceof Button && button.equals(((Button) all.get(i)).getText())) {
								all.get(i).notifyListeners(SWT.Selection, new Event());
								return;
							}
							if (all.get(i) instanceof Composite) {
								all.addAll(List.of(((Composite) all.get(i)).getChildren()));
							}
						}
					}
				}
				if (--tries > 0) {
					display.timerExec(300, this);
				}
			}
		});
	}
}
