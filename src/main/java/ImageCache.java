/*
 * Index-based image cache in which each slot holds a resource path, its registered size, and
 * either a decoded image or a 1x1 placeholder. A slot counts as unloaded while images[i] is the
 * same object as placeholders[i]. Callers find slots with indexOfPath, and getImage or
 * getLoadedImage decode on demand through decodeImage. Memory policy comes from the overridable
 * hasRoomFor, isOverBudget and evictOne hooks, which by default allow every load and never evict.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

// A simple class to help manage loading and unloading images based on indexing.
public abstract class ImageCache {

	public String[] imagePaths; // keys, sorted
	public Image[] images; // values, same order as imagePaths
	public Image[] placeholders;

	public int[] heights;
	public int[] widths;

	public boolean[] evictable;

	public boolean evictionDisabled = false;

	public long loadThreshold;
    public long hardLimit;


	public void unloadReleasable() {

		for (int i = 0; i < images.length; i++) {

			if (evictable[i]) {

				images[i] = placeholders[i];
			}
		}

		System.gc();
	}

	public final Image getImage(final String path) throws IOException {

		final int itemIndex = indexOfPath(path);

		if (itemIndex < 0) {

			throw new IllegalStateException("Image: " + path + " not found in cache");
		}

		if (images[itemIndex] != placeholders[itemIndex]) {

			return images[itemIndex];

		} else {

			// When ensureLoaded declines to decode, the slot still holds its placeholder, and that
			// 1x1 image is what gets returned.
			ensureLoaded(imagePaths[itemIndex], itemIndex);

			return images[itemIndex];
		}
	}

	public final int getImageHeight(final Image image) {

		final int index = indexOfImage(image);

		if (index < 0) {

			// Images not managed by this cache report their own size, while managed ones return
			// the registered size even when unloaded.
			return image.getHeight();
		}

		return heights[index];
	}

	public final int getImageWidth(final Image image) {

		final int index = indexOfImage(image);

		if (index < 0) {

			return image.getWidth();
		}

		return widths[index];
	}

	public void ensureLoaded(final String path, final int index) throws IOException {

		if (index < 0) {

			throw new IllegalStateException("Image: " + path + " not found in cache");
		}

		if (images[index] == placeholders[index]) {

			// With eviction disabled or no room, the slot is decoded only when isOverBudget is
			// true, and only after every evictable slot is dropped; otherwise it keeps its
			// placeholder.
			if (!evictionDisabled && hasRoomFor(index)) {

				decodeImage(index);

			} else if (isOverBudget(index)) {

				unloadReleasable();

				decodeImage(index);
			}
		}
	}

	public boolean hasRoomFor(final int index) {

		return true;
	}

	public boolean isOverBudget(final int index) {

		return false;
	}

	public boolean evictOne() {

		return false;
	}

	public Image getImageFor(final Image image) throws IOException {

		return null;
	}

	public final Image getLoadedImage(final Image image, final int index) throws IOException {

		if (index < 0) {

			return image;
		}

		if (images[index] == placeholders[index]) {

			decodeImage(index);
		}

		return images[index];
	}

	/**
	 * Evicts until hasRoomFor passes and throws OutOfMemoryError when nothing is left to evict. An
	 * OutOfMemoryError from decoding likewise evicts one image and retries recursively, rethrowing
	 * once eviction fails.
	 */
	public final void decodeImage(final int index) throws IOException {

		while (!hasRoomFor(index)) {

			if (!evictOne()) {

				throw new OutOfMemoryError();
			}
		}

		try {

			images[index] = Image.createImage(imagePaths[index]);

		} catch (OutOfMemoryError e) {

			if (evictOne()) {

				decodeImage(index);

			} else {

				throw e;
			}
		}
	}

	/**
	 * Binary search, so imagePaths must stay in ascending compareTo order.
	 */
	public final int indexOfPath(final String path) {

		int last = imagePaths.length - 1;
		int first = 0;

		while (first <= last) {

			final int swivelling = (first + last) >> 1;
			String compare;
			final int result = (compare = imagePaths[swivelling]).compareTo(path);

			if (result < 0) {

				first = swivelling + 1;

			} else if (result > 0) {

				last = swivelling - 1;

			} else {

				return swivelling;
			}
		}

		// An absent path gives -(insertion point + 1), which is always negative, so callers test
		// for < 0.
		return -(first + 1);
	}

	public final int indexOfImage(final Image image) {

		for (int i = 0; i < images.length; i++) {

			// Matching the placeholder as well lets a caller holding an unloaded slot's 1x1 image
			// still find that slot.
			if (image == images[i] || image == placeholders[i]) {

				return i;
			}
		}

		return -1;
	}

	public final void registerImage(final String path, final int height, final int width, final int slot) {

		imagePaths[slot] = path;

		heights[slot] = height;
		widths[slot] = width;

		placeholders[slot] = Image.createImage(1, 1);

		images[slot] = placeholders[slot];

		evictable[slot] = true;
	}

}
