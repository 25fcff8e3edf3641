package gov.zenvirio.dart.jaguar.workbench;

import static gov.zenvirio.dart.jaguar.workbench.JaguarWorkbenchTest.example;
import static gov.zenvirio.dart.jaguar.workbench.JaguarWorkbenchTest.findAll;
import static gov.zenvirio.dart.jaguar.workbench.JaguarWorkbenchTest.openDeck;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.zenvirio.dart.jaguar.JaguarPlugin;
import gov.zenvirio.dart.jaguar.editors.JaguarEditor;
import gov.zenvirio.dart.jaguar.editors.VisualizeFormPage;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.editor.IFormPage;
import org.junit.jupiter.api.Test;

/**
 * The Execute Problem page runs the deck with dakota (the stand-in on PATH), its output shows on
 * Visualize Results; "Run DAKOTA check" on the form pages' toolbar tells the check's verdict.
 */
public class ExecuteProblemTest {

	/** Run on Execute Problem: the deck's samples on Visualize Results, whose button leads back. */
	@Test
	public void runShowsOutputOnVisualizeResults() throws Exception {
		JaguarEditor editor = openDeck("execute", "run.in", example());
		try {
			IFormPage execute = editor.setActivePage("Execute Problem");
			click(find(execute.getPartControl(), Button.class, "Run"));
			IFormPage visualize = editor.findPage("Visualize Results");
			Text text = find(visualize.getPartControl(), Text.class, null);
			JaguarWorkbenchTest.spin(() -> text.getText().contains("---- Finished"));
			assertEquals("Visualize Results", editor.getActivePageInstance().getId());
			assertTrue(text.getText().contains("Method 'LHS': sampling, sample_type lhs, 20 samples, seed 52983")
					&& text.getText().contains("Samples:\nwidth") && text.getText().contains("exit code 0"), text.getText());
			assertTrue(find(visualize.getPartControl(), Label.class, "'dakota' -input '") != null);
			click(find(visualize.getPartControl(), Button.class, "Return to Execute Problem"));
			assertEquals("Execute Problem", editor.getActivePageInstance().getId());
		} finally {
			editor.getSite().getPage().closeEditor(editor, false);
		}
	}

	/** Output given to Visualize Results before its page was first shown is there when it is. */
	@Test
	public void outputBeforeVisualizeResultsIsShownKeepsIt() throws Exception {
		JaguarEditor editor = openDeck("execute", "early.in", example());
		try {
			VisualizeFormPage visualize = (VisualizeFormPage) editor.findPage("Visualize Results");
			visualize.setText("Executing: dakota");
			visualize.appendText("---- Finished ----\n");
			while (Display.getCurrent().readAndDispatch()) {
				// runs the queued append
			}
			editor.setActivePage("Visualize Results");
			assertEquals("Executing: dakota\n---- Finished ----\n", find(visualize.getPartControl(), Text.class, null).getText());
		} finally {
			editor.getSite().getPage().closeEditor(editor, false);
		}
	}

	/** The dakota of the preferences: a bare name is found on the PATH; a folder with a space is added to it whole. */
	@Test
	public void runsDakotaOfPreferenceByNameOrInFolderWithSpace() throws Exception {
		Path bin = Files.createDirectories(Files.createTempDirectory("execute").resolve("dak ota/bin"));
		Path dakota = Files.writeString(bin.resolve("dakota"), "#!/bin/sh\necho \"PATH=$PATH\"\nexec dakota \"$@\"\n");
		dakota.toFile().setExecutable(true);
		JaguarEditor editor = openDeck("execute", "prefs.in", example());
		try {
			for (String path : new String[] { "dakota", dakota.toString() }) {
				JaguarPlugin.getDefault().getPreferenceStore().setValue("dakota_path", path);
				click(find(editor.setActivePage("Execute Problem").getPartControl(), Button.class, "Run"));
				Text text = find(editor.findPage("Visualize Results").getPartControl(), Text.class, null);
				assertTrue(JaguarWorkbenchTest.spin(() -> text.getText().contains("'" + path + "' -input")
						&& text.getText().contains("---- Finished")), text.getText());
				assertTrue(text.getText().contains("exit code 0") && (path.equals("dakota")
						|| text.getText().contains(":" + bin + ":" + bin.getParent().resolve("test") + "\n")), text.getText());
			}
		} finally {
			JaguarPlugin.getDefault().getPreferenceStore().setToDefault("dakota_path");
			editor.getSite().getPage().closeEditor(editor, false);
		}
	}

	/** The toolbar's check: a pass for the example, the missing keyword reported for a deck without it. */
	@Test
	public void checkTellsVerdictOfGoodAndBrokenDeck() throws Exception {
		String good = example();
		String[][] cases = { { "good.in", good, "The input deck passed the DAKOTA check.\n" },
				{ "broken.in", good.replace("samples = 20\n", ""), "The DAKOTA check found problems (?s).*sampling needs samples\\s*" } };
		for (String[] c : cases) {
			JaguarEditor editor = openDeck("execute", c[0], c[1]);
			try {
				IFormPage flow = editor.setActivePage("Define Flow/Iteration");
				String verdict = closeDialogAfter(() -> {
					for (IContributionItem item : flow.getManagedForm().getForm().getToolBarManager().getItems()) {
						if (item instanceof ActionContributionItem && "Run DAKOTA check on input file"
								.equals(((ActionContributionItem) item).getAction().getToolTipText())) {
							((ActionContributionItem) item).getAction().run();
						}
					}
				});
				assertTrue(verdict.matches(c[2]), verdict);
			} finally {
				editor.getSite().getPage().closeEditor(editor, false);
			}
		}
	}

	/**
	 * Runs action, then the event loop until the check's dialog shows; the dialog blocks the UI thread
	 * in its own loop, where a timer reads its message and closes it.
	 */
	private static String closeDialogAfter(Runnable action) throws InterruptedException {
		Display display = Display.getCurrent();
		StringBuilder message = new StringBuilder();
		Runnable poll = new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if ("DAKOTA check".equals(shell.getText()) && shell.isVisible()) {
						findAll(shell, Label.class).stream().filter(l -> !l.getText().isEmpty())
								.forEach(l -> message.append(l.getText()).append('\n'));
						shell.close();
						return;
					}
				}
				display.timerExec(100, this);
			}
		};
		display.timerExec(100, poll);
		action.run();
		JaguarWorkbenchTest.spin(() -> message.length() > 0);
		display.timerExec(-1, poll);
		// the dialog may close before the page's queued output runs
		while (display.readAndDispatch()) {
			// runs it
		}
		return message.toString();
	}

	private static void click(Button button) {
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** The first control of the type under parent whose text starts so (any, for null). */
	private static <T extends Control> T find(Control parent, Class<T> type, String text) {
		for (T c : findAll(parent, type)) {
			String t = c instanceof Button ? ((Button) c).getText() : c instanceof Label ? ((Label) c).getText() : "";
			if (text == null || t.startsWith(text)) {
				return c;
			}
		}
		return null;
	}
}
