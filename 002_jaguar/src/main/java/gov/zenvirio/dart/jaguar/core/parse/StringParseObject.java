/*
 * Value token for plain string text, stored unchanged with its start and end offsets.
 */
package gov.zenvirio.dart.jaguar.core.parse;

public class StringParseObject extends ValueParseObject {
    public StringParseObject(final String value, final int startOffset,
            final int endOffset) {
    	super(value, startOffset, endOffset);
    }
}
