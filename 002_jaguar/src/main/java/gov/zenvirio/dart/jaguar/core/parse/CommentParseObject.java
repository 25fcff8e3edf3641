/*
 * Parse token for comment text, with its value and start and end offsets.
 */
package gov.zenvirio.dart.jaguar.core.parse;

public class CommentParseObject extends BaseParseObject {
    public CommentParseObject(final String value, final int startOffset,
            final int endOffset) {
    	super(value, startOffset, endOffset);
    }
}
