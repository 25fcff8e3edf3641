package gov.zenvirio.dart.jaguar.editors.partition2;

import gov.zenvirio.dart.jaguar.core.model.ModelElement;
import gov.zenvirio.dart.jaguar.core.model.ModelGrouping;
import gov.zenvirio.dart.jaguar.editors.JaguarContentProvider;
import gov.zenvirio.dart.jaguar.editors.JaguarLabelProvider;

import java.util.Comparator;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

/**
 * Outline of the source editor: the deck's section instances with their enabled keywords below
 * them, in document order, read from the text editor's own model. Selecting a keyword selects it
 * in the text.
 */
public class JaguarEditorOutlinePage extends ContentOutlinePage {

	private final JaguarTextEditor textEditor;
	private IEditorInput input;

	public JaguarEditorOutlinePage(JaguarTextEditor _textEditor) {
		super();
		textEditor = _textEditor;
	}

	public void createControl(Composite parent) {
		super.createControl(parent);
		TreeViewer viewer = getTreeViewer();
		// Outline mode of the provider: instances as roots, children sorted by offset. The roots
		// come from this page's own text editor model (not the form pages' model), which the text
		// editor updates after each change: the provider alone would read the model of whichever
		// editor is active when it is built, and the Outline builds this page before its editor
		// is active.
		viewer.setContentProvider(new JaguarContentProvider(false) {
			public Object[] getElements(Object inputElement) {
				ModelGrouping instances = textEditor.getInternalModel().getInstances();
				instances.sort(Comparator.comparingInt(ModelElement::getOffset));
				return instances.toArray();
			}
		}.setNoSectionLevel(true));
		viewer.setLabelProvider(new JaguarLabelProvider());
		if (input != null) {
			viewer.setInput(input);
		}
	}

	/**
	 * Sets the editor input the outline shows; the tree is filled when the page has its control.
	 */
	public void setInput(IEditorInput _input) {
		input = _input;
		update();
	}

	/**
	 * Rebuilds the tree from the current model. Must be called in the UI thread.
	 */
	public void update() {
		TreeViewer viewer = getTreeViewer();
		if (viewer != null && !viewer.getControl().isDisposed()) {
			if (viewer.getInput() != input) {
				viewer.setInput(input);
			} else {
				viewer.refresh();
			}
		}
	}

	public void selectionChanged(SelectionChangedEvent event) {
		super.selectionChanged(event);
		Object selected = ((IStructuredSelection) event.getSelection()).getFirstElement();
		if (selected instanceof ModelElement) {
			ModelElement element = (ModelElement) selected;
			// -1 means the element has no place in the text
			if (element.getOffset() >= 0) {
				textEditor.selectAndReveal(element.getOffset(), element.getKeywordLength());
			}
		}
	}
}
