/*
 * Builds one form row that shows and edits either the "before" or the inline comment of a model
 * element. The row has a blank spacer label, a comment icon spanning two columns and a text field
 * spanning four, so it fills seven cells. Each edit to the text is written straight back to the
 * element as a "#"-prefixed, newline-terminated comment, or as an empty string when the field is
 * cleared. If the comment is empty or the element's instance is disabled, the constructor creates
 * no widgets.
 */
package gov.zenvirio.dart.jaguar.core.form;

import gov.zenvirio.dart.jaguar.JaguarPlugin;
import gov.zenvirio.dart.jaguar.core.ToolkitWrapper;
import gov.zenvirio.dart.jaguar.core.model.ModelElement;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.TableWrapData;

public class FormComment {
	ToolkitWrapper toolkit;
	TreeViewer viewer;
	Composite parent;
	ModelElement element;

	private Text valueText;

	String commentString;

	/**
	 * Chooses which comment slot of the element this row reads at construction and writes on every
	 * edit.
	 */
	COMMENT_TYPE type;

	public enum COMMENT_TYPE {
		BEFORE, INLINE
	}

	/**
	 * input deck form row for comments
	 * 
	 * @param _toolkit
	 * @param _parent
	 * @param _viewer
	 * @param _element
	 * @param _type
	 */
	public FormComment(ToolkitWrapper _toolkit, Composite _parent, TreeViewer _viewer, ModelElement _element, COMMENT_TYPE _type) {

		this.type = _type;
		this.element = _element;

		// get the proper string
		switch (this.type) {
		case BEFORE:
			this.commentString = this.element.getBeforeComment()
					.replace('\n', ' ');
			break;
		case INLINE:
			this.commentString = this.element.getInlineComment()
					.replace('\n', ' ');
			break;
		}

		// check on the comment.. bail if it's empty
		if ((this.commentString == null) || (this.commentString.length() <= 0))
			return;
		// Disabled instances get no comment row, even when they have a comment.
		if (!this.element.isInstance_enabled())
			return;

		// These fields are set only when the row is actually built, so they stay null for skipped
		// rows.
		this.toolkit = _toolkit;
		this.parent = _parent;
		this.viewer = _viewer;

		run();

	}

	/**
	 * Create the spacer, the comment icon and the value text
	 */
	private void run() {

		Label emptyLabel = this.toolkit.createLabel(this.parent, " ");
		emptyLabel.setImage(null);

		Label iconLabel = this.toolkit.createLabel(this.parent, "");
		iconLabel.setImage(JaguarPlugin.IMAGEREG.imageComment.getImage());
		iconLabel.setToolTipText("This is a comment");
		// The icon spans two columns and is right-aligned, so it sits next to the text field after
		// the spacer cell.
		TableWrapData td = new TableWrapData(TableWrapData.FILL);
		td.colspan = 2;
		td.align = TableWrapData.RIGHT;
		iconLabel.setLayoutData(td);

		// value is the only column
		createValueText();
	}

	/**
	 * Create the Text control for Value column
	 */
	private void createValueText() {

		// Every '#' is removed, not just the leading one, and the result is trimmed: "# note #2"
		// becomes "note  2".
		if (this.commentString.startsWith("#")) {
			this.commentString = this.commentString.replace('#', ' ').trim();
		}

		this.valueText = this.toolkit.createText(this.parent, this.commentString);

		this.valueText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(final ModifyEvent e) {

				// Non-empty text is trimmed and stored with the marker restored: typing "  abc "
				// stores "#abc\n".
				if (FormComment.this.valueText.getText().length() > 0) {
					switch (FormComment.this.type) {
					case BEFORE:
						FormComment.this.element.setBeforeComment("#" + FormComment.this.valueText.getText().trim() + '\n');
						break;
					case INLINE:
						FormComment.this.element.setInlineComment("#" + FormComment.this.valueText.getText().trim() + '\n');
						break;
					}
				} else {
					// Clearing the field clears the element's comment instead of storing a bare
					// "#".
					switch (FormComment.this.type) {
					case BEFORE:
						FormComment.this.element.setBeforeComment("");
						break;
					case INLINE:
						FormComment.this.element.setInlineComment("");
						break;
					}
				}

			}
		});

		this.valueText.setToolTipText("This is a comment");
		TableWrapData td = new TableWrapData(TableWrapData.FILL);
		td.indent = 5;
		td.colspan = 4;

		this.valueText.setLayoutData(td);

	}

}
