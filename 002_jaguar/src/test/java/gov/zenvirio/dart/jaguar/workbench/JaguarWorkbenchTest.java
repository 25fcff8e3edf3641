/*
 * Drives the Jaguar editor inside a running workbench. Opening a deck shows five pages and writes
 * the keyword grammar header. A grammar whose description is refused is generated again once the
 * description is repaired. The Source page colours partitions and indents on Enter, the preference
 * page and its defaults exist, and the perspective places the Outline and the Console. Every deck
 * comes from openDeck, which writes text into a workspace project and opens it. The
 * package-visible helpers example, openDeck, findAll and spin also serve FormPagesTest, and spin
 * pumps the display because console output and layout arrive later on the UI thread.
 */
package gov.zenvirio.dart.jaguar.workbench;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.zenvirio.dart.jaguar.JaguarPlugin;
import gov.zenvirio.dart.jaguar.JaguarPreferencePage;
import gov.zenvirio.dart.jaguar.editors.JaguarEditor;
import gov.zenvirio.dart.jaguar.editors.partition2.scanner.JaguarPartitionScanner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.junit.jupiter.api.Test;

/**
 * The editor, the Source page's colours, the preference page and the perspective as the workbench
 * runs them, on its UI thread (see WorkbenchTestRunner).
 */
public class JaguarWorkbenchTest {

