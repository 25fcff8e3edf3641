/*
 * Value token whose text has each double quote replaced by a single quote before it is stored.
 */
package gov.zenvirio.dart.jaguar.core.parse;

public class QuoteParseObject extends ValueParseObject {
    public QuoteParseObject(final String value, final int startOffset,
            final int endOffset) {
    	super(value.replaceAll("\"","'"), startOffset, endOffset);
    }
}
