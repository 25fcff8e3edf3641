/*
 * Parse token for a keyword; KeywordGroup splits its contents around the first one.
 */
package gov.zenvirio.dart.jaguar.core.parse;

public class KeywordParseObject extends BaseParseObject {
    public KeywordParseObject(final String value, final int startOffset,
            final int endOffset) {
    	super(value, startOffset, endOffset);
    }
}
