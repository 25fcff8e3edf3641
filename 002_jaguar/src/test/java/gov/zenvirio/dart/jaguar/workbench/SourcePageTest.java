package gov.zenvirio.dart.jaguar.workbench;

import static gov.zenvirio.dart.jaguar.workbench.JaguarWorkbenchTest.example;
import static gov.zenvirio.dart.jaguar.workbench.JaguarWorkbenchTest.openDeck;
import static gov.zenvirio.dart.jaguar.workbench.JaguarWorkbenchTest.spin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.zenvirio.dart.jaguar.JaguarPlugin;
import gov.zenvirio.dart.jaguar.command.SaveAsTemplate;
import gov.zenvirio.dart.jaguar.editors.ConsoleDisplayMgr;
import gov.zenvirio.dart.jaguar.editors.JaguarEditor;
import gov.zenvirio.dart.jaguar.editors.partition2.JaguarEditorOutlinePage;
import gov.zenvirio.dart.jaguar.editors.partition2.JaguarSourceViewerConfiguration;
import gov.zenvirio.dart.jaguar.editors.partition2.JaguarTextEditor;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.keys.IBindingService;
import org.eclipse.ui.part.PageBookView;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The Source page's checking, assist, links, format, folding, outline and Save As, on
 * examples/sampling.in and on copies of it with a misspelled or missing keyword, as the workbench
 * runs them (see WorkbenchTestRunner).
 */
public class SourcePageTest {

	private static final String FORMAT = "gov.zenvirio.dart.jaguar.command.format";

	/**
	 * A wrong keyword typed in gets a problem marker; the hover tells the error, and a keyword's
	 * help; the keyword at the caret is highlighted.
	 */
	@Test
	public void checksKeywordsLiveWithHoverAndCaretHighlight() throws Exception {
		JaguarEditor editor = openDeck("source-jobs", "check.in", example());
		IDocument doc = document(editor);
		IFile file = editor.getTextEditor().getEditorInput().getAdapter(IFile.class);
		assertEquals(0, markers(file, IMarker.PROBLEM).length);
		int seed = doc.get().indexOf("seed");
		doc.replace(seed, 4, "sede");
		// the live check replaces its markers on a timer thread: wait for an error on the seed line
		IRegion line = doc.getLineInformationOfOffset(seed);
		assertTrue(spin(() -> Arrays.stream(markers(file, IMarker.PROBLEM)).anyMatch(m -> m.getAttribute(IMarker.CHAR_START, -1) >= line.getOffset()
				&& m.getAttribute(IMarker.CHAR_START, -1) < line.getOffset() + line.getLength()
				&& m.getAttribute(IMarker.SEVERITY, -1) == IMarker.SEVERITY_ERROR)));

		JaguarSourceViewerConfiguration hover = configuration(editor.getTextEditor());
		ISourceViewer viewer = (ISourceViewer) editor.getTextEditor().getTextViewer();
		String info = hover.getHoverInfo(viewer, new Region(seed + 1, 1));
		assertTrue(info.contains("invalid keyword \"sede\""), info);
		int samples = doc.get().indexOf("samples =");
		String help = hover.getHoverInfo(viewer, new Region(samples + 1, 1));
		assertTrue(help.contains("samples (Number of samples)"), help);

		editor.getTextEditor().selectAndReveal(samples + 2, 0);
		assertTrue(spin(() -> Arrays.stream(markers(file, "gov.zenvirio.dart.jaguar.higlightActiveKeyword"))
				.anyMatch(m -> m.getAttribute(IMarker.CHAR_START, -1) == samples)));
	}

