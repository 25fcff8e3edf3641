package gov.zenvirio.dart.jaguar.editors.partition2.scanner;

import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;

/**
 * Splits a deck into partitions the way core.Importer reads its tokens: a # comment runs to the
 * end of its line, and a '...' or "..." string ends at the next matching quote on the same line.
 * Everything else (keywords, numbers, = and , separators) stays in the default content type,
 * which is the only type that gets content assist, formatting and the deck auto-indent.
 */
public class JaguarPartitionScanner extends RuleBasedPartitionScanner {

	private final static String JAGUAR_COMMENT = "__jaguar_comment";
	private final static String JAGUAR_SINGLE_QUOTE_STRING = "__jaguar_single_quote_string";
	private final static String JAGUAR_DOUBLE_QUOTE_STRING = "__jaguar_double_quote_string";

	/**
	 * The partition content types, not counting IDocument.DEFAULT_CONTENT_TYPE.
	 */
	public final static String[] PARTITION_CONTENTTYPES = new String[] { JAGUAR_COMMENT,
			JAGUAR_SINGLE_QUOTE_STRING, JAGUAR_DOUBLE_QUOTE_STRING };

	public JaguarPartitionScanner() {
		// No escape character: a deck string ends at the first matching quote.
		IPredicateRule[] rules = new IPredicateRule[] {
				new EndOfLineRule("#", new Token(JAGUAR_COMMENT)),
				new SingleLineRule("'", "'", new Token(JAGUAR_SINGLE_QUOTE_STRING)),
				new SingleLineRule("\"", "\"", new Token(JAGUAR_DOUBLE_QUOTE_STRING)) };
		setPredicateRules(rules);
	}
}
