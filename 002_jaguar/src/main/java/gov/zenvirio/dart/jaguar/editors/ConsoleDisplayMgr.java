package gov.zenvirio.dart.jaguar.editors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * The plug-in's message console in the Console view. The most recently created one is the default
 * that the rest of the code writes to. Messages are written through console streams, so println
 * and clear may be called from any thread.
 */
public class ConsoleDisplayMgr extends MessageConsole {

	/** kind of an error message, shown in red; 1 is a normal message */
	private static final int MSG_ERROR = 2;

	private static ConsoleDisplayMgr defaultConsole = null;

	private final MessageConsoleStream normalStream;
	private final MessageConsoleStream errorStream;

	/**
	 * Creates the console with the given title, adds it to the Console view and makes it the
	 * default.
	 */
	public ConsoleDisplayMgr(String name) {
		super(name, null);
		normalStream = newMessageStream();
		errorStream = newMessageStream();
		// An error brings the console to the front.
		errorStream.setActivateOnWrite(true);
		defaultConsole = this;
		ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { this });
		ConsolePlugin.getDefault().getConsoleManager().showConsoleView(this);
		// System colors can only be read on the UI thread.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				errorStream.setColor(Display.getDefault().getSystemColor(SWT.COLOR_RED));
			}
		});
	}

	public static ConsoleDisplayMgr getDefault() {
		return defaultConsole;
	}

	/**
	 * Writes the message as a line; kind MSG_ERROR (2) writes it as an error, any other kind as a
	 * normal message. Off the UI thread the line is posted to it, as the callers post their own
	 * messages and clear: a process's output read while the UI thread waits for the process then
	 * comes after the clear posted before it started, not before (where the clear would wipe it).
	 */
	public void println(final String msg, int kind) {
		final MessageConsoleStream stream = kind == MSG_ERROR ? errorStream : normalStream;
		if (Display.getCurrent() != null) {
			stream.println(msg);
		} else {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					stream.println(msg);
				}
			});
		}
	}

	/**
	 * Removes all text from the console.
	 */
	public void clear() {
		clearConsole();
	}
}