	/**
	 * Ctrl+Space under a section proposes its child keywords not yet used, the required one
	 * first, and the sections; the chosen one is inserted.
	 */
	@Test
	public void contentAssistProposesUnusedChildrenRequiredFirstAndSections() throws Exception {
		JaguarEditor editor = openDeck("source-jobs", "assist.in", example().replace("    samples = 20\n", "").replace("52983\n", "52983\n    \n"));
		IDocument doc = document(editor);
		int caret = doc.get().indexOf("52983\n    \n") + 10;
		editor.getTextEditor().selectAndReveal(caret, 0);
		AbstractTextEditor text = editor.getTextEditor();
		assertEquals(ITextEditorActionDefinitionIds.CONTENT_ASSIST_PROPOSALS,
				text.getAction("ContentAssistProposal").getActionDefinitionId());
		text.getAction("ContentAssistProposal").run();
		Table table = proposalTable();
		String[] proposals = Arrays.stream(table.getItems()).map(TableItem::getText).toArray(String[]::new);
		assertTrue(proposals[0].startsWith("samples"), String.join(", ", proposals));
		assertTrue(Arrays.asList(proposals).containsAll(Arrays.asList("method", "model", "responses")));
		assertFalse(Arrays.stream(proposals).anyMatch(p -> p.startsWith("seed") || p.startsWith("sample_type")));
		Image icon = table.getItem(0).getImage();

		table.select(0);
		table.notifyListeners(SWT.DefaultSelection, new Event());
		assertTrue(doc.get().contains("52983\n      samples"), doc.get());
		// the proposals' icons go when their list closes
		assertTrue(spin(icon::isDisposed));

		// on a section's last line, before a header at column 0
		editor = openDeck("source-jobs", "assist2.in", example().replace("\n\ninterface", "\n  unc\ninterface"));
		doc = document(editor);
		editor.getTextEditor().selectAndReveal(doc.get().indexOf("unc\ninterface") + 3, 0);
		editor.getTextEditor().getAction("ContentAssistProposal").run();
		table = proposalTable();
		table.select(0);
		table.notifyListeners(SWT.DefaultSelection, new Event());
		assertTrue(doc.get().contains("  uncertain_correlation_matrix = \n"), doc.get());
	}

	/** A *_pointer value links to the id_ keyword with that value; other values link nowhere. */
	@Test
	public void pointerValueLinksToIdKeyword() throws Exception {
		JaguarEditor editor = openDeck("source-jobs", "link.in", example());
		IDocument doc = document(editor);
		JaguarTextEditor text = editor.getTextEditor();
		ProjectionViewer viewer = (ProjectionViewer) text.getTextViewer();
		int pointer = doc.get().indexOf("'M1'", doc.get().indexOf("model_pointer"));
		IHyperlink[] links = configuration(text).getHyperlinkDetectors(viewer)[0].detectHyperlinks(viewer,
				new Region(pointer + 3, 0), false);
		assertEquals(new Region(pointer, 4), links[0].getHyperlinkRegion());
		links[0].open();
		ITextSelection selection = (ITextSelection) text.getSelectionProvider().getSelection();
		assertEquals(doc.get().indexOf("id_model"), selection.getOffset());
		assertEquals("id_model", selection.getText());
		assertNull(configuration(text).getHyperlinkDetectors(viewer)[0].detectHyperlinks(viewer,
				new Region(doc.get().indexOf("52983") + 2, 0), false));
	}

