/*
 * Loads a module fully into memory and renders it one tick at a time. The constructor reads the
 * stream into data and parse reads the header tables. A silent run to the end then sets total, and
 * reset rewinds. read and seek share one cursor: when tickSamples runs out they ask nextTick for a
 * new tick, and mix spends those frames, advancing each active channel by its step and adding to
 * position. Seeking backwards replays the song from the start.
 */
package app.audio;

import java.io.IOException;
import java.io.InputStream;

/**
 * Renders a tracker module (ProTracker MOD: 31 samples, 4 to 32 channels) to 16-bit stereo PCM
 * at a given sample rate. The song plays once through its order list; a jump back to a row
 * already played ends it.
 */
public final class PcmSource {
	private static final double PAL_CLOCK = 3546894.6;

	private final byte[] data;
	private final int sampleRate;
	private String name;
	private int channels;
	private int songLength;
	private int[] orders = new int[128];
	private int patternBase;
	private int[] sampleStart = new int[31];
	private int[] sampleLength = new int[31];
	private int[] loopStart = new int[31];
	private int[] loopLength = new int[31];
	private int[] sampleVolume = new int[31];
	private int[] fineTune = new int[31];
	private int total;

	// song position
	private int order, row, tick, speed, tempo;
	private int jumpOrder, breakRow;
	private int tickSamples;
	private boolean ended;
	private boolean[] visited;
	private int position;

	// channel state
	private int[] chSample, chPeriod, chTarget, chPorta, chVolume, chEffect, chParam;
	private int[] chVibPos, chVibSpeed, chVibDepth, chOffset;
	private double[] chPos, chStep;
	private boolean[] chActive;

	/**
	 * Reads the whole module.
	 *
	 * @param compressedSource the module file
	 * @param sampleRate the output rate in hertz
	 * @param sourceLength the size of the module file in bytes
	 */
	public PcmSource(InputStream compressedSource, int sampleRate, int sourceLength) throws IOException {
		this.sampleRate = sampleRate;
		byte[] buffer = new byte[sourceLength > 0 ? sourceLength : 65536];
		int length = 0, n;
		while ((n = compressedSource.read(buffer, length, buffer.length - length)) > 0) {
			length += n;
			// Doubling the full buffer before the next read keeps the requested length above zero,
			// since a read of zero bytes would return 0 and end the loop early.
			if (length == buffer.length) {
				byte[] bigger = new byte[buffer.length * 2];
				System.arraycopy(buffer, 0, bigger, 0, length);
				buffer = bigger;
			}
		}
		data = buffer;
		// data may be longer than the file, so parse is given the count of bytes actually read and
		// bounds sample data by it.
		parse(length);
		// The length is found by playing the song through without mixing.
		reset();
		while (!ended) {
			nextTick();
			if (!ended) {
				total += tickSamples;
			}
		}
		reset();
	}

