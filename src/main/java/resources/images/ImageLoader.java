package resources.images;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads the program's images, which ship beside this class.
 */
public final class ImageLoader {
	private ImageLoader() {
	}

	/** The named image as an icon; an empty icon when the image is not shipped. */
	public static Icon installIcon(String name) {
		URL url = ImageLoader.class.getResource(name);
		return url != null ? new ImageIcon(url) : new ImageIcon();
	}
}
