/*
 * Creates SWT and Forms widgets either through a FormToolkit or, when the wrapper holds null,
 * directly with matching style bits, so callers use one API for both cases. The only state is the
 * toolkit reference. Without a toolkit, adapt and paintBordersFor do nothing, while createFormText
 * and createExpandableComposite call the toolkit unchecked and so need a non-null one.
 */
package gov.zenvirio.dart.jaguar.core;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Wrapper class around a Form Toolkit to be able to provide a choice
 * between using a toolkit and creating the widgets locally.
 */
public class ToolkitWrapper {
	
	/**
	 * Null selects the plain-SWT branch of each method that checks it.
	 */
	FormToolkit toolkit;

	public ToolkitWrapper(FormToolkit _toolkit) {
		this.toolkit = _toolkit;
	}
	  
	public Label createLabel(Composite parent, String text, int style) {
		if(toolkit != null)
			return toolkit.createLabel(parent, text, style);
    	// SWT's setText rejects null, so a null text leaves the label empty.
    	final Label l = new Label(parent, style);
    	if(text != null)
    		l.setText(text);
    	return l;	  
  }
	
	public Label createLabel(Composite parent, String text) {
	  return createLabel(parent, text, SWT.NONE);
	}
	
	public Button createButton(Composite parent, String string, int style) {
		if(toolkit != null)
			return toolkit.createButton(parent, string, style);
    	// The fallback adds SWT.FLAT to the caller's style.
    	final Button b = new Button(parent, style | SWT.FLAT);
    	if(string != null)
    		b.setText(string);
    	return b;	  
  }
	
  public Text createMultiLineText(Composite parent, String instance_value, int additional_style) {
  	// Both branches build bordered, wrapping, vertically scrolling multi-line text with
  	// additional_style OR-ed in.
  	if(toolkit != null)
  		return toolkit.createText(parent, instance_value, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | additional_style);
  	final Text text = new Text(parent, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | additional_style);
  	if(instance_value != null)
  		text.setText(instance_value);
  	return text;	  
  }

  /** Just calls create Multine Text passing it SWT.NONE for additional_style. */
  public Text createMultiLineText(Composite parent, String instance_value) {
  	return createMultiLineText(parent, instance_value, SWT.NONE);
  }

  public Text createText(Composite parent, String instance_value) {
  	if(toolkit != null)  	  
  		return toolkit.createText(parent, instance_value, SWT.BORDER | SWT.SINGLE | SWT.WRAP);
  	// Bordered single-line text; a null instance_value leaves it empty.
  	final Text text = new Text(parent, SWT.BORDER | SWT.SINGLE | SWT.WRAP);
  	
  	if(instance_value != null)
  		text.setText(instance_value);
  	
  	return text;	  
  
  }

  public Hyperlink createHyperlink(Composite parent, String text, int style) {
  	if(toolkit != null)
  		return toolkit.createHyperlink(parent, text, style | SWT.WRAP);
  	
  	// SWT.WRAP is added in both branches so long link text wraps.
  	final Hyperlink hyperlink = new Hyperlink(parent, style | SWT.WRAP);
  	if(text != null)
  		hyperlink.setText(text);
  	return hyperlink;	  
  
  }
  
  public Label createSeparator(Group composite, final int style)
  {
	  if(toolkit != null)
		return toolkit.createSeparator(composite, style);
	  
	  // style is OR-ed into the separator style with the default window orientation.
	  return new Label(composite, SWT.SEPARATOR | style | Window.getDefaultOrientation());
	  
  }
  
  public Composite createCompositeSeparator(Composite body )
  {
	  if(toolkit != null)
		  return toolkit.createCompositeSeparator(body);
	  
	  // The default orientation is the composite's whole style; when body is a Section the
	  // composite is also set as its separator control.
	  Composite composite = new Composite(body, Window.getDefaultOrientation());
	  if (body instanceof Section) {
			((Section)body).setSeparatorControl(composite);
		 }
	  return composite;
  }
  
  /**
   * Without a toolkit the control keeps its native look and gets no focus or keyboard tracking.
   */
  public void adapt(Combo subCombo, boolean trackFocus, boolean trackKeyboard) {
	  if(toolkit != null)
		  toolkit.adapt(subCombo, trackFocus, trackKeyboard);
	  
  }
  
  public void adapt(Control control, boolean trackFocus, boolean trackKeyboard) {
	  if(toolkit != null)
		  toolkit.adapt(control, trackFocus, trackKeyboard);
	  
}
  
  public void adapt(Composite composite)
  {
	  if(toolkit != null)
		  toolkit.adapt(composite);
	  
      
  }
  public Section createSection(Composite parent, int style) {
	  if(toolkit != null)
		  return toolkit.createSection(parent, style);
	  
	  final Section section = new Section(parent, style);
	  section.setMenu(parent.getMenu()); // I think this passes on menu
	  return section;	  
  }
  
  public void paintBordersFor(Section section) {
	  // Without a toolkit, nothing is painted, as for a Composite.
	  if(toolkit != null)
		  toolkit.paintBordersFor(section);
  }

  public Composite createComposite(final Section section)
  {
	  // A Section parent passes SWT.NONE explicitly to the toolkit; the Composite overload takes
	  // the toolkit's default style.
	  if(toolkit != null)
		  return toolkit.createComposite(section, SWT.NONE);
	  return new Composite(section, SWT.NONE);  
  }
  
  public Composite createComposite(final Composite parent)
  {
	  if(toolkit != null)
		  return toolkit.createComposite(parent);
	  return new Composite(parent, SWT.NONE);  
  }

	public FormText createFormText(Composite composite, boolean trackFocus) {
		return toolkit.createFormText(composite, trackFocus);
	}

	public void paintBordersFor(Composite body) {
		if(toolkit != null)
			  toolkit.paintBordersFor(body); 
	}
	
	public ExpandableComposite createExpandableComposite(Composite body,
			int style) {
		return toolkit.createExpandableComposite(body, style);
	  }
	
	public Link createLink(Composite parent, String string) {
		// Links are always built directly and adapted only when a toolkit exists, with focus and
		// keyboard tracking off.
		Link l = new Link(parent, SWT.NONE);
		l.setText(string);
		
		if(toolkit != null)
			toolkit.adapt(l, false,false);
		return l;
	}
  }
