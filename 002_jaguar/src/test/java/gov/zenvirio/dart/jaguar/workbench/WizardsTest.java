/*
 * Drives the plugin's wizards and the welcome page through their real widgets and checks what they
 * show and the files they write. Each wizard is opened in a WizardDialog that does not block, so
 * the test thread keeps going and fires Selection events on buttons and fields found by their
 * label or text, as clicks would. Dialogs that open modally from inside a call are handled by
 * later(), which queues a runnable on the display that retries until the dialog shows, keeps any
 * failure in a static field, and done() rethrows it once the modal call returns. Tests that set
 * the dakota_path or template_path preference reset it to its default in a finally block, and
 * editors opened by Finish are closed by name.
 */
package gov.zenvirio.dart.jaguar.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.zenvirio.dart.jaguar.JaguarPlugin;
import gov.zenvirio.dart.jaguar.JaguarPreferencePage;
import gov.zenvirio.dart.jaguar.editors.JaguarEditor;
import gov.zenvirio.dart.jaguar.wizard.LHS.LHSWizard;
import gov.zenvirio.dart.jaguar.wizard.newInputDeckFromTemplate.NewInputDeckFromTemplateWizard;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.intro.IIntroManager;
import org.eclipse.ui.intro.config.IntroURLFactory;
import org.junit.jupiter.api.Test;

/**
 * The LHS wizard's pre-run and post-run, the new deck from a template, and the
 * welcome page's links, each driven through its pages' widgets in a non-blocking WizardDialog.
 */
public class WizardsTest {

	/** The preferences link, the run matrix from the pre-run, the deck and the matrix saved as .csv and opened. */
	@Test
	public void preRunSavesDeckAndCsvMatrix() throws Throwable {
		Path dir = Files.createTempDirectory("prerun");
		WizardDialog dialog = open("gov.zenvirio.dart.jaguar.wizard.LHS.LHSWizard");
		try {
			Class<?>[] shown = new Class<?>[1];
			// The link opens a modal PreferenceDialog whose event loop holds the notifyListeners
			// call below, so the check has to run inside that loop: it records the selected page's
			// class and closes the dialog, which lets the call return.
			later(() -> {
				PreferenceDialog prefs = (PreferenceDialog) dialogShell(PreferenceDialog.class).getData();
				shown[0] = prefs.getSelectedPage().getClass();
				prefs.close();
			});
			JaguarWorkbenchTest.findAll(page(dialog), Link.class).get(0).notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
			// If the dialog never showed, nothing is recorded, shown[0] stays null and the
			// assertion below fails instead.
			done();
			assertEquals(JaguarPreferencePage.class, shown[0]);

			press(dialog, "Next >");
			// The field is found by its current value "10" and set to 4, so the matrix has a
			// header line and 4 rows, which is why 5 lines are expected here and in the .csv.
			text(page(dialog), "10").setText("4");
			press(dialog, "Next >");
			List<Text> texts = JaguarWorkbenchTest.findAll(page(dialog), Text.class);
			Text output = texts.get(0);
			// The run fills the output later, so this polls until the page is complete and the
			// column header x1 has appeared.
			assertTrue(JaguarWorkbenchTest.spin(() -> dialog.getCurrentPage().isPageComplete() && output.getText().contains("x1")));
			// Cutting at x1 drops the text above the matrix, so the count below is header plus
			// samples: 1 + 4 = 5.
			String matrix = output.getText().substring(output.getText().indexOf("x1"));
			assertEquals(5, matrix.trim().split("\n").length, matrix);

			select(button(page(dialog), "Save input file"), true);
			texts.get(1).setText(dir + "/lhs");
			// A name with no dot is refused, and so is v1.0/lhs, whose only dot is in a folder
			// name: only the last path segment counts as having an extension.
			assertEquals("File must have an extension", dialog.getCurrentPage().getErrorMessage());
			texts.get(1).setText(dir + "/v1.0/lhs");
			assertEquals("File must have an extension", dialog.getCurrentPage().getErrorMessage());
			texts.get(1).setText(dir + "/lhs.i");
			select(button(page(dialog), "Save run matrix to file"), true);
			texts.get(2).setText(dir + "/v1.0/lhs");
			// Checking CSV gives the run matrix path a .csv extension: dir/v1.0/lhs becomes
			// dir/v1.0/lhs.csv, the folder's dot left as it is.
			select(button(page(dialog), "CSV (Comma-separated values) for Excel"), true);
			assertEquals(dir + "/v1.0/lhs.csv", texts.get(2).getText());
			texts.get(2).setText(dir + "/lhs.i");
			assertEquals("Input and run matrix filenames must be different!", dialog.getCurrentPage().getErrorMessage());
			// Selecting CSV again swaps the .i for .csv, so dir/lhs.i becomes dir/lhs.csv and the
			// name clash goes away.
			select(button(page(dialog), "CSV (Comma-separated values) for Excel"), true);
			assertEquals(dir + "/lhs.csv", texts.get(2).getText());
			press(dialog, "Finish");
		} finally {
			dialog.close();
		}
		// The regex accepts either "samples = 4" or "samples 4"; the \b keeps a value such as 40
		// from matching.
		assertTrue(Files.readString(dir.resolve("lhs.i")).matches("(?s).*samples\\s*=?\\s*4\\b.*"));
		List<String> csv = Files.readAllLines(dir.resolve("lhs.csv"));
		assertEquals("x1,x2", csv.get(0));
		assertEquals(5, csv.size());
		for (String name : new String[] { "lhs.i", "lhs.csv" }) {
			closeEditor(name);
		}
	}

