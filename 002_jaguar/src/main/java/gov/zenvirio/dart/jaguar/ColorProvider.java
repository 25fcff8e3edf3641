package gov.zenvirio.dart.jaguar;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Hands out SWT colors by RGB value. Each value gets one Color, created on first request and
 * returned to every later caller, so forms and scanners share the same objects.
 */
public class ColorProvider {

	private final Map<RGB, Color> colorTable = new HashMap<RGB, Color>();

	/**
	 * Returns the shared color for the given value. The first request for a value creates the
	 * color on the default display.
	 */
	public Color getColor(RGB rgb) {
		synchronized (colorTable) {
			Color color = colorTable.get(rgb);
			if (color == null) {
				color = new Color(Display.getDefault(), rgb);
				colorTable.put(rgb, color);
			}
			return color;
		}
	}
}
