/*
 * Holds one timed PathPoint value for an element property and turns a document frame into an
 * activity flag and a progress fraction. updatePosition must run first: it stores a position
 * relative to start, wrapped by mode, which isActive and getProgress both read. write emits fields
 * in the same order the stream constructor reads them back.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Timed animation of one PathPoint. Mode 0 plays once from start to end, 1 never ends, 2 loops, 3
 * ping-pongs and 4 fires only at start.
 */
public final class Keyframe {
	// values
	private String 	name;
	private PathPoint value;
	private int		propertyId;
	private int		pointIndex;
	
	// bounds
	private int 	start;
	private int 	end;
	private int 	inStart;
	private int 	inEnd;
	private int 	mode;
	private int 	length;
	private int 	span;
	/**
	 * Frames since start as left by updatePosition; negative before start.
	 */
	private int 	position;
	
	/**
	 * One-shot keyframe for property 0 with no point index.
	 */
	public Keyframe(PathPoint p_value, int dummy0, int p_start, int p_end, int dummy1) {
		name = Element.defaultName();
		this.value = p_value;
		this.propertyId = 0;
		this.pointIndex = -1;
		setBounds(p_start, p_end);
		mode = 4;
	}
	
	public Keyframe(PathPoint p_value, int p_propertyId, int p_pointIndex, int dummy0, int dummy1, int dummy2) {
		name = Element.defaultName();
		this.value = p_value;
		this.propertyId = p_propertyId;
		this.pointIndex = p_pointIndex;
		setBounds(0, 0);
		mode = 0;
	}
	
	/**
	 * Zero easing on both sides, so the bounds come out the same as setBounds would give.
	 */
	public Keyframe(PathPoint p_value, int p_propertyId, int dummy0, int p_start, int p_end, int dummy1, int dummy2, int dummy3) {
		name = Element.defaultName();
		this.value = p_value;
		this.propertyId = p_propertyId;
		this.pointIndex = -1;
		setBoundsEased(p_start, p_end, 0, 0);
		mode = 0;
	}

	public Keyframe(DataInputStream in) throws IOException {
		name = in.readUTF();
		value = new PathPoint(in);
		propertyId = in.readInt();
		pointIndex = in.readInt();
		setBoundsEased(in.readInt(), in.readInt(), in.readInt(), in.readInt());
		mode = in.readUnsignedByte();
	}
	
	public final int getPropertyId() {
		return propertyId;
	}
	
	public final int getPointIndex() {
		return pointIndex;
	}
	
	public final void updatePosition(int p_framesSinceStart) {
		position = p_framesSinceStart - start;
		if (mode == 2) { // loop
			// Modes 2 and 3 take the remainder by length, so length must be non-zero or % throws
			// ArithmeticException.
			if (position >= 0) position %= length;
		} else if (mode == 3) {	// ping-pong
			if (position >= 0) {
				// Even cycles run forward and odd ones backward: with length 10, position 13 is in
				// cycle 1, so it becomes 10 - 3 = 7.
				if ((position / length) % 2 == 0) {
					position %= length;
				} else {
					position = length - (position % length);
				}
			}
		}
	}
	
	public final boolean isActive() {
		if (mode == 1) return true; // infinite kf
		if (mode == 2 || mode == 3) { // looped kfs
			if (position >= inStart && position <= inEnd) return true;
			return false;
		} 
		if (mode == 4) { // one-shot
			// Active on the frame just before start and on start itself.
			if (position == -1 || position == 0) return true;
			return false;
		}
		// normal (non-looping kfs)
		if (position >= 0 && position <= length) return true;
		return false;
	}

	public final double getProgress() {
		// normalize
		if (mode == 1) { // infinite
			// Unclamped: length 10 at position 25 gives 2.5, and positions before start give
			// negatives.
			return (double) position / (double) length;
		} else if (mode == 2 || mode == 3) { // looped kfs
			// Negative positions fall through to the clamp below and give 0.
			if (position >= 0) {
				if (position < inStart) return 0;
				else if (position > inEnd) return 1;
				else return (double) (position - inStart) / (double) span;
			}
		} else if (mode == 4) { // one-shot
			if (position < 0) return 0;
			else return 1;
		}
		if (position < 0) return 0;
		if (position > length) return 1;
		return (double) position / (double) length;
	}

	public final PathPoint getValue() {
		return value;
	}
	
	public final void setBounds(int p_start, int p_end) {
		start = p_start;
		end = p_end;
		length = end - p_start;
		span = length;
		inStart = 0;
		inEnd = length;
	}
	
	public final void setBoundsEased(int p_start, int p_end, int p_in, int p_out) {
		start = p_start;
		end = p_end;
		length = end - p_start;
		// Example: start 10, end 40, in 5, out 5 gives length 30, window 5..25 and span 20, so
		// position 15 yields progress (15 - 5) / 20 = 0.5.
		span = length - p_in - p_out;
		inStart = p_in;
		inEnd = length - p_out;
	}

	public final int getStart() {
		return start;
	}
	
	public final int getEnd() {
		return end;
	}
	
	public final int getInStart() {
		return inStart;
	}
	
	public final int getOutLength() {
		return length - inEnd;
	}

	public final void setMode(int p_mode) {
		mode = p_mode;
	}
	
	public final int getMode() {
		return mode;
	}
	
	public final void setName(String p_name) {
		if (p_name != null) {
			name = p_name;
		} else {
			name = Element.defaultName();
		}
	}
	
	public final String getName() {
		return name;
	}
	
	public final void setPropertyId(int p_propertyId) {
		propertyId = p_propertyId;
	}
	
	public final void setPointIndex(int p_pointIndex) {
		pointIndex = p_pointIndex;
	}

	/**
	 * Writes a Keyframe to a stream
	 * structure:
	 *  UTF	name
	 *  PathPoint data
	 * 	int propertyId
	 *  int pointIndex
	 *  int start
	 *  int end
	 *  int inStart
	 *  int outLength
	 *  uByte (not int!) mode
	 */
	public final void write(DataOutputStream stream) throws IOException {
		stream.writeUTF(name);
		value.write(stream);
		stream.writeInt(propertyId);
		stream.writeInt(pointIndex);
		stream.writeInt(start);
		stream.writeInt(end);
		stream.writeInt(inStart);
		// Stores the out length rather than inEnd, so the stream constructor can pass it straight
		// back as p_out.
		stream.writeInt(getOutLength());
		// Only the low 8 bits are written and the reader takes them as unsigned, so modes 0 to 255
		// round-trip.
		stream.writeByte((byte) mode);
	}
}
