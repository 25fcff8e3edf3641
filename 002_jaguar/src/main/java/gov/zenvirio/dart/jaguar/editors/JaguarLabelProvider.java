/*
 * Renders each cell of the model tree. A ModelElement gets text from getText, a counter-styled
 * name suffix when top-level, and an icon picked by its kind. Other objects, such as section
 * constants, get their toString and the level-one icon. An error decorator is laid over the icon
 * when an element or any descendant reports errors, or when a section's instance count breaks the
 * grammar's multiplicity. Decorated images are cached per base image and freed in dispose, so each
 * base is combined only once.
 */
package gov.zenvirio.dart.jaguar.editors;

import gov.zenvirio.dart.jaguar.JaguarPlugin;
import gov.zenvirio.dart.jaguar.core.model.ModelElement;
import gov.zenvirio.dart.jaguar.core.model.ModelGrouping;
import gov.zenvirio.dart.jaguar.core.model.ModelMain;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.FilteredTree;

public class JaguarLabelProvider extends StyledCellLabelProvider implements IFontProvider {
	private InputDeckInstance instance=null;
	private FilteredTree filterTree = null;
	private MasterDetailsPageBlock.ShowChildrenPatternFilter patternFilter = null;
	private boolean noSection = false;
	// Error-decorated images by the image they decorate: made once, disposed with this provider.
	private final Map<Image, Image> decorated = new HashMap<Image, Image>();
	
	/**
	 * Leaves instance and the filter fields null, so section counts are never checked and getFont
	 * returns null.
	 */
	public JaguarLabelProvider() {}
	
	public JaguarLabelProvider(InputDeckInstance inputDeckInstance, FilteredTree filterTree,
			MasterDetailsPageBlock.ShowChildrenPatternFilter patternFilter) {
		instance = inputDeckInstance;
		this.filterTree = filterTree;

		this.patternFilter = patternFilter;
		
	}
	
	@Override
    public Font getFont(Object element) {
		// Bold text needs both the filtered tree and its pattern filter; otherwise the viewer's
		// default font is used.
		if (filterTree!=null && patternFilter != null)
			return FilteredTree.getBoldFont(element, filterTree, patternFilter);
		else return null;
	}

	/**
	 * The first matching test wins: top-level, then table, then the selected member of a grouping
	 * with more than one non-alias member, then an element with a pointer, else the empty icon.
	 */
	private Image getImage(Object obj) {
		//the getImage method won't create its own image, so let's use some silly one
		Image img = PlatformUI.getWorkbench().getSharedImages()
				.getImage(ISharedImages.IMG_OBJS_ERROR_TSK);

		if (obj instanceof ModelElement) {
			ModelElement element = (ModelElement) obj;
			if (element.isTopLevel()) {
				img = JaguarPlugin.IMAGEREG.imageLevel2.getImage();
			} else if (element.isContainsTable()) {
				img = JaguarPlugin.IMAGEREG.imageTable.getImage();
			} else if (element.getParentGroupingReference()
					.getSelected() != null &&
					element.getParentGroupingReference()
					.getSelected().equals(element) &&
					element.getParentGroupingReference().sizeNoAlias() >1) {
				img = JaguarPlugin.IMAGEREG.imageLevel3_mutualExclusive.getImage();
			} else if (element.getPointer() != null) { 
				img = JaguarPlugin.IMAGEREG.imageLevel3_subSection.getImage();
			} else {
				img = JaguarPlugin.IMAGEREG.imageEmpty.getImage();
			}
			// Adds the error decorator when the element or any descendant has errors.
			if (!element.getAllErrorsRecursive().isEmpty())
				img = decorated.computeIfAbsent(img, base -> new SuperImpose(
						base,
						JaguarPlugin.IMAGEREG.error_decorator.getImage())
						.createImage());

		} else if (obj instanceof ModelMain.SECTION){
			img = JaguarPlugin.IMAGEREG.imageLevel1.getImage();

			//decorate the section when its instance count violates the grammar's multiplicity
			if (instance != null) {
				ModelMain.SECTION section = (ModelMain.SECTION) obj;
				// The number of instances currently in the deck for this section, checked against
				// the limits derived below.
				int count = instance.getInstancesOf(section).size();
			
			
				// The grammar model supplies the multiplicity rule for this section by its name.
				ModelElement modelEle = JaguarEditor.getGrammarModelNIDR().getTopLevelSection(section.toString(), false);
			
				int max = Integer.MAX_VALUE;
				int min = 0;
			
				// For example, an at-most-once section with 2 instances fails because 2 > 1, and
				// an at-least-once section with 0 fails because 0 < 1; without a rule both limits
				// stay open and nothing is decorated.
				if (modelEle.isKindTopLevelAtLeastOnce()) {
					min = 1;
					max = Integer.MAX_VALUE;
				} else if (modelEle.isKindTopLevelAtMostOnce()) {
					min = 0;
					max = 1;
				} else if (modelEle.isKindTopLevelOnlyOnce()) {
					min = 1;
					max = 1;
				} else {
					min = 0;
					max = Integer.MAX_VALUE;
				}
			
			
				if (count < min || count > max)
					img = decorated.computeIfAbsent(img, base -> new SuperImpose(base, JaguarPlugin.IMAGEREG.error_decorator.getImage())
					.createImage());
			}

		}

		return img;
	}

