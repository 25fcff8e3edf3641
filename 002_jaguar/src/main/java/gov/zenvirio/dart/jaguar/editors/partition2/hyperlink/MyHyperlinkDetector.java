package gov.zenvirio.dart.jaguar.editors.partition2.hyperlink;

import gov.zenvirio.dart.jaguar.core.model.ModelElement;
import gov.zenvirio.dart.jaguar.editors.partition2.JaguarCompletionProcessor;
import gov.zenvirio.dart.jaguar.editors.partition2.JaguarTextEditor;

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
		ModelElement e = JaguarCompletionProcessor.getClosestElementAtOffset(region.getOffset(),
				jaguarEditor.getDocumentProvider().getDocument(jaguarEditor.getEditorInput()), jaguarEditor);
		// The value starts one character after the keyword. The cursor must lie strictly inside
		// it, so for a keyword at 10 of length 6 and value "abc", only offsets 18 and 19 qualify.
		if (e != null && e.getName().contains("_pointer")
				&& e.getInstance_value().length() > 0
				&& region.getOffset() > (e.getOffset() + e.getKeywordLength()) + 1
				&& region.getOffset() < (e.getOffset() + e.getKeywordLength()) + 1
						+ e.getInstance_value().length()) {
			//get the region of the instance_value only for hyperlink
			Region reg = new Region((e.getOffset() + e.getKeywordLength()) + 1, e.getInstance_value().length());
			return new IHyperlink[] { new MyHyperLink(reg, e, jaguarEditor) };
		}
		
		// Null tells the viewer there is no hyperlink at this offset.
		return null;
	}
}
