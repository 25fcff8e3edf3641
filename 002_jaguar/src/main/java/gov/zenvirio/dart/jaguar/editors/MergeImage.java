/*
 * Describes one image made of an add-on image placed to the right of a base image.
 * drawCompositeImage paints the base at the origin and the add-on at an x offset equal to the base
 * width, while getSize reports the canvas those offsets need. For a 16x16 base and an 8x8 add-on
 * the result is 24x16, with the add-on at x 16. With neither image set, the size defaults to
 * 32x16.
 */
package gov.zenvirio.dart.jaguar.editors;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class MergeImage extends CompositeImageDescriptor {

	Image baseImage_ = null;
	Image addOn = null;

	public MergeImage(Image first, Image second) {
		baseImage_ = first;
		addOn = second;
    }
 
    /**
     * @see org.eclipse.jface.resource.CompositeImageDescriptor#drawCompositeImage(int,
     *      int)
     */
    @Override
	protected void drawCompositeImage(int width, int height) {
    	
    	if (baseImage_!=null)
            drawImage(baseImage_.getImageData(), 0, 0);
    	
    	if (addOn != null) {
    		int xValue;
    		// Without a base, the offset is the add-on's own width, so its left part stays blank.
    		if (baseImage_ != null)
    			xValue = baseImage_.getBounds().width;
    		else
    			xValue = addOn.getBounds().width;
    		
    		drawImage(addOn.getImageData(), xValue, 0);
    	}
    
    }
 
    /**
     * @see org.eclipse.jface.resource.CompositeImageDescriptor#getSize()
     */
    @Override
	protected Point getSize() {
    	// Width counts one term for the first image present and one for the add-on, or the base
    	// again when there is no add-on.
    	int width = 0;
        int height = 0;
        
        if (baseImage_!= null) {
        	width += baseImage_.getBounds().width;
        	height = baseImage_.getBounds().height;
        }  else if (addOn !=null) {
        	width += addOn.getBounds().width;
        	height = addOn.getBounds().height;

        }
        
        if (addOn != null) {
        	width += addOn.getBounds().width;
        } else if (baseImage_ != null)
        	width += baseImage_.getBounds().width;
        
        if (width==0) width=32;
        if (height==0) height=16;
        return new Point(width, height);
    }

}
