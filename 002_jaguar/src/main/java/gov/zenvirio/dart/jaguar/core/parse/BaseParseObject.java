package gov.zenvirio.dart.jaguar.core.parse;

/**
 * One token read from a deck: its text and where it lies in the document. The start is the
 * offset of the token's first character; the end is the offset just past the separators that
 * follow it.
 */
public class BaseParseObject {
	private final String value;
	private final int startOffset;
	private final int endOffset;

	public BaseParseObject(final String value, final int startOffset,
			final int endOffset) {
		this.value = value;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

	public String getValue() {
		return value;
	}

	public int getStartOffset() {
		return startOffset;
	}
}
