/*
 * Value token for text of no recognised kind, stored unchanged with its offsets.
 */
package gov.zenvirio.dart.jaguar.core.parse;

public class UnknownParseObject extends ValueParseObject {
    public UnknownParseObject(final String value, final int startOffset,
            final int endOffset) {
    	super(value, startOffset, endOffset);
    }
}
