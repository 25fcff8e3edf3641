package gov.zenvirio.dart.jaguar.editors;

import org.eclipse.osgi.util.NLS;

/**
 * Messages of the source editor's Save As paths, read from TextEditorMessages.properties beside
 * this class.
 */
public class TextEditorMessages extends NLS {

	private static final String BUNDLE_NAME = "gov.zenvirio.dart.jaguar.editors.TextEditorMessages";

	public static String AbstractDecoratedTextEditor_error_saveAs_title;
	/** A pattern whose {0} is the reason the save failed. */
	public static String AbstractDecoratedTextEditor_error_saveAs_message;

	static {
		NLS.initializeMessages(BUNDLE_NAME, TextEditorMessages.class);
	}

	private TextEditorMessages() {
	}
}
