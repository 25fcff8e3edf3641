/*
 * Holds one grouping of alternative model elements and tracks which one is selected. Elements are
 * added through addAndUpdateParentReference, which links each element back to its grouping.
 * ModelContainer sets the container link, which is used to find the parent element for error
 * reporting. Selection can be set by name or by element and is filled in automatically for a lone
 * required element. The error methods use that selection to decide which subtree to validate.
 */
package gov.zenvirio.dart.jaguar.core.model;

import gov.zenvirio.dart.jaguar.core.ErrorList;
import gov.zenvirio.dart.jaguar.editors.JaguarEditor;

import java.io.Serializable;
import java.util.ArrayList;

public class ModelGrouping extends ArrayList<ModelElement> implements Serializable {
	/**
	 * Set by ModelContainer.add; the error methods dereference it and its parent element when they
	 * report, so both must be present by then.
	 */
	ModelContainer parentContainerReference;
	ModelElement selectedElement;
	
	public String toString(){
		StringBuilder sb = new StringBuilder();
		for(ModelElement e: this){
			sb.append(e.getName()).append(" ");
		}
		return sb.toString();
	}
	
	public ModelGrouping(){
		super();
	}
	
	/**
	 * Copies the given elements without setting their grouping reference; a null list gives an
	 * empty grouping.
	 */
	public ModelGrouping(ArrayList list){
		super();
		if(list != null) {
			addAll(list);
		}
	}
	
	
	public int size(){
		return super.size();
	}
	
	/**
	 * Counts primary-kind elements only; the selection and error rules use this count to tell a
	 * single choice from several.
	 */
	public int sizeNoAlias(){
		int i = 0;
		for(ModelElement ele: this){
			if(ele.isKindPrimary()){
				i++;
			}
		}
		return i;
	}

	public boolean addAndUpdateParentReference(ModelElement e) {
		boolean added = super.add(e);
		e.setParentGroupingReference(this);
		return added;
	}

	public ModelElement getElementWithName(String name) {
		for(ModelElement e : this){
			// Matches case-insensitively on the name, the display name or the pretty subgroup
			// name, and returns the first element in list order.
			if(e.getName().equalsIgnoreCase(name) ||
			   e.getDisplayName().equalsIgnoreCase(name) ||
			   (e.getPrettySubgroupName() != null && e.getPrettySubgroupName().equalsIgnoreCase(name))){
				return e;
			}
		}
		return null;
	}
	/**
	 * Finds the first element with the given name in the datastructure
	 * @param name element name to search for
	 * @return model element with the given name
	 */
	public ModelElement getElementWithNameRecursive(String name){
		return getElementWithNameRecursive(name, null);
	}
	
	/**
	 * hint is the element whose subtree is searched; null searches every element of this grouping
	 */
	private ModelElement getElementWithNameRecursive(String name, ModelElement hint){
		if(hint == null){
			for(ModelElement e : this){
				ModelElement res = getElementWithNameRecursive(name, e);
				if(res != null){
					return res;
				}
			}
			return null;
		}else{
			// Only the plain name is compared here. Each grouping of the element's nested
			// container is then searched depth-first before the next sibling is tried.
			if(hint.getName().equalsIgnoreCase(name)){
				return hint;
			}else if(hint.getPointer() != null){
				for(ModelGrouping g : hint.getPointer()){
					ModelElement childElement = g.getElementWithNameRecursive(name, null);
					if(childElement != null){
						return childElement;
					}
				}
				return null;
			}else{
				return null;
			}
		}
		
	}
	
	public ModelElement getElementWithPrettyName(String name) {
		for(ModelElement e : this){
			if(e.getPrettyName().equalsIgnoreCase(name)){
				return e;
			}
		}
		return null;
	}

	/**
	 * A name that matches nothing clears the current selection rather than keeping it, and null
	 * does the same.
	 */
	public boolean setSelected(String name) {
		if(name == null){
			setSelected((ModelElement) null);
			return false;
		}
		ModelElement e = getElementWithName(name);
		if(e != null){
			setSelected(e);
			return true;
		}else{
			setSelected((ModelElement) null);
			return false;
		}
	}
	
