package gov.zenvirio.dart.jaguar.editors;

import gov.zenvirio.dart.jaguar.JaguarPlugin;
import gov.zenvirio.dart.jaguar.core.model.ModelContainer;
import gov.zenvirio.dart.jaguar.core.model.ModelElement;
import gov.zenvirio.dart.jaguar.core.model.ModelGrouping;
import gov.zenvirio.dart.jaguar.core.model.ModelMain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PlatformUI;

/**
 * Supplies tree content in two modes: section mode, where the roots are the displayList sections
 * and their instances sit below them, and outline mode, where the roots are the instances
 * themselves and each level is sorted by offset.
 */
public class JaguarContentProvider implements ITreeContentProvider {

	//object that is matched up to model
	private InputDeckInstance NIDRinstance;
	
	private final ModelMain.SECTION[] displayList;

	/**
	 * Orders elements by ascending offset. It compares with < and > rather than subtracting, so
	 * offsets far apart cannot overflow int. Equal offsets return 0, and Collections.sort is
	 * stable, so those keep their existing order.
	 */
	private class OutlineModelElementComparator implements Comparator<ModelElement> {

		public int compare(ModelElement o1, ModelElement o2) {
			int rank1 = o1.getOffset();
			int rank2 = o2.getOffset();

			if (rank1 > rank2) {
				return 1;
			} else if (rank1 < rank2) {
				return -1;
			} else {
				return 0;
			}
		}

	}


	/**
	 * Outline mode changes several things at once: getElements returns instances instead of
	 * sections, children are sorted by offset, table elements are expanded, and enabled elements
	 * with no children are listed.
	 */
	private boolean outlineView = false;

	//should all non-toplevel items not be considered?
	public JaguarContentProvider setNoSectionLevel(boolean _noSection) {
		outlineView  = _noSection;
		return this;
	}

	public JaguarContentProvider(boolean linktoMainModel) {
		this(ModelMain.SECTION.values(), linktoMainModel);
	}

	/**
	 * Links to the main model by default.
	 */
	public JaguarContentProvider(ModelMain.SECTION[]_displayList) {
		this(_displayList, true);		
	}

	/**
	 * The model comes from whichever editor is active when this object is built. If that editor is
	 * not a JaguarEditor, or any step of the lookup returns null, NIDRinstance stays null and the
	 * error is logged.
	 */
	public JaguarContentProvider(ModelMain.SECTION[]_displayList, boolean linktoMainModel) {
		//TODO if restricted, then set do not permit only display (no changes)
		displayList = _displayList;
		try {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			IEditorPart epart = page.getActiveEditor();

			IWorkbenchPartSite site = epart.getSite();
			IWorkbenchPart part = site.getPart();

			if ((part instanceof JaguarEditor)) {
				//TODO only link back if it is a bonafide change
				if (linktoMainModel)
					NIDRinstance = ((JaguarEditor) part).getInputDeckInstance();
				else 
					NIDRinstance = ((JaguarEditor) part).getTextEditor().getInternalModel();
			} else {
				NIDRinstance  = null;
				JaguarPlugin.logError("Could not access JaguarEditor",null);
			}

		} catch (NullPointerException e) {
			NIDRinstance = null;
			JaguarPlugin.logError("Exception trying to find JaguarEditor",e);			
		}


	}

	/* ************************************** */
	/*                                        */
	/* The ITreeContentProvider methods       */
	/*                                        */
	/* ************************************** */

