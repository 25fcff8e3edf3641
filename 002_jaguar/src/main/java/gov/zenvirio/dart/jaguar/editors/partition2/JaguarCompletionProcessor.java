package gov.zenvirio.dart.jaguar.editors.partition2;

import gov.zenvirio.dart.jaguar.JaguarPlugin;
import gov.zenvirio.dart.jaguar.core.model.ModelContainer;
import gov.zenvirio.dart.jaguar.core.model.ModelElement;
import gov.zenvirio.dart.jaguar.core.model.ModelGrouping;
import gov.zenvirio.dart.jaguar.core.model.ModelMain;
import gov.zenvirio.dart.jaguar.editors.InputDeckInstance;
import gov.zenvirio.dart.jaguar.editors.JaguarEditor;
import gov.zenvirio.dart.jaguar.editors.MergeImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.swt.graphics.Image;

/**
 * This is the "engine" behind the intellisense/code-completion
 * type functionality. On request, given the current state of the Jaguar model
 * AND a given line in the document, this class will produce a list
 * of proposals including modifications for the code. 
 */
public class JaguarCompletionProcessor implements IContentAssistProcessor {
	IDocument document;
	JaguarTextEditor jaguarEditor;
	// The images made for proposals, disposed when the proposal list closes (see
	// JaguarSourceViewerConfiguration's assistSessionEnded).
	final ArrayList<Image> images= new ArrayList<Image>();
	/**
	 * Creates a new completion processor.
	 */
	public JaguarCompletionProcessor(IDocument doc, JaguarTextEditor _jaguarEditor) {
		// All proposals are computed against this document and editor; the viewer passed to
		// computeCompletionProposals is not consulted.
		this.document = doc;
		this.jaguarEditor = _jaguarEditor;
	}
	
