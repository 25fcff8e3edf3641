/*
 * Value token for numeric text, stored unchanged with its start and end offsets.
 */
package gov.zenvirio.dart.jaguar.core.parse;

public class NumberParseObject extends ValueParseObject {
    public NumberParseObject(final String value, final int startOffset,
            final int endOffset) {
    	super(value, startOffset, endOffset);
    }
}
