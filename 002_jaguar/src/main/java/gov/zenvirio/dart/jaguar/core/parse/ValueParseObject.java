/*
 * Base of the value tokens that KeywordGroup collects after a keyword.
 */
package gov.zenvirio.dart.jaguar.core.parse;

public class ValueParseObject extends BaseParseObject {
	public ValueParseObject(final String value, final int startOffset,
			final int endOffset) {
		super(value, startOffset, endOffset);
    }
}
