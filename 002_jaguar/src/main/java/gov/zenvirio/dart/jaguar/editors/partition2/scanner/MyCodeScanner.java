package gov.zenvirio.dart.jaguar.editors.partition2.scanner;

import gov.zenvirio.dart.jaguar.editors.partition2.provider.MyColorProvider;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWhitespaceDetector;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;

/**
 * Colors deck text by the tokens core.Importer reads: # comments, quoted strings, numbers (and
 * the ? placeholder) as values, and words of letters, digits and _ as keywords. Separators and
 * anything else keep the default color.
 */
public class MyCodeScanner extends RuleBasedScanner {

	final static RGB KEYWORD = new RGB(127, 0, 85);
	final static RGB VALUE = new RGB(0, 128, 128);
	final static RGB STRING = new RGB(42, 0, 255);
	final static RGB COMMENT = new RGB(63, 127, 95);

	public MyCodeScanner(MyColorProvider provider) {
		IToken keyword = new Token(new TextAttribute(provider.getColor(KEYWORD), null, SWT.BOLD));
		IToken value = new Token(new TextAttribute(provider.getColor(VALUE)));
		IToken string = new Token(new TextAttribute(provider.getColor(STRING)));
		IToken comment = new Token(new TextAttribute(provider.getColor(COMMENT)));

		IRule[] rules = new IRule[] {
				new EndOfLineRule("#", comment),
				new SingleLineRule("'", "'", string),
				new SingleLineRule("\"", "\"", string),
				new WhitespaceRule(new IWhitespaceDetector() {
					public boolean isWhitespace(char c) {
						return Character.isWhitespace(c);
					}
				}),
				new NumberValueRule(value),
				new WordRule(new IWordDetector() {
					public boolean isWordStart(char c) {
						return isWordChar(c);
					}

					public boolean isWordPart(char c) {
						return isWordChar(c);
					}
				}, keyword) };
		// Text no rule claims keeps the editor's own foreground color.
		setRules(rules);
	}

	static boolean isWordChar(int c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
	}

	/**
	 * A number such as 5, -0.25, 1.e-3 or 2E+10, or the lone ? placeholder. A digit run that runs
	 * on into letters or _ (1st) is left to the keyword rule, as the Importer reads it.
	 */
	private static class NumberValueRule implements IRule {
		private final IToken token;

		NumberValueRule(IToken token) {
			this.token = token;
		}

		public IToken evaluate(ICharacterScanner scanner) {
			int read = 0;
			int c = scanner.read();
			read++;
			if (c == '?') {
				return token;
			}
			if (c == '-') {
				c = scanner.read();
				read++;
			}
			int digits = 0;
			while (c >= '0' && c <= '9') {
				digits++;
				c = scanner.read();
				read++;
			}
			if (c == '.') {
				c = scanner.read();
				read++;
				while (c >= '0' && c <= '9') {
					digits++;
					c = scanner.read();
					read++;
				}
			}
			if (digits > 0 && (c == 'e' || c == 'E')) {
				c = scanner.read();
				read++;
				if (c == '-' || c == '+') {
					c = scanner.read();
					read++;
				}
				int expDigits = 0;
				while (c >= '0' && c <= '9') {
					expDigits++;
					c = scanner.read();
					read++;
				}
				// an e without exponent digits makes the run a word, not a number
				if (expDigits == 0) {
					digits = 0;
				}
			}
			if (digits == 0 || isWordChar(c)) {
				for (int i = 0; i < read; i++) {
					scanner.unread();
				}
				return Token.UNDEFINED;
			}
			// the character after the number is not part of it
			scanner.unread();
			return token;
		}
	}
}
