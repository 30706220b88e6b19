/*
 * A Java Sound mixer whose one output line discards audio, pacing each write to its play time.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, for machines that have none (CI, Xvfb): a Java Sound mixer whose
 * one output line takes audio at the real rate and discards it. With it MicroEmulator's MMAPI MIDI
 * player opens Java's synthesizer and plays the game's tracks silently.
 */
public final class SilentAudioDevice extends MixerProvider {

	private static final Mixer.Info INFO = new Mixer.Info("Silent", "HappyFeet stubs", "Discards audio", "1") {
	};

	private static final Line.Info LINE = new DataLine.Info(SourceDataLine.class,
			new AudioFormat(44100f, 16, 2, true, false));

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] {INFO};
	}

	public Mixer getMixer(Mixer.Info info) {
		return (Mixer) proxy(Mixer.class, new Line.Info(Mixer.class));
	}

	private static Object proxy(Class<?> type, Line.Info lineInfo) {
		return Proxy.newProxyInstance(SilentAudioDevice.class.getClassLoader(), new Class<?>[] {type},
				new Handler(lineInfo));
	}

	private static final class Handler implements InvocationHandler {
		private final Line.Info lineInfo;
		private AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
		private int bufferSize = 4096;
		private boolean open;
		private boolean running;
		private long frames;

		Handler(Line.Info lineInfo) {
			this.lineInfo = lineInfo;
		}

		public Object invoke(Object self, Method m, Object[] a) throws Throwable {
			switch (m.getName()) {
			case "getMixerInfo": return INFO;
			case "getLineInfo": return lineInfo;
			case "getSourceLineInfo": return new Line.Info[] {LINE};
			case "getTargetLineInfo": return new Line.Info[0];
			case "isLineSupported": return ((Line.Info) a[0]).matches(LINE);
			case "getLine": return proxy(SourceDataLine.class, LINE);
			case "getMaxLines": return Integer.valueOf(-1);
			case "getSourceLines": case "getTargetLines": return new Line[0];
			case "getControls": return new javax.sound.sampled.Control[0];
			// isActive stays false even while writes run, unlike a real line, which reports active
			// during I/O.
			case "isControlSupported": case "isSynchronizationSupported": case "isActive": return Boolean.FALSE;
			case "getControl": throw new IllegalArgumentException("no controls");
			case "open":
				if (a != null && a.length > 0) {
					format = (AudioFormat) a[0];
					bufferSize = a.length > 1 ? ((Integer) a[1]).intValue() : bufferSize;
				}
				open = true;
				return null;
			case "close": open = false; running = false; return null;
			case "isOpen": return Boolean.valueOf(open);
			case "start": running = true; return null;
			case "stop": running = false; return null;
			case "isRunning": return Boolean.valueOf(running);
			case "getFormat": return format;
			// available always reports the whole buffer as free, where a real line gives the space
			// left.
			case "getBufferSize": case "available": return Integer.valueOf(bufferSize);
			case "write":
				int length = ((Integer) a[2]).intValue();
				int frameCount = length / Math.max(1, format.getFrameSize());
				frames += frameCount;
				// A real device takes audio only as fast as it plays it.
				Thread.sleep((long) (frameCount * 1000L / format.getFrameRate()));
				return Integer.valueOf(length);
			case "getFramePosition": return Integer.valueOf((int) frames);
			case "getLongFramePosition": return Long.valueOf(frames);
			case "getMicrosecondPosition": return Long.valueOf((long) (frames * 1000000L / format.getFrameRate()));
			case "getLevel": return Float.valueOf(0f);
			case "hashCode": return Integer.valueOf(System.identityHashCode(self));
			case "equals": return Boolean.valueOf(self == a[0]);
			case "toString": return "Silent " + lineInfo;
			// Other calls do nothing; drain returns at once, where a real line blocks until queued
			// data has played.
			default: return null;
			}
		}
	}
}
