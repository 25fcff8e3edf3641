package gov.zenvirio.dart.jaguar.editors.partition2.strategy;

import gov.zenvirio.dart.jaguar.core.model.ModelMain;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextUtilities;

/**
 * Indents a new line of a deck: it starts with the indentation of the line where Enter was
 * pressed, one level (four spaces, as the formatter writes them) deeper when that line starts a
 * section such as "method" or "variables".
 */
public class MyAutoEditStrategy implements IAutoEditStrategy {

	private static final String INDENT = "    ";

	public void customizeDocumentCommand(IDocument document, DocumentCommand command) {
		if (command.length != 0 || command.text == null
				|| TextUtilities.equals(document.getLegalLineDelimiters(), command.text) == -1) {
			return;
		}
		try {
			IRegion line = document.getLineInformationOfOffset(command.offset);
			// only the text before the cursor belongs to the line that stays above
			String before = document.get(line.getOffset(), command.offset - line.getOffset());
			int end = 0;
			while (end < before.length() && (before.charAt(end) == ' ' || before.charAt(end) == '\t')) {
				end++;
			}
			StringBuilder text = new StringBuilder(command.text).append(before.substring(0, end));
			String firstWord = before.substring(end).split("[\\s=,]+")[0];
			for (ModelMain.SECTION section : ModelMain.SECTION.values()) {
				if (section.name().equalsIgnoreCase(firstWord)) {
					text.append(INDENT);
					break;
				}
			}
			command.text = text.toString();
		} catch (BadLocationException e) {
			// leave the command as typed
		}
	}
}