	/** A missing .dat is refused; with the responses, the post-run's correlations are shown. */
	@Test
	public void postRunShowsCorrelationsAndRefusesMissingDat() throws Throwable {
		Path dir = Files.createTempDirectory("postrun");
		// The wizard's bundled deck is the pre-run input here; runs.dat holds a header and three
		// rows of x1, x2 and a response y.
		Path deck = Files.copy(bundleFile("src/gov/zenvirio/dart/jaguar/wizard/LHS/LHSWizard.i").toPath(), dir.resolve("lhs.i"));
		Path dat = Files.writeString(dir.resolve("runs.dat"), "x1 x2 y\n0.1 0.5 1\n0.5 0.2 5\n0.9 0.8 9\n");
		WizardDialog dialog = open("gov.zenvirio.dart.jaguar.wizard.LHS.LHSWizard");
		try {
			Button preRun = button(page(dialog), "Step #1: Pre-run (variables generation before post-run)");
			// Only the pre-run button's event is fired, after both buttons already hold their new
			// state, so a listener reading them sees the post-run step chosen.
			button(page(dialog), "Step #2: Post-run (already completed pre-run earlier)").setSelection(true);
			select(preRun, false);
			press(dialog, "Next >");
			List<Text> files = JaguarWorkbenchTest.findAll(page(dialog), Text.class);
			files.get(0).setText(deck.toString());
			files.get(1).setText(dir + "/missing.dat");
			assertEquals("Post-run file does not exist\n", dialog.getCurrentPage().getErrorMessage());
			// While the .dat is missing, the error message ends in a newline and Next stays
			// disabled.
			assertFalse(button(dialog.getShell(), "Next >").isEnabled());
			files.get(1).setText(dat.toString());
			press(dialog, "Next >");
			Text output = JaguarWorkbenchTest.findAll(page(dialog), Text.class).get(0);
			assertTrue(JaguarWorkbenchTest.spin(() -> dialog.getCurrentPage().isPageComplete() && output.getText().contains("x2")));
			// The correlation table must have a row for x1 whose first value is 1.0000.
			assertTrue(output.getText().matches("(?s).*Correlation.*\nx1 +1\\.0000\n.*"), output.getText());
			press(dialog, "Finish");
		} finally {
			dialog.close();
		}
	}