	public void setSelected(ModelElement e){
		ModelElement prev = selectedElement;
		selectedElement = e;
		// Only a newly selected element is told, along with the previous one; clearing the
		// selection notifies nobody.
		if(selectedElement != null){
			selectedElement.childrenChanged(prev, e);
		}
	}

	public ModelElement getSelected() {
		// The auto-selected element is written into selectedElement, so later calls return it
		// without rechecking; a lone optional element is never auto-selected.
		if(selectedElement == null && sizeNoAlias() == 1){
			for(ModelElement e : this){
				if(e.isKindPrimary() && !e.isOptional()){
					//auto-select the only choice when it is required
					selectedElement = e;
					break;
				}
			}
		}
		return selectedElement;
	}

	public void clearSelection() {
		selectedElement = null;
	}

	public ModelContainer getParentReference() {
		return parentContainerReference;
	}

	public void setParentReference(ModelContainer container) {
		parentContainerReference = container;
	}

	public boolean hasRequiredElementsSelectedErrors() {
		// Runs the same check into a throwaway list, so only whether any error arose is returned.
		ErrorList list = new ErrorList();
		getModelGroupingRequiredErrors(list);
		if(list.size() > 0){
			return true;
		}else {
			return false;
		}
	}
	
	public void getModelGroupingRequiredErrors(ErrorList errors) {
		if(sizeNoAlias() > 1) {
			boolean required = false;
			String examplesOfRequired = "";
			for(ModelElement e : this){
				if(e.isKindPrimary()){
					// Names are appended until the text reaches 40 characters. The next primary
					// element then replaces the trailing comma and space with five dots, and the
					// endsWith check stops that from repeating.
					if(examplesOfRequired.length() < 40){
						examplesOfRequired += e.getName() + ", ";
					}else if(!examplesOfRequired.endsWith("...")){
						
						examplesOfRequired = examplesOfRequired.substring(0, examplesOfRequired.length()-2) + ".....";
						
					}
					if(!e.isOptional()){
						required = true;
					}
				}
			}		if(required && getSelected() == null) {
				
				ModelElement ref = getParentReference().getParentElement();
				// Cutting the last two characters drops the trailing comma and space, or two of
				// the five dots; for alpha and beta the message lists {alpha, beta}.
				errors.add("One of these should be selected: {" + examplesOfRequired.substring(0,examplesOfRequired.length()-2) + "}", ref, ref.getOffset(), ref.getKeywordLength(), ref.getName());
			}
		}
	}

	public boolean isRequired() {
		for(ModelElement e : this){
			if(e.isKindPrimary() && !e.isOptional()){
				return true;
			}
			
		}
		return false;
	}

	public void getErrors(ErrorList errors) {
		getModelGroupingRequiredErrors(errors);
		// With several alternatives, only the selected and enabled one is validated further; a
		// missing selection was already reported just above.
		if(sizeNoAlias() > 1) {
			ModelElement m = getSelected();
			//if anything isn't set will already get error above
			if(m != null && m.isInstance_enabled()){
				m.getAllErrorsRecursive(errors);
			}	
		} else if(sizeNoAlias() == 1) {
			// With one primary element, getSelected has already auto-selected it if it is
			// required, so null here means it is optional and unselected, and nothing is reported.
			ModelElement m = getSelected();
			if(m == null){
				for(ModelElement e : this){
					
					if(e.isKindPrimary() && !e.isOptional()){
						JaguarEditor.debug("something wrong");
					}
					 
				}
				
				return;
			}
			if(m.isInstance_enabled()){
				m.getAllErrorsRecursive(errors);
			}else if(false == m.isOptional()) {
				ModelElement parent = getParentReference().getParentElement();
				errors.add(m.getSmartDisplayName() + " is required", parent, parent.getOffset(), parent.getKeywordLength(), m.getName());
				
				m.getModelElementErrorsOnly(null);
			}
		}
		
		
	}



}