	private void parse(int length) throws IOException {
		// The channel tag sits at 1080..1083, so 1084 bytes is the least that holds the header.
		if (length < 1084) {
			throw new IOException("Not a module");
		}
		String id = new String(data, 1080, 4, "ISO-8859-1");
		if (id.equals("M.K.") || id.equals("M!K!") || id.equals("4CHN") || id.equals("FLT4")) {
			channels = 4;
		} else if (id.equals("6CHN")) {
			channels = 6;
		} else if (id.equals("8CHN") || id.equals("FLT8") || id.equals("OCTA") || id.equals("CD81")) {
			channels = 8;
		} else if (id.endsWith("CH") && Character.isDigit(id.charAt(0)) && Character.isDigit(id.charAt(1))) {
			// For example, "16CH" gives 16 channels.
			channels = Integer.parseInt(id.substring(0, 2));
		} else {
			throw new IOException("Not a module");
		}
		name = new String(data, 0, 20, "ISO-8859-1").trim();
		songLength = data[950] & 0xFF;
		int patterns = 0;
		// All 128 order slots count, not only the first songLength. patterns is one more than the
		// highest number, so a highest entry of 9 means 10 patterns before the sample data.
		for (int i = 0; i < 128; i++) {
			orders[i] = data[952 + i] & 0xFF;
			if (orders[i] + 1 > patterns) {
				patterns = orders[i] + 1;
			}
		}
		if (songLength < 1 || songLength > 128) {
			throw new IOException("Not a module");
		}
		patternBase = 1084;
		// A pattern is 64 rows of 4-byte cells, one per channel. With 10 patterns and 4 channels
		// the samples start at 1084 + 10 * 1024 = 11324.
		int offset = patternBase + patterns * 64 * channels * 4;
		for (int i = 0; i < 31; i++) {
			int h = 20 + i * 30;
			sampleStart[i] = offset;
			sampleLength[i] = word(h + 22) * 2;
			// The low nibble is a signed 4-bit value: nibble 15 gives (15 ^ 8) - 8 = -1, and
			// nibble 7 gives 7.
			fineTune[i] = ((data[h + 24] & 0x0F) ^ 8) - 8;
			sampleVolume[i] = Math.min(data[h + 25] & 0xFF, 64);
			// Lengths and loop points are stored as big-endian word counts, hence the doubling to
			// bytes.
			loopStart[i] = word(h + 26) * 2;
			loopLength[i] = word(h + 28) * 2;
			offset += sampleLength[i];
			// a sample cut short by the end of the file keeps what is there
			if (offset > length) {
				sampleLength[i] = Math.max(0, sampleLength[i] - (offset - length));
				offset = length;
			}
			if (loopStart[i] + loopLength[i] > sampleLength[i]) {
				loopLength[i] = Math.max(0, sampleLength[i] - loopStart[i]);
			}
		}
		// One flag for each of 64 rows in each of 128 order slots, indexed order * 64 + row.
		visited = new boolean[128 * 64];
	}

	private int word(int at) {
		return ((data[at] & 0xFF) << 8) | (data[at + 1] & 0xFF);
	}

	private void reset() {
		order = row = tick = 0;
		speed = 6;
		tempo = 125;
		jumpOrder = breakRow = -1;
		ended = false;
		position = 0;
		tickSamples = 0;
		for (int i = 0; i < visited.length; i++) {
			visited[i] = false;
		}
		// New arrays zero every channel, so after reset no channel is active.
		chSample = new int[channels];
		chPeriod = new int[channels];
		chTarget = new int[channels];
		chPorta = new int[channels];
		chVolume = new int[channels];
		chEffect = new int[channels];
		chParam = new int[channels];
		chVibPos = new int[channels];
		chVibSpeed = new int[channels];
		chVibDepth = new int[channels];
		chOffset = new int[channels];
		chPos = new double[channels];
		chStep = new double[channels];
		chActive = new boolean[channels];
	}

	/** The song length in sample frames. */
	public int length() {
		return total;
	}

	public String getName() {
		return name;
	}

	/** Moves to the given sample frame, playing the song silently up to it. */
	public void seek(int samplePosition) {
		if (samplePosition < position) {
			reset();
		}
		while (position < samplePosition && !ended) {
			if (tickSamples == 0) {
				nextTick();
				continue;
			}
			int n = Math.min(tickSamples, samplePosition - position);
			mix(null, 0, n);
		}
	}

	/**
	 * Renders sample frames as 16-bit little-endian stereo; after the end of the song it writes
	 * silence.
	 */
	public void read(byte[] buffer, int offset, int samples) {
		while (samples > 0) {
			if (ended) {
				for (int i = 0; i < samples * 4; i++) {
					buffer[offset + i] = 0;
				}
				return;
			}
			if (tickSamples == 0) {
				nextTick();
				continue;
			}
			int n = Math.min(tickSamples, samples);
			mix(buffer, offset, n);
			offset += n * 4;
			samples -= n;
		}
	}

