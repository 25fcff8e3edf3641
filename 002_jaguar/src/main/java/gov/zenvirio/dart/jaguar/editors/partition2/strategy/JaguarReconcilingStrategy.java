/*
 * Rebuilds the editor's folding regions by rescanning the whole document on every reconcile call,
 * whatever region changed. A line counts as a header when its trimmed, lower-cased text is one of
 * the grammar's section tokens. Each header closes the region begun at the previous header, or at
 * offset 0, and the last region runs to the document end. The list goes to the editor passed to
 * setEditor.
 */
package gov.zenvirio.dart.jaguar.editors.partition2.strategy;

import gov.zenvirio.dart.jaguar.editors.JaguarEditor;
import gov.zenvirio.dart.jaguar.editors.partition2.JaguarTextEditor;

import java.util.Vector;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.reconciler.IReconcilingStrategyExtension;
import org.eclipse.swt.widgets.Display;

/**
 * Reconciling strategy for Jaguar to support code folding heuristics
 */
public class JaguarReconcilingStrategy implements IReconcilingStrategy,
		IReconcilingStrategyExtension {

	private IDocument document;
	private JaguarTextEditor editor;

	public JaguarReconcilingStrategy(IDocument doc) {
		this.document = doc;
	}

	public void reconcile(IRegion partition) {
		parse();
	}

	public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion) {
		parse();
	}

	public void setDocument(IDocument doc) {
		this.document = doc;
	}

	public void initialReconcile() {
		parse();
	}

	public void setProgressMonitor(IProgressMonitor monitor) {
	}

	public void setEditor(JaguarTextEditor editor) {
		this.editor = editor;
	}

	private void parse() {
		// make the folding structure
		final Vector<Position> list = new Vector<Position>();
		int numLines = document.getNumberOfLines();
		try {
			int start = 0;
			// Headers at offsets 40 and 90 in a 150-character document give (0,40), (40,50) and
			// (90,60); a header at offset 0 adds a zero-length (0,0).
			for (int i = 0; i < numLines; i++) {
				IRegion region = document.getLineInformation(i);
				String line = document.get(region.getOffset(), region.getLength());
				String trimmed = line.toLowerCase().trim();
				if (JaguarEditor.getGrammarModelNIDR().getSectionNameToken().contains(trimmed)){
					list.add(new Position(start, region.getOffset()-start));
					start = region.getOffset();
				}
			}
			// With no header, or only one at offset 0, start stays 0 and no closing region is
			// added.
			if (start != 0) {
				list.add(new Position(start, document.getLength()-start));	
			}
			// Folding is applied later on the UI thread; setEditor must have been called by then,
			// since run reads editor.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					editor.updateFoldingStructure(list);
				}
			});
		}catch(BadLocationException e){
			
		}
	}

}
