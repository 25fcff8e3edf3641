package gov.zenvirio.dart.jaguar.editors;

import gov.zenvirio.dart.jaguar.JaguarPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Drains one stream of a child process on its own thread, so the child never stalls on a full
 * pipe. Every line read is kept, with a "\n" after it, in this gobbler's text (toString) and in
 * the text shared by all gobblers (getStaticBufferedString). Kind 1 (stdout) also writes each line
 * to the console as a normal message, kind 2 (stderr) as an error; kind -1 only captures. A
 * callback, when given, receives each captured line (a String ending in "\n") as it is read.
 */
public class StreamGobbler extends Thread {

	/** All lines captured by any gobbler since the last clearConsole. */
	private static final StringBuffer staticBuffer = new StringBuffer();

	private final InputStream is;
	private final int kind;
	private final StreamGobblerCallback callback;
	private final StringBuffer buffer = new StringBuffer();

	public StreamGobbler(InputStream is, int kind) {
		this(is, kind, null);
	}

	public StreamGobbler(InputStream is, int kind, StreamGobblerCallback callback) {
		this.is = is;
		this.kind = kind;
		this.callback = callback;
		setName("StreamGobbler " + kind);
	}

	public void run() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = reader.readLine()) != null) {
				String text = line + "\n";
				buffer.append(text);
				staticBuffer.append(text);
				if (kind == 1 || kind == 2) {
					ConsoleDisplayMgr.getDefault().println(line, kind);
				}
				if (callback != null) {
					callback.run(text);
				}
			}
			reader.close();
		} catch (IOException e) {
			JaguarPlugin.logError("Error reading process output", e);
		}
	}

	/**
	 * Empties the console and the text shared by all gobblers.
	 */
	public void clearConsole() {
		staticBuffer.setLength(0);
		ConsoleDisplayMgr.getDefault().clear();
	}

	public static String getStaticBufferedString() {
		return staticBuffer.toString();
	}

	/**
	 * The text this gobbler has captured so far.
	 */
	public String toString() {
		return buffer.toString();
	}
}