	/** A deck of the workspace opens in the Jaguar editor; nidrgen builds its grammar. */
	@Test
	public void opensDeckInFivePagesWithGrammarAndConsole() throws Exception {
		// a new editor builds the grammar when its datestamp is unknown (an earlier test may have built it)
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		JaguarPlugin.getDefault().getPluginPreferences().setValue("jaguar.dakota.datestamp", "");
		JaguarEditor editor = openDeck();
		// getPageCount and getPageText are protected in MultiPageEditorPart, so the test reaches
		// them through reflection and setAccessible.
		Method count = MultiPageEditorPart.class.getDeclaredMethod("getPageCount");
		Method title = MultiPageEditorPart.class.getDeclaredMethod("getPageText", int.class);
		count.setAccessible(true);
		title.setAccessible(true);
		String[] titles = new String[(Integer) count.invoke(editor)];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = (String) title.invoke(editor, i);
		}
		assertArrayEquals(new String[] { "Source", "Define Problem", "Define Flow/Iteration", "Execute Problem",
				"Visualize Results" }, titles);
		// The header is written under the workspace instance location; a length above zero shows
		// that generation produced content, not just an empty file.
		assertTrue(new File(Platform.getInstanceLocation().getURL().getFile(), "NIDR_guikeywds.h").length() > 0);
		MessageConsole console = (MessageConsole) Arrays.stream(ConsolePlugin.getDefault().getConsoleManager()
				.getConsoles()).filter(c -> c.getName().equals("Jaguar Console")).findFirst().orElseThrow();
		// Console text can be appended after the editor opens, so the loop runs until the file
		// name shows up or 20 seconds pass. spin only returns false on timeout, so the assert that
		// follows reports the failure.
		spin(() -> console.getDocument().get().contains("NIDR_guikeywds.h"));
		assertTrue(console.getDocument().get().contains("NIDR_guikeywds.h"));
	}

	/** A grammar that nidrgen refuses is generated again on the next call, once it is put right. */
	@Test
	public void failedGrammarGenerationRunsAgain() throws Exception {
		// Builds a stand-alone install in a temporary directory: an empty file named dakota, the
		// bundled nspec beside it, and a description file holding text that generation cannot use.
		File files = new File(FileLocator.getBundleFile(Platform.getBundle("gov.zenvirio.dart.jaguar")), "files");
		Path dakota = Files.createTempDirectory("jaguar-grammar").resolve("dakota");
		Files.writeString(dakota, "");
		Files.copy(new File(files, "dakota.input.nspec").toPath(), dakota.resolveSibling("dakota.input.nspec"));
		Files.writeString(dakota.resolveSibling("dakota.input.desc"), "not a description\n");
		// Deleting the header already present makes the next call generate from the temporary
		// files instead of reusing an earlier result.
		new File(Platform.getInstanceLocation().getURL().getFile(), "NIDR_guikeywds.h").delete();
		IPreferenceStore store = JaguarPlugin.getDefault().getPreferenceStore();
		store.setValue("dakota_path", dakota.toString());
		try {
			// With the bad description the call gives null. After the real description is copied
			// over, the same call must return a model, which shows that the failure was not kept.
			assertNull(JaguarEditor.getGrammarModelNIDR());
			Files.copy(new File(files, "dakota.input.desc").toPath(), dakota.resolveSibling("dakota.input.desc"),
					StandardCopyOption.REPLACE_EXISTING);
			assertNotNull(JaguarEditor.getGrammarModelNIDR());
		} finally {
			// Resets the path and calls the generator once more, so later tests start from the
			// default install.
			store.setToDefault("dakota_path");
			JaguarEditor.getGrammarModelNIDR();
		}
	}

	/** The Source page colours by partition and keeps the indentation on Enter. */
	@Test
	public void sourcePageColoursPartitionsAndIndents() throws Exception {
		ITextViewer viewer = openDeck().getTextEditor().getTextViewer();
		IDocument doc = viewer.getDocument();
		StyledText text = viewer.getTextWidget();
		// The +1 skips the newline that indexOf matched, giving the offset of the first letter of
		// "strategy". Offset 0 lies in the scanner's first content type, while the keyword lies in
		// the default one.
		int keyword = doc.get().indexOf("\nstrategy") + 1;
		assertEquals(JaguarPartitionScanner.PARTITION_CONTENTTYPES[0],
				TextUtilities.getContentType(doc, JaguarPlugin.JAGUAR_PARTITIONING, 0, false));
		assertEquals(IDocument.DEFAULT_CONTENT_TYPE,
				TextUtilities.getContentType(doc, JaguarPlugin.JAGUAR_PARTITIONING, keyword, false));
		// Style ranges are indexed by widget offsets, which can differ from document offsets when
		// the viewer projects text, so both offsets are converted first.
		assertNotEquals(text.getStyleRangeAtOffset(widgetOffset(viewer, 0)).foreground,
				text.getStyleRangeAtOffset(widgetOffset(viewer, keyword)).foreground);

		// Puts the caret at the end of "samples = 20" and sends a CR KeyDown straight to the
		// widget. The expected text has a new line carrying the same four spaces before the seed
		// line.
		text.setCaretOffset(widgetOffset(viewer, doc.get().indexOf("samples = 20") + "samples = 20".length()));
		Event enter = new Event();
		enter.character = SWT.CR;
		enter.keyCode = SWT.CR;
		text.notifyListeners(SWT.KeyDown, enter);
		assertTrue(doc.get().contains("\n    samples = 20\n    \n    seed"), doc.get());
	}

	/** The preference page "Jaguar" opens, and the store holds the initializer's defaults. */
	@Test
	public void preferencePageWithInitializerDefaults() {
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "gov.zenvirio.dart.jaguar.preferences", null, null);
		// A non-blocking open returns at once, so the test can inspect the dialog on the same
		// thread and close it in the finally block.
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			assertTrue(dialog.getSelectedPage() instanceof JaguarPreferencePage);
		} finally {
			dialog.close();
		}
		IPreferenceStore store = JaguarPlugin.getDefault().getPreferenceStore();
		// Each of the four keys must default to true in the store.
		for (String key : new String[] { "pretty_display", "help", "pushup", "autopath" }) {
			assertTrue(store.getDefaultBoolean(key), key);
		}
	}

	/** The Jaguar perspective puts the Outline right of the editor area and the Console below it. */
	@Test
	public void perspectiveShowsOutlineRightAndConsoleBelow() throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().showPerspective("gov.zenvirio.dart.jaguar.perspective",
				PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		// Dispatching until the queue is empty lets the views be created and laid out before their
		// bounds are read.
		while (Display.getCurrent().readAndDispatch()) {
			// lays the perspective out
		}
		IViewPart outline = page.findView(IPageLayout.ID_OUTLINE);
		IViewPart console = page.findView(IConsoleConstants.ID_CONSOLE_VIEW);
		assertTrue(page.isPartVisible(outline) && page.isPartVisible(console));
		// Both rectangles are in display coordinates. For example, an outline at x 800 and a
		// console at x 0 with width 800 pass the first test, since 800 >= 0 + 800.
		Rectangle o = bounds(outline), c = bounds(console);
		assertTrue(o.x >= c.x + c.width && c.y > o.y, o + " " + c);
	}

	private static JaguarEditor openDeck() throws Exception {
		return openDeck("decks", "sampling.in", example());
	}

	/** The example deck of the repository. */
	static String example() throws Exception {
		// The parent of the bundle's directory is taken as the repository root that holds
		// examples/sampling.in.
		File repo = FileLocator.getBundleFile(Platform.getBundle("gov.zenvirio.dart.jaguar")).getParentFile();
		return Files.readString(new File(repo, "examples/sampling.in").toPath());
	}

	/** Writes the text as a new deck of the workspace project and opens it in the Jaguar editor. */
	static JaguarEditor openDeck(String projectName, String name, String text) throws Exception {
		// The project is created and opened only if it is missing. A file with the same name is
		// deleted, so each call starts from exactly the given text.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		IFile file = project.getFile(name);
		if (file.exists()) {
			file.delete(true, null);
		}
		file.create(new ByteArrayInputStream(text.getBytes()), true, null);
		// The cast expects the workbench to pick the Jaguar editor for this file; any other editor
		// would make it throw ClassCastException.
		return (JaguarEditor) IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file);
	}

	/** The controls of the type in the tree under root. */
	static <T extends Control> List<T> findAll(Control root, Class<T> type) {
		List<T> found = new ArrayList<>();
		// The root is tested before its children, depth first, so the list is in pre-order;
		// FormPagesTest reads combos by that index order.
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Composite) {
			for (Control c : ((Composite) root).getChildren()) {
				found.addAll(findAll(c, type));
			}
		}
		return found;
	}

	private static int widgetOffset(ITextViewer viewer, int offset) {
		return ((ITextViewerExtension5) viewer).modelOffset2WidgetOffset(offset);
	}

	private static Rectangle bounds(IViewPart view) {
		// The part's widget is the view's outer control. Mapping its bounds from the parent to a
		// null target gives display coordinates, so two views can be compared.
		Control control = (Control) view.getSite().getService(MPart.class).getWidget();
		return control.getDisplay().map(control.getParent(), null, control.getBounds());
	}

	/** Runs the event loop until done, for at most 20 seconds. */
	static boolean spin(BooleanSupplier done) throws InterruptedException {
		Display display = Display.getCurrent();
		// The deadline is checked only between dispatches. When no event is waiting, the thread
		// sleeps 10 ms instead of busy-looping, and the condition is evaluated once more for the
		// result.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		return done.getAsBoolean();
	}
}
