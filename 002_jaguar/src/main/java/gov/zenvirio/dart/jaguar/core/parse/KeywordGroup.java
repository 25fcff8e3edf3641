/*
 * Holds the parse objects of one statement in source order and splits them by position around the
 * first KeywordParseObject. Comments before that keyword are pre-keyword comments, and values or
 * comments after it are post-keyword. Every method rescans the list on each call; values placed
 * before the keyword are ignored.
 */
package gov.zenvirio.dart.jaguar.core.parse;

import java.util.ArrayList;

public class KeywordGroup extends ArrayList<BaseParseObject> {
	
	/**
	 * True if any element is a keyword token.
	 */
	public boolean hasKeyword() {
		for (BaseParseObject obj : this) {
			if (obj instanceof KeywordParseObject) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the first keyword token, or null.
	 */
	public KeywordParseObject getKeyword() {
		for (BaseParseObject obj : this) {
			if (obj instanceof KeywordParseObject) {
				return (KeywordParseObject) obj;
			}
		}
		return null;
	}
	
	/**
	 * The instanceof test also admits the number, quote, string and unknown subclasses.
	 */
	public ArrayList<BaseParseObject> getPostValues() {
		ArrayList<BaseParseObject> listOfValues = new ArrayList<BaseParseObject>();
		
		boolean foundKeyword = false;
		for (BaseParseObject obj : this) {
			if (obj instanceof ValueParseObject) {
				if (foundKeyword) {
					listOfValues.add(obj);
				}
			}
			else if (obj instanceof KeywordParseObject) {
				foundKeyword = true;
			}
		}
		
		return listOfValues;
	}
	
	/**
	 * Rebuilds the value text, turning each gap between offsets into spaces. For values "1" at
	 * offset 10 and "2" at offset 14, marker becomes 10, then 11 after "1", then three spaces are
	 * added before "2", giving "1   2". A value that starts before the marker gets no padding.
	 */
	public String getPostValueString() {
		StringBuffer sb = new StringBuffer();
		
		boolean foundKeyword = false;
		int marker = 0;
		for (BaseParseObject obj : this) {
			if (obj instanceof ValueParseObject) {
				if (foundKeyword) {
					if (marker==0) {
						marker = obj.getStartOffset();
					}
					for (int i = marker; i < obj.getStartOffset(); i++) {
						sb.append(" ");
					}
					sb.append(obj.getValue());
					marker = obj.getStartOffset() + obj.getValue().length();
				}
			}
			else if (obj instanceof KeywordParseObject) {
				foundKeyword = true;
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns 0 when no value follows the keyword.
	 */
	public int getPostValueStartOffset() {
		boolean foundKeyword = false;
		for (BaseParseObject obj : this) {
			if (obj instanceof ValueParseObject) {
				if (foundKeyword) {
					return obj.getStartOffset();
				}
			}
			else if (obj instanceof KeywordParseObject) {
				foundKeyword = true;
			}
		}
		
		return 0;
	}
	
	/**
	 * Without any keyword, every comment in the group is returned.
	 */
	public ArrayList<BaseParseObject> getPreKeywordComments() {
		ArrayList<BaseParseObject> listOfComments = new ArrayList<BaseParseObject>();
		
		for (BaseParseObject obj : this) {
			if (obj instanceof CommentParseObject) {
				listOfComments.add(obj);
				continue;
			}
			else if (obj instanceof KeywordParseObject) {
				return listOfComments;
			}
		}
		return listOfComments;
	}
	
	/**
	 * Each comment is followed by a newline.
	 */
	public String getPreKeywordCommentsString() {
		StringBuffer sb = new StringBuffer();
	
		for (BaseParseObject obj : this) {
			if (obj instanceof CommentParseObject) {
				sb.append(obj.getValue()).append('\n');
			}
			else if (obj instanceof KeywordParseObject) {
				return sb.toString();
			}
		}
		return sb.toString();
	}
	
	public ArrayList<BaseParseObject> getPostKeywordComments() {
		ArrayList<BaseParseObject> listOfComments = new ArrayList<BaseParseObject>();
		
		boolean foundKeyword = false;
		for (BaseParseObject obj : this) {
			if (obj instanceof CommentParseObject) {
				if (foundKeyword) {
					listOfComments.add(obj);
				}
			}
			else if (obj instanceof KeywordParseObject) {
				foundKeyword = true;
			}
		}
		
		return listOfComments;
	}
	
	/**
	 * Post-keyword comments are joined with no separator, unlike the newlines in the pre-keyword
	 * form.
	 */
	public String getPostKeywordCommentsString() {
		StringBuffer sb = new StringBuffer();
		
		boolean foundKeyword = false;
		for (BaseParseObject obj : this) {
			if (obj instanceof CommentParseObject) {
				if (foundKeyword) {
					sb.append(obj.getValue());
				}
			}
			else if (obj instanceof KeywordParseObject) {
				foundKeyword = true;
			}
		}
		
		return sb.toString();
	}

}