	public void dispose() {
		// Nothing to do

	}


	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Nothing to do

	}

	// Answer the root element given any element.
	public Object[] getElements(Object inputElement) {
		// In section mode the roots are the section constants themselves, and getChildren expands
		// each one into its instances.
		if (!outlineView) return displayList;
		else {
			// Without the model link there are no instances, so the tree stays empty.
			if (NIDRinstance==null || NIDRinstance.getInstances() == null) {
				System.err.println("problem...NIDR mia");
				return new Object[] {};
			}
			ModelGrouping sortThis = NIDRinstance.getInstances();
			if(outlineView) {
				Collections.sort(sortThis, new OutlineModelElementComparator());	

			}
			return sortThis.toArray();
		}
	}

	// Answer the children given the parent object (section or model element)
	public Object[] getChildren(Object parentObj) {
		// A null parent gives null, not an empty array.
		if (parentObj == null) return null;

		if (parentObj instanceof ModelMain.SECTION) {
			// Without the model link a section has no instances below it.
			if (NIDRinstance == null) return new Object[] {};
			return NIDRinstance.getInstancesOf((ModelMain.SECTION) parentObj).toArray();
		}

		if (parentObj instanceof ModelElement) {
			ModelGrouping array = new ModelGrouping();
			ModelElement parent = (ModelElement) parentObj;
			// Section mode shows no children under table elements.
			if (!outlineView && parent.isContainsTable()) {
				//dont support tables.
				return new Object[]{};
			}
			ModelContainer parentContainer = (ModelContainer) parent.getPointer();
			if (parentContainer != null) {
				Iterator<ModelGrouping> iterator = parentContainer.iterator();
				while (iterator.hasNext()) {
					ModelGrouping elementGroups = iterator.next();
					//if we know which one is selected...
					if (elementGroups.getSelected()!=null && elementGroups.sizeNoAlias()>1) {
						if (elementGroups.getSelected().isInstance_enabled())
						if ( (!outlineView && elementGroups.getSelected().getTotalChildren()>0) || (outlineView) )
							array.add(elementGroups.getSelected());
					}
					else if (elementGroups.sizeNoAlias()==1) { //only one
						ModelElement element = elementGroups.getSelected();
						if (element==null) {
							Iterator<ModelElement>  iElement = elementGroups.iterator();
							while (iElement.hasNext()) {
								ModelElement ele = iElement.next();
								if (ele.isKindPrimary()) {
									element = ele;
									break;
								}
							}
						}
						// Both modes keep primary elements that have a pointer and children.
						// Outline mode also keeps any other enabled element.
						if (element!=null && element.getPointer()!=null && element.isKindPrimary() && element.isInstance_enabled() && 
								element.getTotalChildren()>0) {
							array.add(element);
						} else if (element!= null && element.isInstance_enabled() && outlineView){
							array.add(element);
						}
					} 		
				}
			}

			if (outlineView) {
				Collections.sort(array, new OutlineModelElementComparator());	
			}

			return array.toArray();
		}

		return new Object[] {};

	}

	// Answer the parent for an element or null
	public Object getParent(Object child) {
		Object parent = null;
		if (child instanceof ModelElement) {
			ModelElement element = (ModelElement) child;
			// an instance sits below its section constant, which outline mode does not show
			if (!element.isTopLevel())
				parent = element.getParentGroupingReference().getParentReference().getParentElement();
			else if (!outlineView)
				parent = element.getTopParentSection();
		}
		return parent;
	}

	// Answer if the given element has children
	public boolean hasChildren(Object parent) {
		// Builds the full child array just to test whether it is empty.
		if (getChildren(parent).length>0) return true;
		else return false;
	}

	/**
	 * Flattens every element reachable from the displayList sections, depth first with each parent
	 * before its children. The section constants themselves are not added.
	 */
	public List getAllChildren() {
		List allChildren = new ArrayList();
		for (ModelMain.SECTION s: displayList) {
			getAllChildren(s, allChildren);
		}
		return allChildren;
	}

	public void getAllChildren(Object element, List list) {
		if (element instanceof ModelElement) {
			list.add(element);
		}
		Object[] childrens = getChildren(element);
		if (childrens.length > 0) {
			for (Object child: childrens) {
				getAllChildren(child, list);
			}
		} else
			return;
	}



}
