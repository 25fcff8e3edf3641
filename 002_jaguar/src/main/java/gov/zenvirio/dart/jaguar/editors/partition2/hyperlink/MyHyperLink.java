/*
 * Hyperlink on a pointer keyword's value; opening it selects the keyword of the matching top-level
 * section instance whose id holds the same value.
 */
package gov.zenvirio.dart.jaguar.editors.partition2.hyperlink;

import gov.zenvirio.dart.jaguar.core.model.ModelElement;
import gov.zenvirio.dart.jaguar.core.model.ModelGrouping;
import gov.zenvirio.dart.jaguar.core.model.ModelMain;
import gov.zenvirio.dart.jaguar.editors.InputDeckInstance;
import gov.zenvirio.dart.jaguar.editors.partition2.JaguarTextEditor;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.hyperlink.IHyperlink;

public class MyHyperLink implements IHyperlink {
	private final ModelElement element;
	private final IRegion region;
	JaguarTextEditor jaguarEditor;

	public MyHyperLink(IRegion region, ModelElement e, JaguarTextEditor jaguarEditor) {
		this.region = region;
		this.element = e;
		this.jaguarEditor = jaguarEditor;
	}

	public IRegion getHyperlinkRegion() {
		return region;
	}

	public String getHyperlinkText() {
		return null;
	}

	public String getTypeLabel() {
		return null;
	}

	public void open() {
		if (element != null) {
		InputDeckInstance model = jaguarEditor.getInternalModel();
		model.getInstances();
		
		// Text before the first "_pointer" names the section, so "abc_pointer" gives "ABC"; a name
		// with no SECTION constant makes valueOf throw, and open does nothing.
		String sec = element.getName().split("_pointer")[0].toUpperCase();
		ModelMain.SECTION type;
		try {
			type = ModelMain.SECTION.valueOf(sec);
		} catch (Exception e) {
			return;
		}
		// Only top-level instances are searched; the first enabled child named "id_" plus the
		// section, case ignored, whose value equals this element's gets its keyword selected.
		for (ModelElement m : model.getInstancesOf(type)) {
			if (!m.isTopLevel())
				continue;
			for (ModelGrouping grouping : m.getPointer()) {
				for (ModelElement child : grouping) {
					if (child.getName().equalsIgnoreCase("id_"+ type.toString()) && child.isInstance_enabled() && child.getInstance_value(true).equals(element.getInstance_value(true))) {
						jaguarEditor.selectAndReveal(child.getOffset(), child.getKeywordLength());
						return;
					}
				}
			}
		}
		}		
	}
}