	private void mix(byte[] buffer, int offset, int frames) {
		for (int f = 0; f < frames; f++) {
			int left = 0, right = 0;
			for (int c = 0; c < channels; c++) {
				if (!chActive[c]) {
					continue;
				}
				int s = chSample[c];
				// Sample bytes are signed, and volume is at most 64, so one channel adds at most
				// 127 * 64 = 8128 before the final clamp.
				int value = data[sampleStart[s] + (int) chPos[c]] * chVolume[c];
				// Amiga panning: channels 0 and 3 left, 1 and 2 right
				if ((c & 3) == 0 || (c & 3) == 3) {
					left += value;
				} else {
					right += value;
				}
				chPos[c] += chStep[c];
				// A loop of 2 bytes or less counts as no loop, and the channel stops at the
				// sample's end.
				if (loopLength[s] > 2) {
					while (chPos[c] >= loopStart[s] + loopLength[s]) {
						chPos[c] -= loopLength[s];
					}
				} else if (chPos[c] >= sampleLength[s]) {
					chActive[c] = false;
				}
			}
			// seek passes a null buffer, which advances channels and position without writing
			// output.
			if (buffer != null) {
				left = Math.max(-32768, Math.min(32767, left));
				right = Math.max(-32768, Math.min(32767, right));
				buffer[offset++] = (byte) left;
				buffer[offset++] = (byte) (left >> 8);
				buffer[offset++] = (byte) right;
				buffer[offset++] = (byte) (right >> 8);
			}
		}
		tickSamples -= frames;
		position += frames;
	}

	private void nextTick() {
		if (tick == 0) {
			// This check runs only on tick 0. Ending on a revisited order and row stops songs that
			// jump back forever.
			if (order >= songLength || visited[order * 64 + row]) {
				ended = true;
				return;
			}
			visited[order * 64 + row] = true;
			playRow();
		} else {
			for (int c = 0; c < channels; c++) {
				tickEffect(c);
			}
		}
		for (int c = 0; c < channels; c++) {
			updateStep(c);
		}
		// Each tick lasts 2.5 / tempo seconds, for example 44100 * 5 / 250 = 882 frames at tempo
		// 125.
		tickSamples = sampleRate * 5 / (tempo * 2);
		if (++tick >= speed) {
			tick = 0;
			// Jumps and breaks take effect after the row's last tick. A break alone moves to the
			// next order, and a break row of 64 or more becomes row 0.
			if (jumpOrder >= 0 || breakRow >= 0) {
				order = jumpOrder >= 0 ? jumpOrder : order + 1;
				row = breakRow >= 0 && breakRow < 64 ? breakRow : 0;
				jumpOrder = breakRow = -1;
			} else if (++row >= 64) {
				row = 0;
				order++;
			}
		}
	}

	private void playRow() {
		int at = patternBase + ((orders[order] * 64 + row) * channels) * 4;
		for (int c = 0; c < channels; c++, at += 4) {
			// The sample number combines the high nibbles of bytes 0 and 2. The period is the 12
			// bits that remain of bytes 0 and 1.
			int sample = (data[at] & 0xF0) | ((data[at + 2] & 0xFF) >> 4);
			int period = ((data[at] & 0x0F) << 8) | (data[at + 1] & 0xFF);
			int effect = data[at + 2] & 0x0F;
			int param = data[at + 3] & 0xFF;
			chEffect[c] = effect;
			chParam[c] = param;
			// Arpeggio and vibrato offsets last only for the row that set them.
			chOffset[c] = 0;
			if (sample > 0 && sample <= 31) {
				chSample[c] = sample - 1;
				chVolume[c] = sampleVolume[sample - 1];
			}
			if (period > 0) {
				// Fine tune scales the period by 2^(-ft/96). For ft 8, period 428 becomes about
				// 428 * 2^(-1/12), which is about 404.
				period = (int) Math.round(period * Math.pow(2, -fineTune[chSample[c]] / 96.0));
				// Slides keep the playing note and only set the target, so there is no retrigger.
				if (effect == 3 || effect == 5) {
					chTarget[c] = period;
				} else {
					chPeriod[c] = period;
					// Effect 9 starts at param * 256 bytes. The channel stays silent if that point
					// is past the sample's end.
					chPos[c] = effect == 9 ? param * 256 : 0;
					chActive[c] = sampleLength[chSample[c]] > chPos[c];
					chVibPos[c] = 0;
				}
			}
			switch (effect) {
			case 3:
				if (param != 0) {
					chPorta[c] = param;
				}
				break;
			case 4:
				// A zero nibble keeps the earlier speed or depth.
				if ((param >> 4) != 0) {
					chVibSpeed[c] = param >> 4;
				}
				if ((param & 15) != 0) {
					chVibDepth[c] = param & 15;
				}
				break;
			case 0x0B:
				jumpOrder = param;
				break;
			case 0x0C:
				chVolume[c] = Math.min(param, 64);
				break;
			case 0x0D:
				// The row is written as two decimal digits, so param 0x32 means row 32.
				breakRow = (param >> 4) * 10 + (param & 15);
				break;
			case 0x0E:
				int x = param & 15;
				switch (param >> 4) {
				case 1:
					chPeriod[c] = Math.max(113, chPeriod[c] - x);
					break;
				case 2:
					chPeriod[c] = Math.min(856, chPeriod[c] + x);
					break;
				case 0x0A:
					chVolume[c] = Math.min(64, chVolume[c] + x);
					break;
				case 0x0B:
					chVolume[c] = Math.max(0, chVolume[c] - x);
					break;
				case 0x0C:
					if (x == 0) {
						chVolume[c] = 0;
					}
					break;
				}
				break;
			case 0x0F:
				// Parameters 1 to 31 set ticks per row, 32 and above set tempo, and 0 is ignored.
				if (param > 0 && param < 32) {
					speed = param;
				} else if (param >= 32) {
					tempo = param;
				}
				break;
			}
		}
	}

