// Stand-in for com.swtdesigner.SWTResourceManager (the WindowBuilder/SWT Designer helper, not served
// by any registry): hands out colours, fonts and images, each made once and then cached (never
// disposed). Images come from a file path or from a classpath resource next to a class (or an
// absolute one); a missing image gives null.
package com.swtdesigner;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {

	private static final Map<String, Color> colors = new HashMap<String, Color>();
	private static final Map<String, Font> fonts = new HashMap<String, Font>();
	private static final Map<String, Image> images = new HashMap<String, Image>();

	private static Display display() {
		Display d = Display.getCurrent();
		return d != null ? d : Display.getDefault();
	}

	/** One of the SWT.COLOR_* system colours. */
	public static Color getColor(int systemColorId) {
		return display().getSystemColor(systemColorId);
	}

	public static Color getColor(int r, int g, int b) {
		String key = r + "," + g + "," + b;
		Color c = colors.get(key);
		if (c == null) {
			c = new Color(display(), r, g, b);
			colors.put(key, c);
		}
		return c;
	}

	/** A font by name (the system font's name when empty), height in points and SWT style bits. */
	public static Font getFont(String name, int height, int style) {
		FontData system = display().getSystemFont().getFontData()[0];
		if (name == null || name.length() == 0)
			name = system.getName();
		if (height <= 0)
			height = system.getHeight();
		String key = name + "|" + height + "|" + style;
		Font f = fonts.get(key);
		if (f == null) {
			f = new Font(display(), new FontData(name, height, style & (SWT.BOLD | SWT.ITALIC)));
			fonts.put(key, f);
		}
		return f;
	}

	/** An image read from a file; null when the file can't be read. */
	public static Image getImage(String path) {
		String key = "file:" + path;
		if (!images.containsKey(key)) {
			Image img = null;
			try {
				img = new Image(display(), path);
			} catch (RuntimeException e) {
				// no such file or no image in it
			}
			images.put(key, img);
		}
		return images.get(key);
	}

	/** An image read from a classpath resource, relative to clazz's package unless it starts with "/". */
	public static Image getImage(Class<?> clazz, String path) {
		String key = clazz.getName() + ":" + path;
		if (!images.containsKey(key)) {
			Image img = null;
			try (InputStream in = clazz.getResourceAsStream(path)) {
				if (in != null)
					img = new Image(display(), in);
			} catch (Exception e) {
				// unreadable resource
			}
			images.put(key, img);
		}
		return images.get(key);
	}
}
