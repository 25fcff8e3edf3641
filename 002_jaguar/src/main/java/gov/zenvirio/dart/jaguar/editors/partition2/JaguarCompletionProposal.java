package gov.zenvirio.dart.jaguar.editors.partition2;

import gov.zenvirio.dart.jaguar.core.model.ModelElement;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension6;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * A completion proposal for one grammar element. Applying it replaces the given range with the
 * replacement text and puts the cursor at the given position inside that text. The extra text (the
 * name of the element's parent keyword, or null) follows the label in the qualifier color, so
 * proposals of the same name under different parents can be told apart.
 */
public class JaguarCompletionProposal implements ICompletionProposal, ICompletionProposalExtension6 {

	private final String replacementString;
	private final int replacementOffset;
	private final int replacementLength;
	private final int cursorPosition;
	private final Image image;
	private final String displayString;
	private final IContextInformation contextInformation;
	private final String additionalProposalInfo;
	private final String extraText;
	private final ModelElement element;

	public JaguarCompletionProposal(String replacementString, int replacementOffset, int replacementLength,
			int cursorPosition, Image image, String displayString, IContextInformation contextInformation,
			String additionalProposalInfo, String extraText, ModelElement element) {
		this.replacementString = replacementString;
		this.replacementOffset = replacementOffset;
		this.replacementLength = replacementLength;
		this.cursorPosition = cursorPosition;
		this.image = image;
		this.displayString = displayString;
		this.contextInformation = contextInformation;
		this.additionalProposalInfo = additionalProposalInfo;
		this.extraText = extraText;
		this.element = element;
	}

	/**
	 * The grammar element this proposal inserts.
	 */
	public ModelElement getElement() {
		return element;
	}

	public void apply(IDocument document) {
		try {
			document.replace(replacementOffset, replacementLength, replacementString);
		} catch (BadLocationException e) {
			// the document changed under the proposal: nothing is inserted
		}
	}

	public Point getSelection(IDocument document) {
		return new Point(replacementOffset + cursorPosition, 0);
	}

	public String getAdditionalProposalInfo() {
		return additionalProposalInfo;
	}

	public String getDisplayString() {
		return extraText == null ? displayString : displayString + " - " + extraText;
	}

	public StyledString getStyledDisplayString() {
		StyledString styled = new StyledString(displayString);
		if (extraText != null) {
			styled.append(" - " + extraText, StyledString.QUALIFIER_STYLER);
		}
		return styled;
	}

	public Image getImage() {
		return image;
	}

	public IContextInformation getContextInformation() {
		return contextInformation;
	}
}