	/**
	 * Ctrl+Shift+F runs dakreord (grammar order, keywords in full) and indents the deck; with an
	 * unknown keyword dakreord refuses, the order is kept and the deck is only indented. Either way
	 * the deck's line ends are kept (LF without any).
	 */
	@Test
	public void formatReordersSpellsOutAndIndentsButKeepsADeckWithAnUnknownKeyword() throws Exception {
		String outOfOrder = example().replace("tabular_graphics_data", "tabular");
		int method = outOfOrder.indexOf("\nmethod\n") + 1;
		outOfOrder = outOfOrder.substring(method) + outOfOrder.substring(0, method);
		JaguarEditor editor = openDeck("source-jobs", "format.in", outOfOrder.replace("\n", "\r\n"));
		IBindingService bindings = PlatformUI.getWorkbench().getService(IBindingService.class);
		assertEquals(KeySequence.getInstance("M1+M2+F"), bindings.getBestActiveBindingFor(FORMAT));
		MessageConsole console = ConsoleDisplayMgr.getDefault();
		try {
			PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(FORMAT, null);
			String text = document(editor).get();
			assertTrue(text.endsWith("\r\n") && !text.replace("\r\n", "").matches("(?s).*[\r\n].*"), text);
			text = text.replace("\r\n", "\n");
			assertTrue(text.indexOf("\nstrategy") < text.indexOf("\nmethod"), text);
			assertTrue(text.contains("\n    tabular_graphics_data\n") && text.contains("\n        samples 20\n"), text);

			editor = openDeck("source-jobs", "unknown.in", outOfOrder.replace("seed", "sede"));
			PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(FORMAT, null);
			text = document(editor).get();
			assertFalse(text.contains("\r"), text);
			assertTrue(text.startsWith("method\n    id_method 'LHS'\n"), text);
			assertTrue(text.contains("\n    tabular\n"), text);
			spin(() -> console.getDocument().get().contains("Error code= 1"));
			assertTrue(console.getDocument().get().contains("unknown keyword sede"), console.getDocument().get());

			editor = openDeck("source-jobs", "line.in", "sede");
			PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(FORMAT, null);
			spin(() -> console.getDocument().get().contains("before any section"));
			assertEquals("sede\n", document(editor).get());
		} finally {
			// Format clears the console asynchronously: that clear lands before the next test
			spin(() -> console.getDocument().get().contains("RUNNING DAKREORD"));
		}
	}

	/** One fold a section (after the leading comments' fold). */
	@Test
	public void foldsEachSection() throws Exception {
		JaguarEditor editor = openDeck("source-jobs", "fold.in", example());
		IDocument doc = document(editor);
		ProjectionViewer viewer = (ProjectionViewer) editor.getTextEditor().getTextViewer();
		Set<Integer> starts = new HashSet<>();
		spin(() -> {
			starts.clear();
			Iterator<?> it = viewer.getProjectionAnnotationModel().getAnnotationIterator();
			while (it.hasNext()) {
				Position p = viewer.getProjectionAnnotationModel().getPosition((Annotation) it.next());
				starts.add(p.getOffset());
			}
			return starts.size() == 7;
		});
		Set<Integer> sections = Arrays.stream(new String[] { "strategy", "method", "model", "variables", "interface", "responses" })
				.map(s -> doc.get().indexOf("\n" + s + "\n") + 1).collect(Collectors.toSet());
		sections.add(0);
		assertEquals(sections, starts);
	}

