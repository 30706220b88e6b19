/*
 * Routes image creation, loading, sizing and drawing through one shared ImageCache; init must run
 * first, because every other method goes through imageCache.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLoader {	
	public static ImageCache imageCache;

	public static void init() {
		imageCache = new LimitedImageCache();
	}

	private ImageLoader() {
		
	}

	public static Image createImage(int width, int height) {
		Image i = null;
		
		try {
			i = Image.createImage(width, height);
		} catch (OutOfMemoryError e) {
			// On out-of-memory, one cached image is evicted and creation retried; this repeats
			// until creation succeeds or nothing is left to evict, and then the error propagates.
			if (imageCache.evictOne()) {
				i = createImage(width, height);
			} else {
				throw e;
			}
		}
		
		return i;		
	}
	
	public static Image loadImage(String src) throws IOException {
		return imageCache.getImage(src);
	}
	
	public static int getImageWidth(Image image) {
		
		return imageCache.getImageWidth(image);
	}

	public static int getImageHeight(Image image) {
		return imageCache.getImageHeight(image);
	}
	
	public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
		try {
			// An image the cache cannot resolve is skipped after its stack trace is printed.
			g.drawImage(imageCache.getImageFor(image), x, y, anchor);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
