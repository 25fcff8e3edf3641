/*
 * Offers a hyperlink on the value of a pointer keyword. The element nearest the offset is found
 * through the completion processor's lookup. A link is offered only if the element's name contains
 * "_pointer" and its value is non-empty, and only over the value text. Each other case returns
 * null, meaning no link here.
 */
package gov.zenvirio.dart.jaguar.editors.partition2.hyperlink;

import gov.zenvirio.dart.jaguar.core.model.ModelElement;
import gov.zenvirio.dart.jaguar.editors.partition2.JaguarCompletionProcessor;
import gov.zenvirio.dart.jaguar.editors.partition2.JaguarTextEditor;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;

public class MyHyperlinkDetector implements IHyperlinkDetector {

	JaguarCompletionProcessor jaguarCompletionProcessor;
	JaguarTextEditor jaguarEditor;

	public MyHyperlinkDetector(
			JaguarCompletionProcessor jaguarCompletionProcessor, JaguarTextEditor _jaguarEditor) {
		this.jaguarCompletionProcessor = jaguarCompletionProcessor;
		jaguarEditor = _jaguarEditor;
	}

	public IHyperlink[] detectHyperlinks(ITextViewer textViewer,
			IRegion region, boolean canShowMultipleHyperlinks) {
		IDocument doc = jaguarEditor.getDocumentProvider().getDocument(jaguarEditor.getEditorInput());
		ModelElement e = JaguarCompletionProcessor.getClosestElementAtOffset(region.getOffset(), doc, jaguarEditor);
		// An empty value is rejected here, so the link region built below never has zero length.
		if (e == null || !e.getName().contains("_pointer") || e.getInstance_value().length() == 0)
			return null;
		// The value starts after the keyword, past any spaces and '='. The cursor may lie anywhere
		// on it, so for a keyword at 10 of length 6 and "= abc", offsets 19 to 21 qualify.
		int start = e.getOffset() + e.getKeywordLength();
		try {
			// The scan stops at the document end, so getChar is only asked for offsets inside the
			// text.
			while (start < doc.getLength() && (Character.isWhitespace(doc.getChar(start)) || doc.getChar(start) == '='))
				start++;
		} catch (BadLocationException ex) {
			return null;
		}
		// Only an offset inside the value counts; one on the keyword, spaces or '=' gives no link.
		// The region's length comes from the model's value, not from scanning the text.
		if (region.getOffset() >= start && region.getOffset() < start + e.getInstance_value().length()) {
			//get the region of the instance_value only for hyperlink
			Region reg = new Region(start, e.getInstance_value().length());
			return new IHyperlink[] { new MyHyperLink(reg, e, jaguarEditor) };
		}
		
		return null;
	}
}