	private void tickEffect(int c) {
		int param = chParam[c];
		switch (chEffect[c]) {
		case 0:
			// arpeggio: base note, +x and +y semitones in turn
			if (param != 0) {
				// On ticks 1 and 2 of each three, the period is lowered by x or y semitones.
				int step = tick % 3 == 1 ? param >> 4 : tick % 3 == 2 ? param & 15 : 0;
				chOffset[c] = (int) (chPeriod[c] * Math.pow(2, -step / 12.0)) - chPeriod[c];
			}
			break;
		case 1:
			chPeriod[c] = Math.max(113, chPeriod[c] - param);
			break;
		case 2:
			chPeriod[c] = Math.min(856, chPeriod[c] + param);
			break;
		case 3:
			slideToTarget(c);
			break;
		case 4:
			vibrato(c);
			break;
		case 5:
			slideToTarget(c);
			volumeSlide(c, param);
			break;
		case 6:
			vibrato(c);
			volumeSlide(c, param);
			break;
		case 0x0A:
			volumeSlide(c, param);
			break;
		case 0x0E:
			if ((param >> 4) == 0x0C && tick == (param & 15)) {
				chVolume[c] = 0;
			}
			break;
		}
	}

	private void slideToTarget(int c) {
		// A target of 0 means no slide has been set, so the period is left unchanged.
		if (chTarget[c] == 0) {
			return;
		}
		if (chPeriod[c] < chTarget[c]) {
			chPeriod[c] = Math.min(chTarget[c], chPeriod[c] + chPorta[c]);
		} else {
			chPeriod[c] = Math.max(chTarget[c], chPeriod[c] - chPorta[c]);
		}
	}

	private void vibrato(int c) {
		// A full sine cycle spans 64 positions, and the peak period offset is twice the depth.
		chOffset[c] = (int) (Math.sin(chVibPos[c] * Math.PI / 32) * chVibDepth[c] * 2);
		chVibPos[c] = (chVibPos[c] + chVibSpeed[c]) & 63;
	}

	private void volumeSlide(int c, int param) {
		// The up nibble wins whenever it is nonzero, and the down nibble is used only otherwise.
		if ((param >> 4) != 0) {
			chVolume[c] = Math.min(64, chVolume[c] + (param >> 4));
		} else {
			chVolume[c] = Math.max(0, chVolume[c] - (param & 15));
		}
	}

	private void updateStep(int c) {
		int period = chPeriod[c] + chOffset[c];
		// The step is sample bytes per output frame. Period 428 at 44100 Hz gives 3546894.6 / 428
		// / 44100, which is about 0.188.
		chStep[c] = period > 0 ? PAL_CLOCK / period / sampleRate : 0;
	}
}