	/**
	 * Given a text offset and the document, this will traverse the existing syntax tree, 
	 * culminating with either the most appropriate ModelElement or a null. If a null is returned,
	 * the expectation is that the user is in the middle of writing a new section (section headers
	 * do not use ModelGroupings).
	 */
	public static ModelElement getElementAtOffset(int textOffset, IDocument document, JaguarTextEditor jaguarEditor){
		InputDeckInstance inputDeck= jaguarEditor.getJaguarEditor().getTextEditor().getInternalModel();
		
		//find the existing section.
		ModelElement sectionHolder= null;
		// Keeps the last instance, in iteration order, whose offset is at or before the cursor. It
		// is the nearest preceding section only when instances are iterated in document order.
		for(ModelElement findingSection : inputDeck.getInstances()){
			if(findingSection.getOffset() > textOffset)
				continue;
			
			sectionHolder= findingSection;
		}
		
		//drill down into the correct element of this section:
		if(sectionHolder != null){
			if(sectionHolder.getPointer() != null){
				ModelElement ret= sectionHolder.getPointer().getElementAtOffset(textOffset);
				if(ret != null){
					return ret;
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * This is a helper method for getCompletionProposals that is able to calculate the ModelElement that should be content-assisted
	 * based on the current position of the cursor. Unlike getElementAtOffset, this will
	 * provide the element closest to the point of the cursor within its section, or null
	 * if no section can be found above the cursor.
	 */
	public static ModelElement getClosestElementAtOffset(int textOffset, IDocument document, JaguarTextEditor jaguarEditor){
		try {
			int lineEndIndex= document.getLineOfOffset(textOffset);
			int lineStartIndex= 0;
			String sectionString= null;
					
			//use a regex to find upward which section we are hooked to:
			for(int lineIndex= lineEndIndex; lineIndex >=0; lineIndex--){
				String currentLine= document.get(document.getLineOffset(lineIndex), document.getLineLength(lineIndex));
				// In Java, [[a-zA-Z]_[0-9]] is the union of letters, underscore and digits. A
				// token is therefore a letter followed by at least one more such character, and
				// one-letter words never match.
				String regex = "([a-zA-Z][[a-zA-Z]_[0-9]]+)(?:[\\s=,]?)";
			    Pattern pattern= Pattern.compile(regex);
			    Matcher matcher= pattern.matcher(currentLine);
			    while(sectionString == null && matcher.find()) {
			        if (matcher.group(1) != null) {
			            for (String s : JaguarEditor.getGrammarModelNIDR()
								.getSectionNameToken()) {
							// Substring test, so "grav" on a line selects a token containing it.
							// The first token in getSectionNameToken order wins, and scanning
							// stops at the first line, going upward, that yields any match.
							if(s.contains(matcher.group(1))){
								lineStartIndex= lineIndex;
								sectionString= s;
								break;
							}
							
						}
			        } else {
			            System.out.println("something went wrong! "+ matcher.group(0));
			        }
			    }
			    
			    //we've found a section string!
			    if(sectionString != null)
			    	break;
			}
			
			if(sectionString == null || sectionString.trim().length() == 0)
				return null;

			//now, we break down into each line, traverse the section, so we can find the actual element
			//that formulates the at-least-most-recent element to define the offset:
			InputDeckInstance inputDeck= jaguarEditor.getJaguarEditor().getTextEditor().getInternalModel();
			
			
			Stack<ModelElement> elementStack= new Stack<>();
			ModelElement lastKnownElement= null;
						
			try{
				//find any instances of this section: there can be many:
				for(ModelElement section : inputDeck.getInstancesOf(ModelMain.SECTION.valueOf(sectionString.toUpperCase()))){
					// Only instances whose header line lies between the section line found above
					// and the cursor line are replayed; an offset of -1 means the instance has no
					// position and is skipped. When several instances qualify, each one overwrites
					// lastKnownElement, so the last one in iteration order wins.
					if(!(section.getOffset() != -1 && lineStartIndex <= document.getLineOfOffset(section.getOffset()) && lineEndIndex >= document.getLineOfOffset(section.getOffset())))
						continue;
					
					lastKnownElement= section;
					elementStack.push(section);
					
					//grow and add elements into the stack at each line.
					for(int lineCursor= lineStartIndex+1; lineCursor <= lineEndIndex; lineCursor++){
						//the elementStack needs to be registered with each line:
						//keep closing the path until the line fits the element on top of the stack.
						while(elementStack.size() > 0){
							ModelContainer c= elementStack.peek().getPointer();
							//no subelements here, so close our path.
							if(c== null){
								elementStack.pop();
								continue;
							}
							
							
							//do we have a keyword to grow our stack?
							String keyword= getKeywordFromLine(lineCursor, document);
							
							
							//If there's no valid keyword (we might be in a container element or within a block), we should be OK.
							IRegion r= document.getLineInformation(lineCursor);
							String lineContentAll= document.get(r.getOffset(), r.getLength()).trim();
							if(keyword != null){
								//grow it by one.
								boolean grown= false;
								groupings:
								for(ModelGrouping g : c){
									if(g== null)
										continue;
									
									//only the first element that starts with the keyword and is an instance grows the stack.
									for(ModelElement e : g){
										// Prefix match, so an abbreviated keyword selects the
										// element. Only an element that is already an instance can
										// grow the stack, and the first one in grouping order
										// wins.
										if(e.getName().startsWith(keyword)){
											if(e.isInstance_enabled()){
												elementStack.push(e);
												lastKnownElement= e;
												grown= true;
												break groupings;
											}
										}
									}
								}
								
								//the keyword doesn't belong to this element, so close our path.
								if(!grown){
									elementStack.pop();
									continue;
								}
								
								//empty or commented line: continue with the next line.
							}else if(lineContentAll.length() == 0 || lineContentAll.startsWith("#")){
								//...pass? do nothing.
							}else{
								//we must be in a closing grouping so close our path.
								elementStack.pop();
								continue;
							}
							// The line has been consumed by the current top element, so move on to
							// the next line.
							break;
						}
					}
				}
			}catch(IllegalArgumentException e1){
				System.err.println("Could not find a section: "+ sectionString);
			}
			
			if(lastKnownElement != null)
				if(lastKnownElement.getOffset() == -1)
					System.err.println("problem with:"+ lastKnownElement.getName() +" : no offset to this element!");
			
			return lastKnownElement;
			
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Helper method that attempts to steal the keyword from a given line.
	 */
	private static String getKeywordFromLine(int line, IDocument document){
		String keyword= null;
		try {
			IRegion r= document.getLineInformation(line);
			String lineContentAll= document.get(r.getOffset(), r.getLength()).trim();
			if(lineContentAll.length() == 0){
				//empty line: no keyword.
			}else if (lineContentAll.startsWith("#")){
				//commented line: no keyword.
			}else{
				// Splits on space or '=' after trimming, so "  abc_1=5" and "abc_1 = 5" both yield
				// "abc_1", while "[ gravity ]" yields "[". Null is returned for blank lines,
				// comment lines and bad locations.
				keyword= lineContentAll.split("[ =]")[0].trim();
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		
		return keyword;
	}
	
	
	/**
	 * Does the real job of offering the proposals:
	 */
	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int textOffset) {
		ArrayList<ICompletionProposal> proposalList= new ArrayList<ICompletionProposal>();
		
		/*
		 * When we look at a document, the engine cares about what's before it. When it appends text, then it cares about what's before the cursor and after the cursor.
		 *
		 * 	If there's no element found, then the user is within an empty space. 
		 * 
		 * 	If there is one element found, then we will check the character before the cursor:
		 * 		-if it is part of a word, then we want to make suggestions matching that word.
		 * 		-if it is whitespace, then we will add the subelements of the element and its parents, plus the valid top-level sections. 
		 */
		
		ModelElement e= getClosestElementAtOffset(textOffset, document, jaguarEditor);
		
		
		//this is the canvas point for where these changes will appear.
		try {
			int currentLineIndex= document.getLineOfOffset(textOffset);
			int currentOffsetStart= document.getLineOffset(currentLineIndex);
			
			//no element found: the user is likely starting a new section.
			if(e == null){
				//check the previous character: if it's whitespace, add a dropdown of every possible top-level element,
				//otherwise only the top-level elements matching the word before the cursor.
				if(textOffset > 0 && Character.isWhitespace(document.getChar(textOffset-1)) == false){
					//what's the end of the line?
					int currentLineLength= document.getLineLength(currentLineIndex);
					
					//find the index that starts this word (scanning BACKWARDS):
					int spaceIndex= -1;
					for(int i=textOffset-1; i >= 0; i--){
						if(document.get(i, 1).trim().length() == 0){
							spaceIndex= i;
							break;
						}
					}
					
					//search forward to see if we have any non-whitespace chars:
					boolean trailingStuff= false;
					for(int i=textOffset; i < currentLineLength + currentOffsetStart; i++){
						if(i >= document.getLength())
							break;
						
						//we have no trailing stuff, keep going.
						if(document.get(i, 1).trim().length() == 0){
							continue;	
						}else{
							trailingStuff= true;
							break;
						}
					}
					
					ArrayList<ModelElement>matched= new ArrayList<ModelElement>();
					// With a null element only the word before the cursor is extracted, and
					// matched stays empty.
					String matchedStr= matchPartial(textOffset -1, e, matched);	
					
					for(ModelElement grammarSection : JaguarEditor.getGrammarModelNIDR()
							.getRoot().getAllChildren()){
						//if the section meets these criteria, then add it as a proposal:
						ModelGrouping g= jaguarEditor.getInternalModel().getInstancesOf(grammarSection.getTopParentSection());
						// At-most-once sections are offered only while no non-alias instance
						// exists, and at-least-once sections are always offered. Each proposal
						// replaces the whole line up to the cursor.
						if(((grammarSection.isKindTopLevelAtMostOnce() && g.sizeNoAlias() == 0) || (grammarSection.isKindTopLevelOnlyOnce() && g.sizeNoAlias() == 1) || grammarSection.isKindTopLevelAtLeastOnce())){
							// The typed word is upper-cased before the prefix test against grammar
							// names.
							if(grammarSection.getName().startsWith(matchedStr.toUpperCase()))
							addProposal(grammarSection.getName(), currentOffsetStart, textOffset - currentOffsetStart, proposalList, grammarSection, false, false);
						}
					}
					
					//ModelMainSection finds top level elements like:   " [ mine "
					//		or " gravity "
					for(ModelMain.SECTION s : ModelMain.SECTION.values()){
						ModelElement sec= JaguarEditor.getGrammarModelNIDR().getTopLevelSection(s.toString(), false);
						// Unlike the loop above, this prefix test uses the typed word's case as it
						// is, and the inserted text is the lower-cased enum name.
						if(sec.getName().startsWith(matchedStr)){
							//now we check the size, and how many the instances there are
							int max=Integer.MAX_VALUE;
							if(sec.isKindTopLevelAtLeastOnce()){
								max=Integer.MAX_VALUE;
							}else if(sec.isKindTopLevelAtMostOnce()){
								max=1;
							}else if(sec.isKindTopLevelOnlyOnce()){
								max=1;
							}else{
								max=Integer.MAX_VALUE;
							}
							
							InputDeckInstance inputDeck= jaguarEditor.getJaguarEditor().getTextEditor().getInternalModel();
							ModelGrouping m= inputDeck.getInstancesOf(sec.getTopParentSection());
								
							// At-most-once and only-once sections stop being offered once one
							// instance exists, counting aliases. All other kinds are unlimited.
							if(m.size() + 1 <= max){
								addProposal(s.toString().toLowerCase(), currentOffsetStart, textOffset - currentOffsetStart, proposalList, sec, false, false);
							}
						}
					}
				}else{
					//Scenario 1: 
					/*
					 * 
					 *  <c-->
					 *  
					 * In this scenario, the user is intending to do a section related thing, and so there should likely be nothing from the previous section.
					 */
					//deliver ALL possible sections that are valid, given the input deck.
					
					for(ModelElement grammarSection : JaguarEditor.getGrammarModelNIDR()
							.getRoot().getAllChildren()){
						//if the section meets these criteria, then add it as a proposal:
						ModelGrouping g= jaguarEditor.getInternalModel().getInstancesOf(grammarSection.getTopParentSection());
						if((grammarSection.isKindTopLevelAtMostOnce() && g.sizeNoAlias() == 0) || (grammarSection.isKindTopLevelOnlyOnce() && g.sizeNoAlias() == 1) || grammarSection.isKindTopLevelAtLeastOnce()){
							addProposal(grammarSection.getName(), currentOffsetStart, textOffset - currentOffsetStart, proposalList, grammarSection, false, false);
						}
					}
					
				}
			}
			else{
				//so we're within the range of some element that was found:
				try{
					if(textOffset > 0 && Character.isWhitespace(document.getChar(textOffset-1)) == false){
						//what's the end of the line?
						int currentLineLength= document.getLineLength(currentLineIndex);
						
						//find the index that starts this word (scanning BACKWARDS):
						int spaceIndex= currentOffsetStart;
						// The scan crosses into earlier lines. Its newline sits at
						// currentOffsetStart-1, so after the +1 below, replacement starts at the
						// line start. Index 0 is never examined.
						for(int i=textOffset-1; i > 0; i--){
							if(document.get(i, 1).trim().length() == 0){
								spaceIndex= i;
								break;
							}
						}
						//search forward to see if we have any non-whitespace chars:
						boolean trailingStuff= false;
						for(int i=textOffset; i < currentLineLength + currentOffsetStart; i++){
							if(i >= document.getLength())
								break;
							
							//we have no trailing stuff, keep going.
							if(document.get(i, 1).trim().length() != 0){
								trailingStuff= true;
								break;
							}
						}

						// Example: for "  tree_vo|" the space found is at column 1, so replacement
						// starts at column 2 and covers the 7 characters "tree_vo".
						spaceIndex+= 1;// start replacing after the whitespace
						
						//collect the elements matching the word before the cursor:
						ArrayList<ModelElement>matched= new ArrayList<ModelElement>();							
						String matchedStr= matchPartial(textOffset -1, e, matched);
						
						
						//ADD THE PREVIOUSLY MATCHED ELEMENTS
						for(ModelElement e2 : matched){
							ModelElement uniqueElement= e2.getParentGroupingReference().getParentReference().getUniqueElement(matchedStr);
							// An element reached more than once appears twice in matched, and
							// every copy of it is skipped rather than one being kept.
							if(matched.indexOf(e2) == matched.lastIndexOf(e2) ){
								// Marked as abbreviated only when the typed prefix resolves to a
								// single element in the parent container, the cursor is at the
								// document end or before whitespace, and the element's name length
								// differs from its keyword length.
								boolean unique=	uniqueElement != null &&
										(document.getLength() <= textOffset || Character.isWhitespace(document.getChar(textOffset)))
										&& 	e2.getName().length() != e2.getKeywordLength();
								// Within a grouping, an element other than the one already
								// selected is not offered.
								if(e2 != null && e2.getParentGroupingReference().getSelected() != null && e2.getParentGroupingReference().getSelected() != e2){		
									continue;
								}else{
									addProposal(e2.getName(), spaceIndex, textOffset - spaceIndex, proposalList, e2, unique, trailingStuff);
								}
							}
						}
						
						//ALSO ADD ANY MATCHING TOP LEVEL SECTIONS
						for(ModelElement grammarSection : JaguarEditor.getGrammarModelNIDR()
								.getRoot().getAllChildren()){
							//if the section meets these criteria, then add it as a proposal:
							if(grammarSection.getName().startsWith(matchedStr)){
								ModelGrouping g= jaguarEditor.getInternalModel().getInstancesOf(grammarSection.getTopParentSection());
								if((grammarSection.isKindTopLevelAtMostOnce() && g.sizeNoAlias() == 0) || (grammarSection.isKindTopLevelOnlyOnce() && g.sizeNoAlias() == 1) || grammarSection.isKindTopLevelAtLeastOnce()){
									addProposal(grammarSection.getName(), currentOffsetStart, textOffset - currentOffsetStart, proposalList, grammarSection, false, false);
								}
							}
						}
					}else{
						/*					
						 * There are 2 cases here when there is whitespace before the cursor:
						 * 
						 * 1) the element might be within another grouping choice so we can go wider.
						 * 			[ gravity ]
						 * 			option_1 =
						 * 			option_2 =
						 * 			<c->
						 * 
						 * 2) we will add the current options for the current element. 
						 * 			[ gravity ]*
						 * 				[ abc ]*
						 * 					abc_1=
						 * 					abc_2=
						 * 					abc_3= <c->
						 * 
						 */
						
						/*
						 * For each grouping in e and all of its parents, we generate suggestions for the subelements
						 * that are not yet instances. The text before the text offset decides where they are inserted.
						 */
						
						
						String textBeforeTextOffset= document.get(currentOffsetStart, textOffset - currentOffsetStart);
						
						ModelElement traverseUp= e;
						while(true){
							//traverse X parent top-level elements and add proposals for ALL the subelements.
							if(traverseUp != null && traverseUp.getPointer() != null){
								
								//go through the element's groupings:
								for(ModelGrouping g : traverseUp.getPointer()){
									// Only groupings with no selection, or whose selection is not
									// yet an instance, contribute proposals, and only their
									// primary elements that are not yet instances.
									if((g.getSelected() != null && !g.getSelected().isInstance_enabled()) || g.getSelected() == null){
										//go through the element grouping:
										for(ModelElement e2 : g){
											if(e2.isKindPrimary()){
												if(!e2.isInstance_enabled()){
													ModelElement parent= e2.getParentGroupingReference().getParentReference().getParentElement();
													//this is the spacing: we're making it appear as if the code-completion is going into this grouping:
													String extraSpacing="";
													
													String textBeforeParent;
													try{
														// An unusable parent offset, such as -1 or a missing
														// parent, falls back to no extra indentation.
														int parentLine= document.getLineOfOffset(parent.getOffset());
														int parentOffsetStart= document.getLineOffset(parentLine);
														textBeforeParent= document.get(parentOffsetStart, parent.getOffset() - parentOffsetStart);
													}catch(Exception ex){
														//no usable parent offset in the document, so no extra indentation.
														textBeforeParent= "";
													}
													
													// Indentation is four spaces plus one per character
													// before the parent on its line. A parent at column
													// 2 gives 6 spaces, and a tab counts as one.
													extraSpacing="    ";
													for(int i=0; i < textBeforeParent.length(); i++){
														extraSpacing+= " ";
													}
													
													// If the cursor line already has text before the
													// cursor, the proposal is inserted at the start of
													// the next line (at the end of a last line) without
													// replacing anything. Otherwise it replaces the
													// line's leading whitespace.
													if(textBeforeTextOffset.trim().length() > 0){
														addProposal(extraSpacing + e2.getName(), currentOffsetStart + document.getLineLength(currentLineIndex), 0, proposalList, e2, false, false);
													}else{
														addProposal(extraSpacing + e2.getName(), currentOffsetStart, textOffset - currentOffsetStart, proposalList, e2, false, false);
													}
												}
											}
										}
									}
								}
							}
							
							// Walks up one parent per pass. At the top-level element, the section
							// proposals are added and the walk stops.
							if(traverseUp.isTopLevel()){
								for(ModelElement grammarSection : JaguarEditor.getGrammarModelNIDR()
										.getRoot().getAllChildren()){
									//if the section meets these criteria, then add it as a proposal:
									ModelGrouping g= jaguarEditor.getInternalModel().getInstancesOf(grammarSection.getTopParentSection());
									
									if((grammarSection.isKindTopLevelAtMostOnce() && g.sizeNoAlias() == 0) || (grammarSection.isKindTopLevelOnlyOnce() && g.sizeNoAlias() == 1) || grammarSection.isKindTopLevelAtLeastOnce()){
										addProposal(grammarSection.getName(), currentOffsetStart, textOffset - currentOffsetStart, proposalList, grammarSection, false, false);
									}
								}
								
								break;
							}else{
								traverseUp= traverseUp.getParentGroupingReference().getParentReference().getParentElement();
							}
						}
						
					}
				} catch (BadLocationException e1) {
					e1.printStackTrace();
				}
				
			}
			
			
		} catch (BadLocationException e1) {
			// Fallback: every section is offered at the cursor with nothing replaced, regardless
			// of how many instances exist.
			System.err.println("Document location changed by the time this was accessed...");
			
			for(ModelMain.SECTION s : ModelMain.SECTION.values()){
				ModelElement sec= JaguarEditor.getGrammarModelNIDR().getTopLevelSection(s.toString(), false);
				addProposal(s.toString().toLowerCase(), textOffset, 0, proposalList, sec, false, false);
			}
		}
		
		// Required proposals come first: not yet an instance, in a required grouping, and with a
		// parent element. Collections.sort is stable, so everything else keeps insertion order,
		// and non-Jaguar proposals compare equal.
		class CompareProposals implements Comparator<ICompletionProposal> {
			@Override
			public int compare(ICompletionProposal o1, ICompletionProposal o2) {
				if(o1 instanceof JaguarCompletionProposal && o2 instanceof JaguarCompletionProposal){
					JaguarCompletionProposal p1=(JaguarCompletionProposal)o1;
					JaguarCompletionProposal p2=(JaguarCompletionProposal)o2;
					
					ModelElement e1=p1.getElement();
					ModelElement e2=p2.getElement();
				
					boolean required1=false;
					boolean required2=false;
					
					if(e1.isInstance_enabled() == false 
						&& e1.getParentGroupingReference().isRequired() 
						&& e1.getParentGroupingReference()
						.getParentReference()
						.getParentElement() != null
					){
						required1=true;
					}
					
					if(e2.isInstance_enabled() == false 
						&& e2.getParentGroupingReference().isRequired() 
						&& e2.getParentGroupingReference()
						.getParentReference()
						.getParentElement() != null
					){
						required2=true;
					}
					
					if(required1 && !required2){
						return -1;
					}else if(!required1 && required2){
						return 1;
					}else{
						return 0;
					}

				}else{
					return 0;
				}
			}			
		}
		
		
		Collections.sort(proposalList, new CompareProposals());
		
		ICompletionProposal[] proposals= new ICompletionProposal[proposalList.size()];
		proposalList.toArray(proposals);			
		
		return proposals;
	}
	
	private void addProposal(String text, int startOffset, int replacementLength, ArrayList<ICompletionProposal> proposalList, ModelElement element, boolean unique, boolean trailingStuff){
		//things like section brackets: we need to be able to "place" the cursor in the right position for input afterward
		int shiftOffset= 0;
		
		Image image=element.getImage();
		if(image != null)
			images.add(image);
		
		// With text after the cursor on the line, the name is inserted bare so that no " = " or
		// newline splits the existing content.
		if(trailingStuff == true){
			//we have something after us. If we hit enter, we may split what's already around us
		}else{
			if(element.isKindIntOrRealString()){
				
				if(element.isKindString()){
					text= text+ " = ''\n";
					// Puts the cursor between the quotes. "name = ''\n" is 10 characters, and
					// position 8 lies between the two quotes.
					shiftOffset= -2;
				}else{
					text= text+ " = \n";
					// Puts the cursor after "= ", just before the newline.
					shiftOffset= -1;
				}
			}else{
				text= text+"\n";
			}
		}
		
		String parentName=null;
		try{
			// Any missing link in the parent chain leaves parentName null, and it is shown as the
			// extra text.
			parentName= element.getParentGroupingReference().getParentReference().getParentElement().getName();
		}catch(Exception e){
			
		}
		
				
		String displayName = element.getName() + (unique ? " (abbreviated)" : "");
		String extraText = parentName;
		// An element that is already an instance is offered only when abbreviated. In that case
		// every proposal collected so far is discarded, though later calls can still add more.
		if(element.isInstance_enabled()){
			if(unique){
				proposalList.clear();
			}else{
				return;
			}
		}

		Image i=image;
		// Same required test as the sorter uses, so the sorting and the " (a required option)"
		// label agree.
		if(element.isInstance_enabled() == false 
			&& element.getParentGroupingReference().isRequired() 
			&& element.getParentGroupingReference()
			.getParentReference()
			.getParentElement() != null
		){
			displayName= displayName+ " (a required option)";
			//draw the asterick:
			Image firstImage=JaguarPlugin.IMAGEREG.imageAsterickYellow.getImage();
			//draw the element type as the evil 3rd layer.
			Image addonImage= JaguarPlugin.IMAGEREG.imageEmpty.getImage();
			if(element.isKindIntOrRealString()){
				if (element.isKindString()){
					addonImage= JaguarPlugin.IMAGEREG.imageTypeString.getImage();
				}else if(element.isKindInt()){
					addonImage= JaguarPlugin.IMAGEREG.imageTypeInteger.getImage();
				}else if(element.isKindReal()){
					addonImage= JaguarPlugin.IMAGEREG.imageTypeReal.getImage();
				}
			}
			// Required options get a merged image: the asterisk plus a type marker, which is empty
			// for kinds other than string, int or real.
			i=new MergeImage(firstImage,addonImage).createImage();
			images.add(i);
		}
		
		// Elements without an image still get a blank merged image.
		if(i == null){
			i= new MergeImage(
					JaguarPlugin.IMAGEREG.imageEmpty.getImage(),
					JaguarPlugin.IMAGEREG.imageEmpty.getImage()).createImage();
			images.add(i);
		}
		
		
		// The cursor position passed is the text length adjusted by shiftOffset.
		proposalList.add(new JaguarCompletionProposal(text, startOffset, replacementLength, text.length()+shiftOffset, i, displayName, null, element.getAdvanedToolTip(), extraText, element));
	}
	
	/**
	 * Constructs the more-complex tool tip for any given element.
	 */
	@Deprecated
	public String getToolTip(ModelElement e) {
		if(e == null)
			return null;
		
		// Builds the chain from e up to its top-level element, then prints it top-down with three
		// spaces of indent per level.
		StringBuilder ret= new StringBuilder();
		ModelElement rootIterator=e;
		Stack<ModelElement> hold= new Stack<>();
		while(true){
			hold.add(rootIterator);
			if(rootIterator.isTopLevel()){
				//print the parents' structures.
				int counter=0;
				while(!hold.empty()){
					for(int i=0; i < counter; i++){
						ret.append("   ");
					}
					
					ModelElement pathElement= hold.pop();
					ret.append(pathElement.getName());
					if(pathElement.getPrettyName() != null){
						// The pretty name is appended only when it differs from the name with
						// underscores read as spaces, ignoring case. "TREE_VOLUME" with "Tree
						// Volume" adds nothing.
						if(!pathElement.getName().replace('_', ' ').toLowerCase().equals(
							pathElement.getPrettyName().toLowerCase()
						)){
							ret.append(" (").append(pathElement.getPrettyName()).append(")");
						}
					}
					
					// Non-optional elements are flagged with " * ".
					if(!pathElement.isOptional()) ret.append(" * ");
					if(pathElement.getType() != null){
						ret.append(": ").append(pathElement.getType());
					}else{
						ret.append(": ").append("no value");
					}
					ret.append('\n');
					counter++;
				}
				ret.append('\n');
				
				if(e.getDescription() != null){
					ret.append(e.getDescription()).append('\n').append("\n");
				}
				
				//this element has subelements: count them:
				if(e.getPointer() != null){
					int subElementCount=0;
					for(ModelGrouping ae : e.getPointer()){
						// Only groupings with at least one non-alias member are counted and
						// listed.
						if(ae.sizeNoAlias() > 0){
							subElementCount++;
						}
					}
					
					ret.append(subElementCount).append(" subelements: ").append('\n');
					
					int subElementIterator=0;
					for(ModelGrouping ae : e.getPointer()){
						if(ae.sizeNoAlias() > 0){
							subElementIterator++;
							//subelement should be displayed.
							ret.append("    ").append(subElementIterator).append(") ");
							for(int c=0; c < ae.size(); c++){
								ModelElement ele=ae.get(c);
								if(ele.isKindPrimary()){
									ret.append(ele.getName());
									if(
										ele.getParentGroupingReference().getSelected() != null
										&&
										ele.getParentGroupingReference().getSelected().equals(ele)
									){
										// A trailing "*" marks the grouping's selected element.
										ret.append("*");
									}
									
									if(ae.sizeNoAlias() > 1 && c < ae.size()-1){
										ret.append('\n').append("        ");
									}
								}
							}
							ret.append('\n');
						}
					}
					
				}else{
					ret.append("No subelements");
				}
				
				
				break;
			}else{
				//another layer:
				rootIterator= rootIterator.getParentGroupingReference()
						.getParentReference()
						.getParentElement();
			}
		}
		
		return ret.toString();
	}
	
	
	/**
	 * Seeks elements and subelements that are closely related to what 
	 * was just typed. This function is performed when the last character isn't whitespace.
	 * 
	 * 1. we search backwards from the offset until a non-identifier character is found
	 * 2. with the string located prior to the cursor, we walk from the given element up to its top-level section:
	 * 		-subelements whose names start with the string are added; subelements that are already instances
	 * 		 are only added if the offset is within a certain distance of them
	 * 		-the top-level section itself is added if it matches
	 * 	
	 * 		``` in the example:
	 * 			[ mine ]
	 * 			tree_volume=1ddd
	 * 			``` tree_volume is an actual option in some grouping of 2. Additionally, the ddd will match N possible hits
	 * 			````			 
	 * 
	 * @return the string typed before the offset
	 */
	private  String matchPartial(int textOffset, ModelElement element, ArrayList<ModelElement> ret) {
		StringBuilder sb=new StringBuilder();
		// Collects Java identifier characters backward from the offset. A bad location is printed
		// and the scan goes on to the next lower index.
		for(int i=textOffset; i >= 0; i--){
			try {
				char txt= document.getChar(i);
				//hit a delimiter, so the word is complete.
				if(!Character.isJavaIdentifierPart(txt)){
					break;
				}
				sb.insert(0, txt);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}
		
		String matchingTxt= sb.toString().trim();
		//now trace upward and see if we have anything matching one of the parent tokens
		ModelElement current=element;
		// An empty word matches nothing, and only the empty string is returned.
		while(matchingTxt.length() > 0 && current != null){
			//does this element's subelements contain a value which matches a close area:
			if(current.getPointer() != null){
				for(ModelGrouping g : current.getPointer()){
					for(ModelElement e2 : g){
						if(e2.getName().startsWith(matchingTxt)){
							if(
								(e2.isInstance_enabled() && e2.getName().startsWith(matchingTxt))
								|| e2.isInstance_enabled() == false
							){
								if(e2.isInstance_enabled()){
									e2.getOffset();
									e2.getOffset(); 
									e2.getKeywordLength();
									// An existing instance is matched only near its keyword. For
									// offset 40 and keyword length 5, offsets 39 to 46 qualify.
									if(e2.getOffset() -1<= textOffset && textOffset <= e2.getOffset() + e2.getKeywordLength() + 1){
										ret.add(e2);
									}
								}else{
									ret.add(e2);
								}
								
							}
						}
					}
				}	
			}
			
			//traverse upwards.
			if(current.isTopLevel() == false){
				current= current.getParentGroupingReference().getParentReference().getParentElement();
			}else{
				//selects top level sections also:
				if(current.getName().startsWith(matchingTxt)         
						&& ((current.isInstance_enabled() && current.getName().startsWith(matchingTxt))
						 || current.isInstance_enabled() == false)
				){
					ret.add(current);	
				}
				
				break;
			}
		}
		
		return matchingTxt;
	}


	//not implemented
	public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
		return null;
	}

	public char[] getCompletionProposalAutoActivationCharacters() {
		// No auto-activation characters, so content assist runs only when explicitly requested.
		return new char[0];
	}

	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	public IContextInformationValidator getContextInformationValidator() {
		return null;
	}

	public String getErrorMessage() {
		return null;
	}

	
}
