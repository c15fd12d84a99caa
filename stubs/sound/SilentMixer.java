// Stand-in for a sound card: a silent Java Sound mixer, found by Java Sound through
// META-INF/services/javax.sound.sampled.spi.MixerProvider. MicroEmulator plays sampled audio
// through a Clip and MIDI through the JDK's software synthesizer, which writes to a SourceDataLine;
// on a machine with no sound device Java Sound has neither. This mixer's lines take the data, play
// nothing and keep real time: the position moves with the clock at the format's frame rate, a
// write waits while the line's buffer is full, drain waits for the end of the data, and a Clip
// stops at its end with a STOP event, as Java Sound's lines do. It is offered only while no other
// installed mixer has such lines, so a real device stays in use. Only the members Java Sound,
// MicroEmulator and the synthesizer call do anything.
package sound;

import java.io.IOException;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixer extends MixerProvider {
	private static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "stand-in",
			"No sound device: lines play nothing, in real time", "1.0") {};
	private static final Device DEVICE = new Device();
	// Java Sound sends line events on a thread of its own, in order.
	private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Silent mixer events");
		t.setDaemon(true);
		return t;
	});

	public Mixer.Info[] getMixerInfo() {
		for (MixerProvider p : ServiceLoader.load(MixerProvider.class))
			if (!(p instanceof SilentMixer))
				for (Mixer.Info i : p.getMixerInfo())
					for (Line.Info l : Device.LINES)
						if (p.getMixer(i).isLineSupported(new Line.Info(l.getLineClass())))
							return new Mixer.Info[0];
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info == INFO || info == null && getMixerInfo().length > 0)
			return DEVICE;
		throw new IllegalArgumentException("Mixer not supported: " + info);
	}

	private static AudioFormat pcm(AudioFormat.Encoding encoding, boolean bigEndian) {
		int any = AudioSystem.NOT_SPECIFIED;
		return new AudioFormat(encoding, any, any, any, any, any, bigEndian);
	}

	/** The mixer: any number of Clips and SourceDataLines of PCM data. */
	static final class Device implements Mixer {
		private static final AudioFormat[] FORMATS = {
				pcm(AudioFormat.Encoding.PCM_SIGNED, false), pcm(AudioFormat.Encoding.PCM_SIGNED, true),
				pcm(AudioFormat.Encoding.PCM_UNSIGNED, false), pcm(AudioFormat.Encoding.PCM_UNSIGNED, true) };
		static final Line.Info[] LINES = {
				new DataLine.Info(Clip.class, FORMATS, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED),
				new DataLine.Info(SourceDataLine.class, FORMATS, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED) };

		public Mixer.Info getMixerInfo() {
			return INFO;
		}

		public Line.Info[] getSourceLineInfo() {
			return LINES.clone();
		}

		public Line.Info[] getTargetLineInfo() {
			return new Line.Info[0];
		}

		/**
		 * Empty for any info, where a Java Sound mixer gives its supported source lines that match
		 * it.
		 */
		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return new Line.Info[0];
		}

		public Line.Info[] getTargetLineInfo(Line.Info info) {
			return new Line.Info[0];
		}

		public boolean isLineSupported(Line.Info info) {
			for (Line.Info l : LINES)
				if (info.matches(l))
					return true;
			return false;
		}

		public Line getLine(Line.Info info) {
			if (!isLineSupported(info))
				throw new IllegalArgumentException("Line not supported: " + info);
			return new Silent(info);
		}

		public int getMaxLines(Line.Info info) {
			return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
		}

		/**
		 * Empty even while lines are open, where Java Sound gives the open source lines.
		 */
		public Line[] getSourceLines() {
			return new Line[0];
		}

		public Line[] getTargetLines() {
			return new Line[0];
		}

		public void synchronize(Line[] lines, boolean maintainSync) {
			throw new IllegalArgumentException("No synchronization");
		}

		public void unsynchronize(Line[] lines) {
			throw new IllegalArgumentException("No synchronization");
		}

		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
			return false;
		}

		public Line.Info getLineInfo() {
			return new Line.Info(Mixer.class);
		}

		public void open() {
		}

		public void close() {
		}

		/**
		 * Always false, even after open(), unlike a Java Sound mixer.
		 */
		public boolean isOpen() {
			return false;
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type control) {
			return false;
		}

		public Control getControl(Control.Type control) {
			throw new IllegalArgumentException("No controls");
		}

		public void addLineListener(LineListener listener) {
		}

		public void removeLineListener(LineListener listener) {
		}
	}

	/**
	 * A Clip (opened with its data) or a SourceDataLine (opened with a format and written to). The
	 * position counts frames played since opening, as Java Sound's does.
	 */
	static final class Silent implements Clip, SourceDataLine {
		private final Line.Info info;
		private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
		private AudioFormat format;
		private int bufferSize;
		private boolean open;
		private boolean running;
		private int length = -1; // a Clip's frames; -1 for a SourceDataLine
		private int frame; // where a stopped Clip goes on from
		private int loops;
		private int runs; // starts of a Clip, so an old run's waiter leaves
		private long base; // frames played at the anchor
		private long anchor; // System.nanoTime() at the start or the end of an underrun
		private long end; // frames played when the data (a Clip's loops) are through

		Silent(Line.Info info) {
			this.info = info;
		}

		/** Frames played: while running they follow the clock, up to the end of the data. */
		private synchronized long played() {
			if (!running)
				return base;
			return Math.min(end, base + (long) ((System.nanoTime() - anchor) * (double) format.getFrameRate() / 1e9));
		}

		/** Milliseconds the given frames take, at least one. */
		private long millis(long frames) {
			return 1 + (long) (frames * 1000 / format.getFrameRate());
		}

		private void send(LineEvent.Type type) {
			LineEvent event = new LineEvent(this, type, played());
			for (LineListener l : listeners)
				EVENTS.execute(() -> l.update(event));
		}

		public synchronized void open(AudioFormat format, int bufferSize) {
			if (open)
				return;
			this.format = format;
			this.bufferSize = bufferSize > 0 ? bufferSize : (int) (format.getFrameRate() / 2) * format.getFrameSize();
			open = true;
			send(LineEvent.Type.OPEN);
		}

		public void open(AudioFormat format) {
			open(format, AudioSystem.NOT_SPECIFIED);
		}

		public synchronized void open(AudioFormat format, byte[] data, int offset, int bufferSize) {
			if (open)
				throw new IllegalStateException("Clip is already open");
			// The data and offset are ignored; only the byte count sets the length.
			length = bufferSize / format.getFrameSize();
			open(format, format.getFrameSize() * (int) format.getFrameRate());
		}

		public void open(AudioInputStream stream) throws IOException {
			byte[] b = new byte[16384];
			int bytes = 0;
			for (int n; (n = stream.read(b)) >= 0;)
				bytes += n;
			open(stream.getFormat(), null, 0, bytes);
		}

		/**
		 * Leaves the line closed, where Java Sound's open() opens it with a default format.
		 */
		public void open() {
		}

		public void close() {
			synchronized (this) {
				if (!open)
					return;
				stop();
				open = false;
				notifyAll();
			}
			send(LineEvent.Type.CLOSE);
		}

		public synchronized void start() {
			if (!open || running)
				return;
			if (length >= 0)
				end = clipEnd();
			anchor = System.nanoTime();
			running = true;
			send(LineEvent.Type.START);
			if (length >= 0) {
				int run = ++runs;
				Thread t = new Thread(() -> playTo(run), "Silent clip");
				t.setDaemon(true);
				t.start();
			}
			notifyAll();
		}

		/** Frames played when a Clip's data and its loops are through, from the current position. */
		private long clipEnd() {
			return loops == LOOP_CONTINUOUSLY ? Long.MAX_VALUE / 2 : base + length - frame + (long) loops * length;
		}

		/** A Clip's run: at the end of its data the Clip stops, with a STOP event. */
		private synchronized void playTo(int run) {
			try {
				while (running && runs == run && played() < end)
					wait(millis(end - played()));
			} catch (InterruptedException e) {
				return;
			}
			if (running && runs == run)
				stop();
		}

		public synchronized void stop() {
			if (!running)
				return;
			long p = played();
			if (length > 0)
				frame = p >= end ? length : (int) ((frame + p - base) % length);
			base = p;
			running = false;
			loops = 0;
			send(LineEvent.Type.STOP);
			notifyAll();
		}

		public synchronized int write(byte[] b, int off, int len) {
			if (!open)
				return 0;
			if (running && played() >= end) {
				// after an underrun the new data plays from now
				base = end;
				anchor = System.nanoTime();
			}
			// A partial frame is dropped from the timing, not refused with
			// IllegalArgumentException as in Java Sound.
			end += len / format.getFrameSize();
			long room = bufferSize / format.getFrameSize();
			try {
				while (open && end - played() > room)
					wait(running ? millis(end - played() - room) : 0);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return len;
		}

		public synchronized void drain() {
			try {
				while (open && running && played() < end)
					wait(millis(end - played()));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		public synchronized void flush() {
			if (length < 0) {
				// a SourceDataLine drops what it has not played
				base = end = played();
				anchor = System.nanoTime();
				notifyAll();
			}
		}

		public void loop(int count) {
			loops = count;
			start();
		}

		public synchronized void setFramePosition(int frames) {
			frame = Math.max(0, Math.min(frames, length));
			base = frame;
			anchor = System.nanoTime();
			if (running)
				end = clipEnd();
			notifyAll();
		}

		public void setMicrosecondPosition(long microseconds) {
			setFramePosition((int) (microseconds * format.getFrameRate() / 1000000));
		}

		public long getLongFramePosition() {
			return played();
		}

		public int getFramePosition() {
			return (int) played();
		}

		public long getMicrosecondPosition() {
			return (long) (played() * 1000000 / format.getFrameRate());
		}

		public int getFrameLength() {
			return length;
		}

		public long getMicrosecondLength() {
			return (long) (length * 1000000L / format.getFrameRate());
		}

		/**
		 * Loop points are ignored: loops always cover the whole Clip, where Java Sound's Clip
		 * loops between them.
		 */
		public void setLoopPoints(int start, int end) {
		}

		public synchronized boolean isRunning() {
			return running;
		}

		public synchronized boolean isActive() {
			return running && played() < end;
		}

		public synchronized boolean isOpen() {
			return open;
		}

		public AudioFormat getFormat() {
			return format;
		}

		public int getBufferSize() {
			return bufferSize;
		}

		/**
		 * Always 0, where Java Sound gives the bytes that can be written without blocking.
		 */
		public int available() {
			return 0;
		}

		public float getLevel() {
			return AudioSystem.NOT_SPECIFIED;
		}

		public Line.Info getLineInfo() {
			return info;
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type control) {
			return false;
		}

		public Control getControl(Control.Type control) {
			throw new IllegalArgumentException("No controls");
		}

		public void addLineListener(LineListener listener) {
			listeners.add(listener);
		}

		public void removeLineListener(LineListener listener) {
			listeners.remove(listener);
		}
	}
}
