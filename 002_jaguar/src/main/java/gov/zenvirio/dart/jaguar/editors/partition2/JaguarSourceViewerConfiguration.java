/*
 * Configures the Jaguar text editor's source viewer by building its syntax coloring, auto-edit,
 * content assist, formatting, reconciling, hover and hyperlink support around the editor passed to
 * the constructor. The class is also its own text hover: it builds hover text from the editor's
 * error list and the model element under the cursor, and a shared presenter bolds or italicizes
 * words in that text. Content assist creates a completion processor and keeps it in a field that
 * the hyperlink detector later receives, so if getHyperlinkDetectors runs before
 * getContentAssistant the detector gets null. While a proposal is selected, a highlight marker is
 * put on the file at its parent element, and the marker is cleared when a session opens or closes.
 */
package gov.zenvirio.dart.jaguar.editors.partition2;

import gov.zenvirio.dart.jaguar.JaguarPlugin;
import gov.zenvirio.dart.jaguar.core.ErrorList;
import gov.zenvirio.dart.jaguar.core.ErrorMessage;
import gov.zenvirio.dart.jaguar.core.model.ModelElement;
import gov.zenvirio.dart.jaguar.editors.JaguarEditor;
import gov.zenvirio.dart.jaguar.editors.partition2.hyperlink.MyHyperlinkDetector;
import gov.zenvirio.dart.jaguar.editors.partition2.provider.MyColorProvider;
import gov.zenvirio.dart.jaguar.editors.partition2.scanner.JaguarPartitionScanner;
import gov.zenvirio.dart.jaguar.editors.partition2.scanner.MyCodeScanner;
import gov.zenvirio.dart.jaguar.editors.partition2.strategy.JaguarFormattingStrategy;
import gov.zenvirio.dart.jaguar.editors.partition2.strategy.JaguarReconcilingStrategy;
import gov.zenvirio.dart.jaguar.editors.partition2.strategy.MyAutoEditStrategy;

import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultIndentLineAutoEditStrategy;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextHoverExtension2;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.contentassist.ContentAssistEvent;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionListener;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.formatter.ContentFormatter;
import org.eclipse.jface.text.formatter.IContentFormatter;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetectorExtension2;
import org.eclipse.jface.text.hyperlink.URLHyperlinkDetector;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.ITokenScanner;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.MarkerUtilities;

/**
 * Jaguar main configuration Class.
 * This class calls all other configuration classes thru the overrides
 * 
 */
public class JaguarSourceViewerConfiguration extends TextSourceViewerConfiguration implements ITextHover, ITextHoverExtension2, IHyperlinkDetectorExtension2{
	/** The scanners */
	MyCodeScanner codescanner = null;
	
	/** The completionProcessor*/
	JaguarCompletionProcessor jaguarCompletionProcessor;
	
	/**
	 * The editor this configuration serves, set once in the constructor; every method except
	 * getContentAssistant uses it without a null check.
	 */
	JaguarTextEditor jaguarEditor;

