/*
 * Builds an image descriptor that draws a decorator image over a base image, both placed at the
 * top-left corner, with the result sized like the base image.
 */
package gov.zenvirio.dart.jaguar.editors;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class SuperImpose extends CompositeImageDescriptor {
  
  Image baseImage_;
  Image addOn;
  
  public SuperImpose(Image img, Image decorator) {
    baseImage_ = img;
    addOn = decorator;
  }

  /**
   * Base first, then decorator, so the decorator's pixels land on top.
   */
  protected void drawCompositeImage(int width, int height) {
    drawImage(baseImage_.getImageData(), 0, 0);
    drawImage(addOn.getImageData(), 0, 0);
  }

  protected Point getSize() {
    return new Point(baseImage_.getBounds().width, baseImage_.getBounds().height);
  }
}
