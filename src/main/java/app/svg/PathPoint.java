/*
 * Holds one control description whose kind selects which of its coordinate and radius fields
 * count, and reads or writes exactly those fields in a tagged binary form. Each of the three field
 * constructors sets the kind that matches the fields it fills.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PathPoint {
	public double x;
	public double y;
	public double x2;
	public double y2;
	public double x3;
	public double y3;
	public int rx;
	public int ry;
	/**
	 * 0 uses x and y; 1 uses rx and ry; 2 uses x, y, x2, y2, rx and ry; 3 uses x, y, x2, y2, x3
	 * and y3.
	 */
	public int kind;

	public PathPoint() {
	}

	public PathPoint(double x, double y) {
		this.x = x;
		this.y = y;
		kind = 0;
	}

	public PathPoint(int rx, int ry) {
		this.rx = rx;
		this.ry = ry;
		kind = 1;
	}

	public PathPoint(double x, double y, double x2, double y2, int rx, int ry) {
		this.x = x;
		this.y = y;
		this.x2 = x2;
		this.y2 = y2;
		this.rx = rx;
		this.ry = ry;
		kind = 2;
	}

	public PathPoint(DataInputStream dataInputStream) throws IOException {
		kind = dataInputStream.readUnsignedByte();
		// An unknown kind reads nothing past the tag byte and leaves every field at zero.
		switch (kind) {
		case 0:
			x = dataInputStream.readFloat();
			y = dataInputStream.readFloat();
			break;
		case 1:
			rx = dataInputStream.readInt();
			ry = dataInputStream.readInt();
			break;
		case 2:
			x = dataInputStream.readFloat();
			y = dataInputStream.readFloat();
			x2 = dataInputStream.readFloat();
			y2 = dataInputStream.readFloat();
			rx = dataInputStream.readInt();
			ry = dataInputStream.readInt();
			break;
		case 3:
			x = dataInputStream.readFloat();
			y = dataInputStream.readFloat();
			x2 = dataInputStream.readFloat();
			y2 = dataInputStream.readFloat();
			x3 = dataInputStream.readFloat();
			y3 = dataInputStream.readFloat();
			break;
		}
	}

	public final void write(DataOutputStream dataOutputStream) throws IOException {
		// Only the low eight bits of kind are written and read back unsigned, and doubles are
		// narrowed to float, so a round trip can change both.
		dataOutputStream.writeByte(kind);
		switch (kind) {
		case 0:
			dataOutputStream.writeFloat((float)x);
			dataOutputStream.writeFloat((float)y);
			break;
		case 1:
			dataOutputStream.writeInt(rx);
			dataOutputStream.writeInt(ry);
			break;
		case 2:
			dataOutputStream.writeFloat((float)x);
			dataOutputStream.writeFloat((float)y);
			dataOutputStream.writeFloat((float)x2);
			dataOutputStream.writeFloat((float)y2);
			dataOutputStream.writeInt(rx);
			dataOutputStream.writeInt(ry);
			break;
		case 3:
			dataOutputStream.writeFloat((float)x);
			dataOutputStream.writeFloat((float)y);
			dataOutputStream.writeFloat((float)x2);
			dataOutputStream.writeFloat((float)y2);
			dataOutputStream.writeFloat((float)x3);
			dataOutputStream.writeFloat((float)y3);
			break;
		}
	}
}
