/*
 * Holds a tree of model elements. The container is a list of groupings indexed by alternative
 * number, each grouping holds elements, and an element may point to a nested container. add builds
 * the groupings on demand and wires the parent links. The lookup methods walk the groupings in
 * list order, and some of them descend depth-first into nested containers. Selection state lives
 * in the groupings and is only read here.
 */
package gov.zenvirio.dart.jaguar.core.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class ModelContainer extends ArrayList<ModelGrouping> implements Serializable {
	/**
	 * Set through setElementParent; groupings attach their missing-selection errors to this
	 * element, so it must be set before errors are collected.
	 */
	ModelElement parentElement;
	
	public ModelContainer(){
		super();
	}

	// element referenced by pointer from which this modelContainer was instantiated
	public void setElementParent(ModelElement _parent) {
		parentElement = _parent;
		
		
	}
	
	//element referenced by pointer, from which this modelContainer was instantiated
	public ModelElement getParentElement() {
		return parentElement;
	}

	public ModelElement add(String name, int kind, int num, int alt, int req, int aliasGroup,
			ModelContainer pointer, float lowerBound, float upperBound, float defaultReal, String defaultString,
			String description, String groupName, String arrayKeywordLength, String prettyName, String prettySubgroupName, 
			boolean _defaultInDescription, String _headerInDescription, boolean _defaultInGroup, String _headerInGroup) {
		// Grows the list so that index alt exists; for example, with two groupings and alt 4,
		// empty groupings are appended at 2, 3 and 4. A negative alt makes get(alt) throw.
		if(size() <= alt){
			//need to add the alter groups
			for(int i = size(); i <= alt ; i++){
				//theoretically alternatives only move up by ones in an ordered grouping
				add(new ModelGrouping());
			}
		}
		ModelElement createdElement =  new ModelElement(name, kind, num, 
		alt, req, aliasGroup, pointer,
				lowerBound, upperBound, defaultReal, defaultString, description,
				groupName, arrayKeywordLength, prettyName, prettySubgroupName, _defaultInDescription, _headerInDescription, _defaultInGroup, _headerInGroup );
		get(alt).addAndUpdateParentReference(createdElement);
		get(alt).setParentReference(this);
		return createdElement;
	}
	
	public ArrayList<ModelElement> getAllChildren() {
		ArrayList<ModelElement> ret = new ArrayList<ModelElement>();
		for(ModelGrouping grouping : this){
			for(ModelElement e : grouping){
				// Only primary-kind elements of this level are returned; nested containers are not
				// visited.
				if(e.isKindPrimary()){
					ret.add(e);
				}
			}
		}
		return ret;
		
	}
	
	public ArrayList<ModelElement> getAllEnabledNestedChildren() {
		ArrayList<ModelElement> ret = new ArrayList<ModelElement>();
		for(ModelGrouping grouping : this){
			for(ModelElement e : grouping){
				if(e.isKindPrimary() && e.isInstance_enabled()){
					ret.add(e);
				}
				// Descends into every nested container, even when the pointing element is disabled
				// or not primary, so enabled children below a disabled element are still
				// collected.
				if(e.getPointer() != null){
					ret.addAll(e.getPointer().getAllEnabledNestedChildren());
				}
			}
		}
		return ret;
		
	}
	

	public ModelElement getSelected() {
		for(ModelGrouping grouping : this){
			// Returns the first selection in grouping order; a grouping's getSelected may
			// auto-select a lone required element as a side effect.
			if(grouping.getSelected() != null){
				return grouping.getSelected();
			}
		}
		return null;
	}

	public ModelElement getExactElement(String name) {
		for(ModelGrouping grouping : this){
			for(ModelElement e : grouping){
				// Case-sensitive, first match in grouping order, with no descent into nested
				// containers; null when nothing matches.
				if(e.getName().equals(name)){
					return e;
				}
			}
		}
		return null;
	}
	
	//need an exact name match or a unique prefix match to return the element
	public ModelElement getUniqueElement(String approximateName) {
		ModelElement found = null;
		for(ModelGrouping grouping : this){
			for(ModelElement e : grouping){
				if(e.getName().equals(approximateName)){
					return e;
				}
				// Example: with elements modem and mode, querying mode hits modem as a prefix
				// first and then mode exactly, so mode is returned. With mode and model, querying
				// mod finds two prefixes and no exact match, so the result is null.
				if(e.getName().startsWith(approximateName)){
					if(found != null){
						// a second prefix match: only an exact match, stored further on, can be returned
						return getExactElement(approximateName);
					}else{
						found = e;
					}
				}
			}
		}
		return found;
		
	}
	
	public ArrayList<ModelElement> getUniqueElements(String approximateName) {
		ArrayList<ModelElement> ret = new ArrayList<ModelElement>();
		for(ModelGrouping grouping : this){
			for(ModelElement e : grouping){
				// Unlike getUniqueElement, every prefix match is returned, ambiguous or not; an
				// empty string matches all elements.
				if(e.getName().startsWith(approximateName)){
					ret.add(e);
				}
			}
		}
		return ret;
		
	}

	public ModelElement getRecursiveElement(String key, boolean enabledOnly) {
		return getRecursiveElement(this, key, enabledOnly);
	}

	public ModelElement getRecursiveElement(
			ModelContainer modelContainer, String key, boolean enabledOnly) {
		if(modelContainer == null){
			return null;
		}
		for(ModelGrouping grouping : modelContainer){
			for(ModelElement element: grouping){
				// The name test runs before the enabled test, so a disabled element whose name
				// matches is still returned when enabledOnly is set; only its subtree is skipped.
				if(element.getName().equalsIgnoreCase(key)){
					return element;
				}else if(!element.isInstance_enabled() && enabledOnly){
					continue; //enabledOnly is true therefore disabled elements are skipped
				}else if(element.getPointer() != null){ //see if the pointer has the key
					ModelElement m = getRecursiveElement(element.getPointer(), key, enabledOnly);
					if(m != null){
						return m;
					}
				}
			}
		}
		
		return null;
		
	}
	
	public ModelContainer makeDeepCopy() throws Exception{
		 ObjectOutputStream outStream = null;
		   ObjectInputStream inStream=null;
			try{

		      //Serialize the Object
		      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		      outStream = new ObjectOutputStream(byteOut);
		      // Copies by writing the whole reachable object graph to memory and reading it back,
		      // including the parent element and any nested containers, so every object in that
		      // graph must be serializable or writeObject throws.
		      outStream.writeObject(this);
		      outStream.flush();
		      //De-serialize the Object
		      ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
		      inStream = new ObjectInputStream(byteIn);
		      ModelContainer copy = (ModelContainer) inStream.readObject();
		      //close the streams
		      outStream.close();
		      inStream.close();
		      return copy;
		   } catch( Exception e){
		     throw e;
		   }
		

	}

	public boolean hasMoreThanOneLevelOfChildren() {
		for(ModelGrouping g: this){
			for(ModelElement e : g){
				// True as soon as any element links to a nested container, whether or not that
				// container holds anything.
				if(e != null && e.getPointer() != null){
					return true;
				}
			}
		}
		return false;
	}

	public ModelElement getElementAtOffset(int offset) {
		for(ModelGrouping g: this){
			for(ModelElement e : g){
				// The range is inclusive at both ends: an element at offset 10 with keyword length
				// 4 matches offsets 10 through 14. Any element that fails this test, enabled or
				// not, has its nested container searched instead.
				if(e != null && e.isInstance_enabled() && e.getOffset() <= offset && e.getOffset()+ e.getKeywordLength() >= offset){
					return e;
				}else if(e != null && e.getPointer() != null){
					ModelElement ret = e.getPointer().getElementAtOffset(offset);
					if(ret != null){
						return ret;
					}
				}
			}
		}
		return null;
	}

}