	/**
	 * Constructor must be called by editor
	 * 
	 * @param jaguarTextEditor
	 * @param store
	 */
	public JaguarSourceViewerConfiguration(JaguarTextEditor jaguarTextEditor, IPreferenceStore store) {
		// The preference store goes to TextSourceViewerConfiguration, which reads its default
		// viewer settings from it.
		super(store);
		this.jaguarEditor = jaguarTextEditor;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.editors.text.TextSourceViewerConfiguration#getAnnotationHover(org.eclipse.jface.text.source.ISourceViewer)
	 */
	@Override
	public IAnnotationHover getAnnotationHover(ISourceViewer sourceViewer) {
		
		return super.getAnnotationHover(sourceViewer);
	}

	/**
	 * AutoEdit strategies 
	 */
	public IAutoEditStrategy[] getAutoEditStrategies(ISourceViewer sourceViewer, String contentType) {
		// Only the default content type (text outside the scanner's partitions) gets
		// MyAutoEditStrategy; each partition type gets the plain strategy that copies the previous
		// line's indentation on a new line.
		IAutoEditStrategy strategy = (IDocument.DEFAULT_CONTENT_TYPE.equals(contentType) ? new MyAutoEditStrategy() : new DefaultIndentLineAutoEditStrategy());
		return new IAutoEditStrategy[] { strategy };
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.editors.text.TextSourceViewerConfiguration#getConfiguredContentTypes(org.eclipse.jface.text.source.ISourceViewer)
	 */
	@Override
	public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
		// The default type comes first and the scanner's types follow in order. For example, two
		// partition types give a three-entry array: default at 0 and the two types at 1 and 2,
		// which is why the loop reads index i-1.
		String[] ret = new String[JaguarPartitionScanner.PARTITION_CONTENTTYPES.length + 1];
		ret[0] = IDocument.DEFAULT_CONTENT_TYPE;
		for (int i = 1; i <= JaguarPartitionScanner.PARTITION_CONTENTTYPES.length; i++)
			ret[i] = JaguarPartitionScanner.PARTITION_CONTENTTYPES[i-1];
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.editors.text.TextSourceViewerConfiguration#getConfiguredDocumentPartitioning(org.eclipse.jface.text.source.ISourceViewer)
	 */
	 @Override
	 public String getConfiguredDocumentPartitioning(ISourceViewer sourceViewer) {
		 // The content assistant below is given this same partitioning name, so proposals are
		 // computed against the Jaguar partitions.
		 return JaguarPlugin.JAGUAR_PARTITIONING;
	 }
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.editors.text.TextSourceViewerConfiguration#getContentAssistant(org.eclipse.jface.text.source.ISourceViewer)
	 */
	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
		// With no editor there is no document to assist on, so null is returned and the viewer has
		// no content assist.
		if (getEditor() != null) {
			ContentAssistant assistant = new ContentAssistant();
			assistant.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
			// The anonymous listener below also captures this document to turn marker offsets into
			// line numbers.
			IDocument doc = jaguarEditor.getDocumentProvider().getDocument(jaguarEditor.getEditorInput());
			// Each call replaces the shared processor. The listener reads its images and the
			// hyperlink detectors receive whichever instance is current.
			jaguarCompletionProcessor = new JaguarCompletionProcessor(doc, jaguarEditor);
			assistant.setContentAssistProcessor(jaguarCompletionProcessor, IDocument.DEFAULT_CONTENT_TYPE);
			
			assistant.addCompletionListener(new ICompletionListener() {
				
				@Override
				public void assistSessionEnded(ContentAssistEvent event) {
				// The proposal list has closed, so the images made for its proposals are released.
				for (Image image : jaguarCompletionProcessor.images)
					image.dispose();
				jaguarCompletionProcessor.images.clear();
				// Markers exist only on workspace files, so for any other input the session ends
				// without clearing a highlight.
				IFile file = jaguarEditor.getEditorInput() instanceof IFileEditorInput?((IFileEditorInput)jaguarEditor.getEditorInput()).getFile() : null;
					if (file == null) {
						return;
					}
					try {
						// With includeSubtypes true and DEPTH_ZERO, highlight markers and their
						// subtypes are removed from this file only.
						file.deleteMarkers("gov.zenvirio.dart.jaguar.higlight", true, IResource.DEPTH_ZERO);
					} catch (CoreException e) {
						e.printStackTrace();
					}		
				}

				@Override
				public void assistSessionStarted(ContentAssistEvent event) {
				// Any highlight left from an earlier session is removed before new proposals are
				// shown.
				IFile file = jaguarEditor.getEditorInput() instanceof IFileEditorInput?((IFileEditorInput)jaguarEditor.getEditorInput()).getFile() : null;
					if (file == null) {
						return;
					}
					try {
						file.deleteMarkers("gov.zenvirio.dart.jaguar.higlight", true, IResource.DEPTH_ZERO);
					} catch (CoreException e) {
						e.printStackTrace();
					}		
				}

				/*
				 * Highlights the parent element of the selected proposal with a marker
				 */
				@Override
				public void selectionChanged(ICompletionProposal proposal, boolean smartToggle) {
					
					// Proposals of other classes are ignored, so any highlight already placed
					// stays as it is.
					if (proposal instanceof JaguarCompletionProposal) {
						ModelElement referenceElement = ((JaguarCompletionProposal)proposal).getElement();
						
						IFile file = jaguarEditor.getEditorInput() instanceof IFileEditorInput?((IFileEditorInput)jaguarEditor.getEditorInput()).getFile() : null;
						if (file == null) {
							return;
						}
						Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
						// The element to highlight is reached through three links: the proposal's
						// grouping reference, then that reference's parent reference, then its
						// parent element.
						ModelElement parent = referenceElement.getParentGroupingReference().getParentReference().getParentElement();
						// A proposal without a parent element has nothing to mark, so any existing
						// highlight is removed.
						if (parent == null) {
							try {
								IMarker[] markers = file.findMarkers("gov.zenvirio.dart.jaguar.higlight", false, IResource.DEPTH_INFINITE);

								if (markers.length > 0) {
									file.deleteMarkers("gov.zenvirio.dart.jaguar.higlight", true, IResource.DEPTH_ZERO);				
								}
							} catch (CoreException e) {
								e.printStackTrace();
							}	
							return;
						}
						try {
							attributes.put(IMarker.MESSAGE, "Jaguar Highlight");
							// The marker covers the parent's keyword. For example, offset 120 with
							// keyword length 5 gives CHAR_START 120 and CHAR_END 125. LOCATION
							// adds 1 because getLineOfOffset counts lines from zero.
							int parentElementoffset = parent.getOffset();
							attributes.put(IMarker.LOCATION,  doc.getLineOfOffset(referenceElement.getParentGroupingReference().getParentReference().getParentElement().getOffset())+1);
							attributes.put(IMarker.CHAR_START, parentElementoffset);
							attributes.put(IMarker.CHAR_END, parent.getKeywordLength()+parentElementoffset);
						} catch (BadLocationException e) {
							// the parent has no place in the text, so no highlight is made for it
							return;
						}
						catch (NullPointerException e) {
							// A null anywhere in the reference chain ends the handling with no new
							// highlight and leaves any current marker in place.
							return;
						}
						
						// Warning severity makes the highlight show like a warning marker in the
						// editor and rulers.
						attributes.put(IMarker.SEVERITY,  IMarker.SEVERITY_WARNING);
						try {
							// At most one highlight is kept. It is replaced when its start or its
							// end differs from the new ones.
							IMarker[] markers = file.findMarkers("gov.zenvirio.dart.jaguar.higlight", false, IResource.DEPTH_INFINITE);
							if (markers.length>0) {
								// The stored offsets are boxed Integers, so equals compares them
								// with the Integers read back from the existing marker. When both
								// match, the marker is kept and nothing is recreated.
								if (	!attributes.get(IMarker.CHAR_END).equals(markers[0].getAttribute(IMarker.CHAR_END))
										|| !attributes.get(IMarker.CHAR_START).equals(markers[0].getAttribute(IMarker.CHAR_START))) {
									file.deleteMarkers("gov.zenvirio.dart.jaguar.higlight", true, IResource.DEPTH_ZERO);		
									MarkerUtilities.createMarker(file, attributes, "gov.zenvirio.dart.jaguar.higlight");
								}
							} else if (markers.length == 0) {
								// This is the first highlight of the session.
								MarkerUtilities.createMarker(file, attributes, "gov.zenvirio.dart.jaguar.higlight");
							}
							
						} catch (CoreException e) {
							e.printStackTrace();
						}
					}
				}
				
			});
			// Proposals open with no delay once auto activation fires; which typed characters
			// trigger it is up to the processor.
			assistant.setAutoActivationDelay(0);
			assistant.enableAutoActivation(true);
		
			assistant.enableColoredLabels(true);
			// Proposal detail popups use the same creator as hovers, so the presenter's bold and
			// italic styling applies to them as well.
			assistant.setInformationControlCreator(getInformationControlCreator(sourceViewer));	
			return assistant;
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.editors.text.TextSourceViewerConfiguration#getContentFormatter(org.eclipse.jface.text.source.ISourceViewer)
	 */
	@Override
	public IContentFormatter getContentFormatter(ISourceViewer sourceViewer) {
		// Only the default content type has a formatting strategy, so text in the scanner's
		// partition types is left as it is when formatting.
		ContentFormatter formatter = new ContentFormatter();
		formatter.setFormattingStrategy(new JaguarFormattingStrategy(jaguarEditor), IDocument.DEFAULT_CONTENT_TYPE);
		return formatter;
	}

	/**
	 * Returns the editor field as a plain Object; getContentAssistant uses it only for its null
	 * check.
	 */
	private Object getEditor() {
		return jaguarEditor;
	}

	@Override
	public String getHoverInfo(ITextViewer textViewer, IRegion region) {
		
		// The hover text is built in three parts: matching errors, an abbreviation note, and the
		// element's advanced tooltip. The result is an empty string when none of them apply.
		StringBuilder sb = new StringBuilder();
		ErrorList textEditorErrors = jaguarEditor.getErrors();
		if (textEditorErrors != null && textEditorErrors.size() > 0) {
			for (ErrorMessage errMsg: textEditorErrors) {
				// Both bounds are strict. For example, with an offset counter of 40 and a line
				// length of 20, hover offsets 41 through 59 match, but 40 and 60 do not.
				if (region.getOffset() > errMsg.getCurrOffsetCounter() && region.getOffset() < errMsg.getCurrOffsetCounter()+errMsg.getLengthOfLine()) {
					String err = errMsg.getErrorString();
					// Only the text after the first colon is shown. With no colon, indexOf returns
					// -1 and the whole string is kept. Each error is followed by a blank line.
					sb.append("Error: " + err.substring(err.indexOf(":") + 1, err.length())).append('\n').append('\n');
				}				
			}
		}
		// The hovered element is found by the processor's static lookup on the hover region's
		// offset in the editor's current document.
		ModelElement element = JaguarCompletionProcessor.getElementAtOffset(region.getOffset(), jaguarEditor.getDocumentProvider().getDocument(jaguarEditor.getEditorInput()), jaguarEditor);
		if (element != null && element.isAbbreviated()) {
			// The note shows the full name and its keyword-length prefix. For example, a name of
			// "Section" with keyword length 3 reads "Section" was abbreviated as "Sec".
			sb.append("\"").append(element.getName()).append("\" was abbreviated as \"").
				append(element.getName().substring(0, element.getKeywordLength())).append("\"\n").append('\n');
		}
		if (element != null)
			sb.append(element.getAdvanedToolTip());
		return sb.toString();
	}

	@Override
	public Object getHoverInfo2(ITextViewer textViewer, IRegion region) {
		// Delegates to the string hover, so the information control always receives a String,
		// which the presenter then styles.
		return this.getHoverInfo(textViewer, region);
	}

	@Override
	public IRegion getHoverRegion(ITextViewer textViewer, int offset) {
		// The region is always ten characters from the hover offset, whatever the text there;
		// getHoverInfo reads only its offset.
		return new Region(offset, 10);
	}
	@Override
	public IHyperlinkDetector[] getHyperlinkDetectors(ISourceViewer sourceViewer) {
		
		// The Jaguar detector gets the processor stored by the last getContentAssistant call, and
		// the URL detector handles plain links.
		return new IHyperlinkDetector[] {new MyHyperlinkDetector(jaguarCompletionProcessor, jaguarEditor), new URLHyperlinkDetector() };
	}
	/*
	 * Presenter for hovers: section names in bold, element names in italic
	 */
	private final DefaultInformationControl.IInformationPresenter presenter = new DefaultInformationControl.IInformationPresenter() { 
	    // The delimiters are returned as tokens, so counter stays equal to the character offset.
	    // For example, in "Name foo\n", "Name" is at 0, the space at 4 and "foo" at 5. The text
	    // itself is returned unchanged; only style ranges are added.
	    public String updatePresentation(final Display display, final String infoText, 
	                                     final TextPresentation presentation, int maxWidth, 
	                                     int maxHeight) {
	        int counter = 0;

	        StringTokenizer tokenizer = new StringTokenizer(infoText, " \n", true);
	        while (tokenizer.hasMoreTokens()) {
	            String token = tokenizer.nextToken();
				// Tokens must match list entries exactly. Section names are checked first, so a
				// token that is in both lists is shown in bold.
				if (JaguarEditor.getGrammarModelNIDR().getSectionNameToken().contains(token)) {
				    presentation.addStyleRange(new StyleRange(counter, token.length(), null, null, SWT.BOLD));
				} else if (JaguarEditor.getGrammarModelNIDR().getElementNameToken().contains(token))   {
				    presentation.addStyleRange(new StyleRange(counter, token.length(), null, null, SWT.ITALIC));
				}
	            
	            counter += token.length();
	        }
	        return infoText;
	    }

	};

	/**
	 * Each call gives a new creator, but every control it makes shares the one presenter field.
	 */
	public IInformationControlCreator getInformationControlCreator(ISourceViewer sourceViewer) {
	    return new IInformationControlCreator() {
	        public IInformationControl createInformationControl(Shell parent) {
	            return new DefaultInformationControl(parent, presenter);
	        }
	    };
	}

	/*
	 * Create the lazy initialized scanner
	 */
	private ITokenScanner getMyCodeScanner() {
		// The scanner is created once and then shared by every damager-repairer this configuration
		// builds.
		if (codescanner == null) {
			codescanner = new MyCodeScanner(new MyColorProvider());
		}
		return codescanner;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.editors.text.TextSourceViewerConfiguration#getPresentationReconciler(org.eclipse.jface.text.source.ISourceViewer)
	 */
	@Override
	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		PresentationReconciler reconciler = new PresentationReconciler();

		// The default type and every partition type get their own damager-repairer, but all of
		// them wrap the one scanner, so every part of the document is colored by the same rules.
		DefaultDamagerRepairer damagerRepairer = new DefaultDamagerRepairer(getMyCodeScanner());

		reconciler.setDamager(damagerRepairer, IDocument.DEFAULT_CONTENT_TYPE);
		reconciler.setRepairer(damagerRepairer, IDocument.DEFAULT_CONTENT_TYPE);


		for (String type : JaguarPartitionScanner.PARTITION_CONTENTTYPES) {
			damagerRepairer = new DefaultDamagerRepairer(getMyCodeScanner());
			reconciler.setDamager(damagerRepairer, type);
			reconciler.setRepairer(damagerRepairer, type);
		}

		return reconciler;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.editors.text.TextSourceViewerConfiguration#getReconciler(org.eclipse.jface.text.source.ISourceViewer)
	 */
	@Override
	public IReconciler getReconciler(ISourceViewer sourceViewer) {
		IEditorInput input = jaguarEditor.getEditorInput();
	    // Reconciling needs a workspace file input; any other input gets no reconciler.
	    if (input instanceof FileEditorInput) {

	    	IDocument doc = jaguarEditor.getDocumentProvider().getDocument(jaguarEditor.getEditorInput());

	    	
	        JaguarReconcilingStrategy strategy = new JaguarReconcilingStrategy(
	                doc);
	        strategy.setEditor(jaguarEditor);
	        // false makes the reconciler non-incremental, so the strategy is handed the whole
	        // document on each pass.
	        return new MonoReconciler(strategy, false);
	    }
	    return null;
	}

	@Override
	public int getStateMask() {
		
		// Hyperlinks are shown only while the Ctrl key is held.
		return SWT.CTRL;
	}

	@Override
	public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
		
		// This object serves as the hover for every content type, so getHoverInfo is used
		// throughout the document.
		return this;
	}
}