	/**
	 * For a top-level element whose pointer holds an enabled child named "id_" plus its name,
	 * ignoring case, the child's instance value is shown instead of the name; so an element
	 * "method" with an enabled child "id_method" shows that value.
	 */
	public String getText(Object obj) {
		if (obj instanceof ModelElement) {
			ModelElement m = (ModelElement) obj;
			if (m.isTopLevel()) {
			for (ModelGrouping grouping : m.getPointer()) {
					for (ModelElement child: grouping) {
						//display the instance value if there is one
						if (child.getName().equalsIgnoreCase("id_"+m.getName())
								&& child.isInstance_enabled()) {
							return child.getInstance_value(true);
						}

					}
				}
			}
			// Disabled elements keep their name but get a visible suffix.
			if (!m.isInstance_enabled()){
				return m.getSmartDisplayName() + "<<<< this is not enabled!";

			} else {
				return m.getSmartDisplayName();
			}
		}
		// Section constants and any other object fall back to toString.
		return obj.toString();

	}

	/**
	 * Returns this so the call can be chained after the constructor.
	 */
	public JaguarLabelProvider setNoSectionLevel(boolean _noSection) {
		noSection = _noSection;
		return this;
	}
	

	
	@Override
	public void update(ViewerCell cell) {
		Object obj = cell.getElement();
		if (obj instanceof ModelElement) {
			ModelElement element = (ModelElement) obj;
			StyledString styledString = new StyledString(getText(element),null);
			if (element.isTopLevel()) {
				// For an element named "model" this appends " (model)" in counter style; the style
				// ranges set below make only that suffix styled.
				String decoration = MessageFormat.format(" ({0})", new String(element.getName().toCharArray())); //$NON-NLS-1$
				styledString.append(decoration, StyledString.COUNTER_STYLER);
			}
			cell.setText(styledString.toString());

			cell.setStyleRanges(styledString.getStyleRanges());
			Image i = getImage(element);
			if (i != null)
				cell.setImage(i);
		} else {
			cell.setText(obj.toString());
			cell.setImage(getImage(obj));

		}
		// Called last so the text, style ranges and image set above are applied to the cell.
		super.update(cell);

	}

	@Override
	public void dispose() {
		// Only the composites made by this provider are freed; the base images come from the
		// workbench and the plugin registry.
		for (Image image : decorated.values())
			image.dispose();
		decorated.clear();
		super.dispose();
	}



}
