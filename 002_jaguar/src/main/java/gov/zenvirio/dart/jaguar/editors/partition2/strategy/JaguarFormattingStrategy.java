package gov.zenvirio.dart.jaguar.editors.partition2.strategy;

import gov.zenvirio.dart.jaguar.core.Importer;
import gov.zenvirio.dart.jaguar.editors.InputDeckInstance;
import gov.zenvirio.dart.jaguar.editors.JaguarEditor;
import gov.zenvirio.dart.jaguar.editors.partition2.JaguarTextEditor;

import org.eclipse.jface.text.formatter.IFormattingStrategy;

/**
 * Formats a deck by reparsing its text against the NIDR grammar model and rebuilding its
 * indentation.
 */
public class JaguarFormattingStrategy implements IFormattingStrategy {

	protected static final String lineSeparator = System
			.getProperty("line.separator");
	private String initialIndentation;
	boolean lastTagWasOpening;
	JaguarTextEditor jaguarEditor;

	/**
	 * Creates a new strategy.
	 */
	public JaguarFormattingStrategy(JaguarTextEditor _jaguarEditor) {
		jaguarEditor = _jaguarEditor;
	}

	/*
	 * @see org.eclipse.jface.text.formatter.IFormattingStrategy#formatterStarts
	 * (java.lang.String)
	 */
	public void formatterStarts(String _initialIndentation) {
		initialIndentation = _initialIndentation;
	}

	/*
	 * @see org.eclipse.jface.text.formatter.IFormattingStrategy#format(java.
	 * lang.String, boolean, java.lang.String, int[])
	 */
	public String format(String content, boolean isLineStart,
			String indentation, int[] positions) {
		// Each call builds a fresh model from the given content alone, so the result does not
		// depend on the editor's open model.
		Importer i = new Importer(content, true);
		InputDeckInstance internalModel = new InputDeckInstance(
				JaguarEditor.getGrammarModelNIDR());
		// indent with four spaces instead of tabs
		// The regenerated text replaces the whole formatted content.
		return internalModel.generateIndentation2(i, "    ");
	}

	/*
	 * @see
	 * org.eclipse.jface.text.formatter.IFormattingStrategy#formatterStops()
	 */
	public void formatterStops() {
	}
}
