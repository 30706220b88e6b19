/*
 * ImageCache with a pixel budget over 40 fixed slots, where decoded images add width*height to
 * usedBytes. ensureLoaded either decodes, or, when the base class declines, records the slot in
 * loadOrder and its size in pendingBytes. A deferred slot is decoded later by getImageFor or
 * unloadReleasable, which moves its size into usedBytes. When room runs out, evictOne drops the
 * loaded evictable image with the lowest size-to-age score.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

// Limits the amount of memory that can be used on loading new images within a cache
public final class LimitedImageCache extends ImageCache {

	/**
	 * Counts pixels, not bytes, of decoded slots, and hasRoomFor compares it with loadThreshold.
	 */
	private int usedBytes;

	private int pendingBytes;

	private int[] lastUsed;
	/**
	 * Deferred slot indexes, packed at the front and ended by -1. ensureLoaded never adds a slot
	 * twice, so 40 entries always fit.
	 */
	private int[] loadOrder;
	private int loadedCount;
	/**
	 * Read as the current time when stamping lastUsed and when computing eviction ages.
	 */
	public int clock;

	public LimitedImageCache() {

		super();

		// limit for images decoded without unloading, in pixels
		this.loadThreshold = 200000L;

		// limit including images still waiting to be loaded
		hardLimit = 250000L;

		lastUsed = new int[40];
		loadOrder = new int[40];
		for (int i = 0; i < loadOrder.length; i++) {
			loadOrder[i] = -1;
		}

		evictionDisabled = false;

		// Paths must stay in ascending String order for indexOfPath, which puts "/e1.png" before
		// "/e10.png" and "/e10.png" before "/e2.png".
		imagePaths = new String[40];
		heights = new int[40];
		widths = new int[40];
		images = new Image[40];
		evictable = new boolean[40];
		placeholders = new Image[40];

		// path, height, width, slot (paths sorted for lookup)
		registerImage("/b1a.png", 300, 240, 0);
		registerImage("/b1b.png", 25, 252, 1);
		registerImage("/b2a.png", 300, 240, 2);
		registerImage("/b3a.png", 300, 240, 3);
		registerImage("/b3b.png", 84, 144, 4);
		registerImage("/b4a.png", 208, 16, 5);
		registerImage("/c1.png", 37, 165, 6);
		registerImage("/e1.png", 27, 659, 7);
		registerImage("/e10.png", 49, 1002, 8);
		registerImage("/e11.png", 30, 66, 9);
		registerImage("/e12.png", 25, 165, 10);
		registerImage("/e13.png", 49, 150, 11);
		registerImage("/e2.png", 21, 822, 12);
		registerImage("/e3.png", 21, 301, 13);
		registerImage("/e4.png", 43, 677, 14);
		registerImage("/e5.png", 56, 276, 15);
		registerImage("/e6.png", 40, 138, 16);
		registerImage("/e7.png", 45, 441, 17);
		registerImage("/e8.png", 33, 1348, 18);
		registerImage("/e9.png", 43, 322, 19);
		registerImage("/f1.png", 13, 563, 20);
		registerImage("/f2.png", 14, 131, 21);
		registerImage("/fx1.png", 14, 482, 22);
		registerImage("/fx2.png", 208, 83, 23);
		registerImage("/fx3.png", 171, 93, 24);
		registerImage("/fx4.png", 40, 64, 25);
		registerImage("/h1.png", 106, 308, 26);
		registerImage("/h2.png", 56, 87, 27);
		registerImage("/h3.png", 24, 121, 28);
		registerImage("/h4.png", 23, 252, 29);
		registerImage("/i.png", 15, 15, 30);
		registerImage("/l1.png", 92, 68, 31);
		registerImage("/l2.png", 91, 103, 32);
		registerImage("/l3.png", 81, 130, 33);
		registerImage("/p1.png", 32, 1260, 34);
		registerImage("/p2.png", 32, 960, 35);
		registerImage("/t1.png", 16, 1232, 36);
		registerImage("/t2.png", 16, 1232, 37);
		registerImage("/t3.png", 16, 1232, 38);
		registerImage("/t4.png", 34, 646, 39);
	}

	public final boolean evictOne() {

		final int length = images.length;

		int best = -1;
		int oldestScore = -1;

		for (int i = 0; i < length; i++) {

			if (evictable[i] && images[i] != placeholders[i]) {

				final int score = evictionScore(i);

				// The lowest score wins; an oldestScore of -1 takes the first candidate, and ties
				// keep the earlier slot.
				if (score < oldestScore || oldestScore == -1) {

					oldestScore = score;
					best = i;
				}
			}
		}

		if (best != -1) {

			images[best] = placeholders[best];

			usedBytes -= widths[best] * heights[best];

			System.gc();

			return true;

		} else {

			return false;
		}
	}

	/**
	 * Score is size * 1024 / (age + 1). A 240x300 image used 9 ticks ago scores 73728000 / 10 =
	 * 7372800, while a 64x40 image used now scores 2621440, so the small recent one is evicted
	 * first.
	 */
	private int evictionScore(final int index) {

		final int size = widths[index] * heights[index];
		final int recentlyUsed = (clock - lastUsed[index]) + 1;

		final int s = size << 10;
		final int score = s / recentlyUsed;

		return score;
	}

	public final void ensureLoaded(final String path, final int index) throws IOException {

		boolean recentlyLoaded = false;

		// A slot already in loadOrder stays pending, and ensureLoaded does nothing more for it.
		for (int i = 0; i < loadedCount; i++) {

			if (loadOrder[i] == index) {

				recentlyLoaded = true;
				break;
			}
		}

		if (recentlyLoaded == false) {

			super.ensureLoaded(path, index);

			final Image image = images[index];

			if (image == placeholders[index]) {

				// It wasn't loaded in the end
				pendingBytes += widths[index] * heights[index];

				loadOrder[loadedCount] = index;

				loadedCount++;

			} else {

				// The image was decoded now, so its pixels join usedBytes and any pending record
				// is dropped.
				usedBytes += widths[index] * heights[index];

				removeLoaded(index);
			}
		}
	}

	public final void unloadReleasable() {

		super.unloadReleasable();

		// The base call replaced every evictable image with its placeholder, so usedBytes restarts
		// at 0 and counts only the images decoded below.
		usedBytes = 0;

		for (int i = 0; i < loadOrder.length; i++) {

			final int index = loadOrder[i];

			if (index == -1) {

				break;
			}

			try {

				// A failed decode leaves its entry in place, and the loop moves on to the next
				// one.
				decodeImage(index);

				removeLoaded(index);

				usedBytes += widths[index] * heights[index];

				// removeLoaded moved the next entry into this position
				i--;

			} catch (IOException e) {
			} catch (OutOfMemoryError e) {
			}
		}
	}

	public final boolean hasRoomFor(final int index) {

		// With 144000 pixels in use, a 240x300 slot would bring the total to 216000, which is not
		// below 200000, so decodeImage must evict first.
		return usedBytes + (heights[index] * widths[index]) < loadThreshold;
	}

    public final boolean isOverBudget(final int index) {

		// Pending pixels are counted too, so the base class forces a full unload only when loaded
		// plus pending pixels would pass 250000.
		return usedBytes + pendingBytes + (heights[index] * widths[index]) > hardLimit;
	}

	public final Image getImageFor(final Image image) throws IOException {

		final int index = indexOfImage(image);

		if (index < 0) {

			return image;
		}

		// Decodes on demand, evicting as needed, and the slot is then stamped with the current
		// clock.
		final Image result = super.getLoadedImage(image, index);

		lastUsed[index] = clock;

		// Returns true only for a deferred slot, whose pixels were not yet counted in usedBytes.
		if (removeLoaded(index)) {

			usedBytes += heights[index] * widths[index];
		}

		return result;
	}

	private boolean removeLoaded(final int index) {

		int removalIndex = -1;

		for (int i = 0; i < loadedCount; i++) {

			if (loadOrder[i] == index) {

				removalIndex = i;
				break;
			}
		}

		if (removalIndex != -1) {

			pendingBytes -= heights[index] * widths[index];

			// Shifts the later entries one place left and writes -1 at the end, so loadOrder stays
			// packed.
			for (int i = removalIndex; i < loadOrder.length; i++) {

				if (loadOrder[i] == -1) {

					break;
				}

				loadOrder[i] = (i == loadOrder.length - 1) ? -1 : loadOrder[i + 1];
			}

			loadedCount--;

			return true;
		}

		return false;
	}


}