	/**
	 * Pre-run and post-run: dakota_path as a bare name (found on the PATH) or in a folder with a
	 * space runs; a run that fails without a word on stderr or cannot start is an error.
	 */
	@Test
	public void dakotaOfPreferenceRunsAndFailedRunsShowAsErrors() throws Throwable {
		Path dir = Files.createTempDirectory("dakotas");
		Path deck = Files.copy(bundleFile("src/gov/zenvirio/dart/jaguar/wizard/LHS/LHSWizard.i").toPath(), dir.resolve("lhs.i"));
		Path dat = Files.writeString(dir.resolve("runs.dat"), "x1 x2 y\n0.1 0.5 1\n0.5 0.2 5\n0.9 0.8 9\n");
		Files.createDirectories(dir.resolve("dak ota/bin"));
		// Pairs of path and script body, hence the step of 2: "dak ota/bin/dakota" passes its
		// arguments on to dakota from the PATH, to run from a folder with a space, and "failing"
		// exits with 3 without writing to stderr; "missing" is never created, so that run cannot
		// start.
		String[] scripts = { "dak ota/bin/dakota", "exec dakota \"$@\"", "failing", "exit 3" };
		for (int i = 0; i < scripts.length; i += 2) {
			Files.writeString(dir.resolve(scripts[i]), "#!/bin/sh\n" + scripts[i + 1] + "\n").toFile().setExecutable(true);
		}
		// dakota_path, then whether the pre-run and the post-run succeed
		Object[][] cases = { { "dakota", true, true }, { dir + "/dak ota/bin/dakota", true, true }, { dir + "/failing", false, false },
				{ dir + "/missing", false, false } };
		try {
			for (Object[] c : cases) {
				JaguarPlugin.getDefault().getPreferenceStore().setValue("dakota_path", (String) c[0]);
				// post 0 runs the pre-run and post 1 the post-run, each in its own dialog with the
				// same dakota_path.
				for (int post = 0; post < 2; post++) {
					WizardDialog dialog = open("gov.zenvirio.dart.jaguar.wizard.LHS.LHSWizard");
					try {
						if (post == 1) {
							button(page(dialog), "Step #2: Post-run (already completed pre-run earlier)").setSelection(true);
							select(button(page(dialog), "Step #1: Pre-run (variables generation before post-run)"), false);
						}
						press(dialog, "Next >");
						if (post == 1) {
							JaguarWorkbenchTest.findAll(page(dialog), Text.class).get(0).setText(deck.toString());
							JaguarWorkbenchTest.findAll(page(dialog), Text.class).get(1).setText(dat.toString());
						}
						press(dialog, "Next >");
						IWizardPage page = dialog.getCurrentPage();
						Text output = JaguarWorkbenchTest.findAll(page(dialog), Text.class).get(0);
						String what = c[0] + (post == 1 ? " post-run\n" : " pre-run\n");
						// && binds tighter than ||, so the wait ends on an error, or on a complete
						// page whose output shows x2; the message names the path and the step.
						assertTrue(JaguarWorkbenchTest.spin(() -> page.getErrorMessage() != null || page.isPageComplete() && output.getText().contains("x2")), what + output.getText());
						// c[1 + post] picks the expected outcome for the step: for the failing
						// script both columns are false, so either run must end incomplete or with
						// an error.
						assertEquals(c[1 + post], page.isPageComplete() && page.getErrorMessage() == null, what + output.getText());
						// the run's last queued steps, before the dialog goes
						JaguarWorkbenchTest.spin(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Running DAKOTA")));
						// readAndDispatch returns false once no event is pending, so the loop ends
						// when the queue is empty.
						while (Display.getCurrent().readAndDispatch()) {
							// runs them
						}
					} finally {
						dialog.close();
					}
				}
			}
		} finally {
			JaguarPlugin.getDefault().getPreferenceStore().setToDefault("dakota_path");
		}
	}

	/** A template of the template_path folder becomes a new deck of the name typed, opened in the Jaguar editor; a name needs an extension. */
	@Test
	public void newDeckFromTemplateOpensInJaguarEditor() throws Throwable {
		Path templates = Files.createTempDirectory("templates");
		Path template = Files.copy(bundleFile("src/gov/zenvirio/dart/jaguar/wizard/LHS/LHSWizard.i").toPath(),
				templates.resolve("study.dak"));
		JaguarPlugin.getDefault().getPreferenceStore().setValue("template_path", templates.toString());
		WizardDialog dialog = open("gov.zenvirio.dart.jaguar.wizard.newInputDeckFromTemplate.NewInputDeckFromTemplateWizard");
		try {
			// With template_path pointing at the temporary folder, study.dak must be the first
			// entry in the list.
			org.eclipse.swt.widgets.List list = JaguarWorkbenchTest.findAll(page(dialog), org.eclipse.swt.widgets.List.class).get(0);
			assertEquals("study.dak", list.getItem(0));
			list.setSelection(0);
			// setSelection on an SWT List sends no event, so the Selection event is sent by hand
			// for the page to take the choice.
			list.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
			press(dialog, "Next >");
			Text name = JaguarWorkbenchTest.findAll(page(dialog), Text.class).get(0);
			name.setText(templates + "/deck");
			// Only the start is compared, so any text after it in the message is ignored.
			assertTrue(dialog.getCurrentPage().getErrorMessage().startsWith("Error: File must have an extension"));
			name.setText(templates + "/v1.0/deck");
			assertTrue(dialog.getCurrentPage().getErrorMessage().startsWith("Error: File must have an extension"));
			assertFalse(button(dialog.getShell(), "Finish").isEnabled());
			name.setText(templates + "/deck.in");
			press(dialog, "Finish");
		} finally {
			dialog.close();
			JaguarPlugin.getDefault().getPreferenceStore().setToDefault("template_path");
		}
		IEditorPart editor = activePage().getActiveEditor();
		assertTrue(editor instanceof JaguarEditor);
		assertEquals("deck.in", editor.getEditorInput().getName());
		// The new deck's text must equal the template's.
		assertEquals(Files.readString(template), Files.readString(templates.resolve("deck.in")));
		activePage().closeEditor(editor, false);
	}

	/** The welcome page's links run the two wizards; a cancelled one leaves it open, a finished one closes it. */
	@Test
	public void welcomePageLinksRunTheWizards() throws Throwable {
		String content = Files.readString(bundleFile("intro/introContent.xml").toPath());
		List<String> links = new ArrayList<>();
		// The runAction URLs are attribute values in XML, so &amp; is turned back into & before
		// each URL is run; exactly two are expected.
		Matcher m = Pattern.compile("url=\"(http://org.eclipse.ui.intro/runAction[^\"]*)\"").matcher(content);
		while (m.find()) {
			links.add(m.group(1).replace("&amp;", "&"));
		}
		assertEquals(2, links.size());
		IIntroManager intros = PlatformUI.getWorkbench().getIntroManager();
		intros.showIntro(PlatformUI.getWorkbench().getActiveWorkbenchWindow(), false);
		assertNotNull(intros.getIntro());

		IWizard[] ran = new IWizard[2];
		// The first link opens its wizard modally; it is cancelled from inside the dialog's loop,
		// and the intro must stay open.
		later(() -> {
			WizardDialog d = (WizardDialog) dialogShell(WizardDialog.class).getData();
			ran[0] = d.getCurrentPage().getWizard();
			press(d, "Cancel");
		});
		IntroURLFactory.createIntroURL(links.get(0)).execute();
		done();
		assertTrue(ran[0] instanceof NewInputDeckFromTemplateWizard);
		assertNotNull(intros.getIntro());

		Path deck = Files.createTempDirectory("welcome").resolve("study.i");
		// The second link's wizard is finished with sample generation off and the deck saved to a
		// temporary file; after that the intro must be closed and the file must hold
		// uniform_uncertain.
		later(() -> {
			WizardDialog d = (WizardDialog) dialogShell(WizardDialog.class).getData();
			ran[1] = d.getCurrentPage().getWizard();
			press(d, "Next >");
			button(page(d), "Generate samples").setSelection(false);
			select(button(page(d), "Save input file:"), true);
			// The last Text field of the page is taken as the one for the input file path.
			JaguarWorkbenchTest.findAll(page(d), Text.class).get(JaguarWorkbenchTest.findAll(page(d), Text.class).size() - 1).setText(deck.toString());
			press(d, "Finish");
		});
		IntroURLFactory.createIntroURL(links.get(1)).execute();
		done();
		assertTrue(ran[1] instanceof LHSWizard);
		assertNull(intros.getIntro());
		assertTrue(Files.readString(deck).contains("uniform_uncertain"));
		closeEditor("study.i");
	}

	/** Opens the new-file wizard of that id as File > New > Other... does. */
	private static WizardDialog open(String id) throws CoreException {
		IWorkbenchWizard wizard = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(id).createWizard();
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		// With blocking off, open returns right after showing the dialog, so the test can go on to
		// drive it from the same thread.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	private static Control page(WizardDialog dialog) {
		return dialog.getCurrentPage().getControl();
	}

	/** Presses a button of the dialog, which must be enabled. */
	private static void press(WizardDialog dialog, String label) {
		Button b = button(dialog.getShell(), label);
		// The check is made first because an event sent with notifyListeners reaches the listeners
		// even on a disabled button.
		assertTrue(b.isEnabled(), label);
		b.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
	}

	/** Sets a check box or radio button as a click does, with its selection event. */
	private static void select(Button b, boolean on) {
		b.setSelection(on);
		b.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
	}

	private static Button button(Control root, String label) {
		// The & mnemonic marker is stripped from each label, so "&Next >" matches "Next >"; with
		// no match, orElseThrow ends the test.
		return JaguarWorkbenchTest.findAll(root, Button.class).stream().filter(b -> b.getText().replace("&", "").equals(label)).findFirst().orElseThrow();
	}

	/**
	 * Returns the first Text whose whole content equals value.
	 */
	private static Text text(Control root, String value) {
		return JaguarWorkbenchTest.findAll(root, Text.class).stream().filter(t -> t.getText().equals(value)).findFirst().orElseThrow();
	}

	/** The open shell of a dialog of that class. */
	private static Shell dialogShell(Class<?> type) {
		for (Shell s : Display.getCurrent().getShells()) {
			// Only visible shells count, and a JFace dialog's shell carries the dialog as its
			// data; when none matches, the IllegalStateException thrown below is what later()
			// reads as not open yet.
			if (s.isVisible() && type.isInstance(s.getData())) {
				return s;
			}
		}
		throw new IllegalStateException("no " + type.getSimpleName() + " open");
	}

	/**
	 * Shared by later() and done(); each call to later() clears it, so a failure left by an
	 * earlier test is not rethrown.
	 */
	private static Throwable failure;

	/**
	 * Runs r from the event loop of the modal dialog that the next call opens (again while r finds
	 * none open); a failure closes the dialogs, and done() throws it.
	 */
	private static void later(Runnable r) {
		failure = null;
		// asyncExec runs the runnable at the next dispatch, which happens inside the modal loop of
		// the dialog that the test's next call opens.
		Display.getCurrent().asyncExec(new Runnable() {
			int tries = 100;

			public void run() {
				try {
					r.run();
				} catch (IllegalStateException notOpenYet) {
					if (--tries > 0) {
						Display.getCurrent().timerExec(100, this);
					}
				} catch (RuntimeException | AssertionError e) {
					// The failure is kept and every open dialog is closed, so the blocked call
					// returns and done() can throw it.
					failure = e;
					for (Shell s : Display.getCurrent().getShells()) {
						if (s.getData() instanceof Dialog) {
							((Dialog) s.getData()).close();
						}
					}
				}
			}
		});
	}

	private static void done() throws Throwable {
		if (failure != null) {
			throw failure;
		}
	}

	private static File bundleFile(String path) throws Exception {
		// The path is taken relative to the folder or jar of the plugin's installed bundle.
		return new File(FileLocator.getBundleFile(Platform.getBundle("gov.zenvirio.dart.jaguar")), path);
	}

	private static IWorkbenchPage activePage() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** Closes the open editor of that name, which must be there. */
	private static void closeEditor(String name) {
		// Matches on the editor tab's name; when there is no such editor the test fails with an
		// AssertionError naming it.
		IEditorReference ref = Arrays.stream(activePage().getEditorReferences()).filter(r -> r.getName().equals(name))
				.findFirst().orElseThrow(() -> new AssertionError("no editor " + name));
		// getEditor(false) does not restore the editor, and false closes it without saving.
		activePage().closeEditor(ref.getEditor(false), false);
	}
}