	/** The Outline lists the deck's own sections (not another open deck's) and selects them in the text. */
	@Test
	public void outlineShowsTheDecksSectionsAndSelectsInText() throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		PageBookView outline = (PageBookView) page.showView(IPageLayout.ID_OUTLINE);
		openDeck("source-jobs", "other.in", "# another deck\n\n" + example().replace("'LHS'", "'L2'"));
		JaguarEditor editor = openDeck("source-jobs", "outline.in", example());
		spin(() -> outline.getCurrentPage() instanceof JaguarEditorOutlinePage);
		JaguarEditorOutlinePage outlinePage = (JaguarEditorOutlinePage) outline.getCurrentPage();
		Tree tree = (Tree) outlinePage.getControl();
		String[] roots = Arrays.stream(tree.getItems()).map(TreeItem::getText).toArray(String[]::new);
		assertEquals("[strategy (strategy), LHS (method), M1 (model), V1 (variables), I1 (interface), R1 (responses)]",
				Arrays.toString(roots));
		outlinePage.setSelection(new StructuredSelection(tree.getItem(1).getData()));
		ITextSelection selection = (ITextSelection) editor.getTextEditor().getSelectionProvider().getSelection();
		assertEquals(document(editor).get().indexOf("\nmethod") + 1, selection.getOffset());
		assertEquals("method", selection.getText());
	}

	/**
	 * Save As of a deck outside the workspace writes the copy and opens it; Save As Template
	 * (File menu command) writes a .dak into template_path and opens it, also after a cancelled one,
	 * and is off when no window is active.
	 */
	@Test
	public void saveAsOutsideFileAndSaveAsTemplate() throws Exception {
		Path dir = Files.createTempDirectory("jaguar-saveas");
		Path deck = Files.writeString(dir.resolve("outside.in"), example().replace("seed", "sede"));
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		JaguarEditor editor = (JaguarEditor) IDE.openEditor(page, deck.toUri(), "gov.zenvirio.dart.jaguar.editors.JaguarEditor", true);
		answerFileDialog("copy\r");
		editor.doSaveAs();
		assertEquals(Files.readString(deck), Files.readString(dir.resolve("copy.in")));
		assertEquals("copy.in", page.getActiveEditor().getTitle());

		Path templates = Files.createDirectory(dir.resolve("templates"));
		JaguarPlugin.getDefault().getPreferenceStore().setValue("template_path", templates.toString());
		try {
			IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
			page.activate(editor);
			answerFileDialog("\u001b");
			handlers.executeCommand("gov.zenvirio.dart.jaguar.command.saveAsTemplate", null);
			assertFalse(new File(templates.toFile(), "outside.dak").exists());
			answerFileDialog("\r");
			handlers.executeCommand("gov.zenvirio.dart.jaguar.command.saveAsTemplate", null);
			assertEquals(Files.readString(deck), Files.readString(templates.resolve("outside.dak")));
			assertEquals("outside.dak", page.getActiveEditor().getTitle());
			// with no active window, as off the UI thread, the command is off instead of failing
			assertFalse(CompletableFuture.supplyAsync(() -> new SaveAsTemplate().isEnabled()).get());
		} finally {
			JaguarPlugin.getDefault().getPreferenceStore().setToDefault("template_path");
		}
	}

	/** Undo acts on the deck in front, not on the one opened last. */
	@Test
	public void undoActsOnTheDeckInFront() throws Exception {
		JaguarEditor first = openDeck("source-jobs", "undo.in", example());
		document(first).replace(example().indexOf("  model_pointer"), 0, "  bogus_kw\n");
		JaguarEditor second = openDeck("source-jobs", "undo2.in", example());
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(first);
		// the Undo action enables itself on the event loop
		spin(() -> first.getTextEditor().getAction(ITextEditorActionConstants.UNDO).isEnabled());
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(IWorkbenchCommandConstants.EDIT_UNDO, null);
		assertEquals(example(), document(first).get());
		assertEquals(example(), document(second).get());
	}

	@AfterEach
	public void closeEditors() {
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
	}

	private static IDocument document(JaguarEditor editor) {
		return editor.getTextEditor().getTextViewer().getDocument();
	}

	private static IMarker[] markers(IFile file, String type) {
		try {
			return file.findMarkers(type, true, IResource.DEPTH_ZERO);
		} catch (CoreException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The source viewer configuration the text editor runs with. */
	private static JaguarSourceViewerConfiguration configuration(AbstractTextEditor editor) throws Exception {
		Method get = AbstractTextEditor.class.getDeclaredMethod("getSourceViewerConfiguration");
		get.setAccessible(true);
		return (JaguarSourceViewerConfiguration) get.invoke(editor);
	}

	/** The table of the content assist pop-up. */
	private static Table proposalTable() throws Exception {
		Table[] found = new Table[1];
		spin(() -> {
			for (Shell shell : Display.getCurrent().getShells()) {
				if (shell.isVisible() && shell.getChildren().length > 0 && shell.getChildren()[0] instanceof Table) {
					found[0] = (Table) shell.getChildren()[0];
				}
			}
			return found[0] != null && found[0].getItemCount() > 0;
		});
		return found[0];
	}

	/** Types the keys into the native file dialog that opens next, as a user would. */
	private static void answerFileDialog(String keys) {
		Display display = Display.getCurrent();
		display.timerExec(2000, () -> {
			for (char c : keys.toCharArray()) {
				for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
					Event key = new Event();
					key.type = type;
					key.character = c;
					key.keyCode = c == '\r' ? SWT.CR : c == '\u001b' ? SWT.ESC : 0;
					display.post(key);
				}
			}
		});
	}
}
