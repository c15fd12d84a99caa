/*
 * Recolours packed ARGB pixels with a 4x4 integer matrix, a per-channel integer divisor and a
 * per-channel offset, and clamps every result to 0..255. The constructor sets an identity matrix
 * with unit scales and zero offsets, so a fresh instance maps each pixel to itself. readData and
 * writeData share one fixed binary layout. The accessors reach single cells by channel index 0..3
 * in A, R, G, B order.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ColorTransform extends Effect {

	/**
	 * Row is the input channel and column is the output channel, both in A, R, G, B order, so
	 * matrix[1][3] sets how much red feeds blue.
	 */
	private int[][] matrix = new int[4][4];
	/**
	 * Integer divisor per output channel; a zero entry makes apply throw ArithmeticException.
	 */
	private int[] scale = new int[4];
	private int[] offset = new int[4];

	/**
	 * Holds one pixel's four unclamped results and is reused for every pixel and every call rather
	 * than allocated per pixel.
	 */
	private int[] scratch = new int[4];


	public ColorTransform() {
		matrix[0][0] = 1;
		matrix[1][1] = 1;
		matrix[2][2] = 1;
		matrix[3][3] = 1;
		scale[0] = 1;
		scale[1] = 1;
		scale[2] = 1;
		scale[3] = 1;
	}


	/**
	 * Field order here must match writeData exactly: name, disabled, sixteen matrix ints row by row,
	 * four scales, four offsets.
	 */
	public final void readData(DataInputStream dis) throws IOException {
		name = dis.readUTF();
		disabled = dis.readBoolean();
		matrix[0][0] = dis.readInt();
		matrix[0][1] = dis.readInt();
		matrix[0][2] = dis.readInt();
		matrix[0][3] = dis.readInt();
		matrix[1][0] = dis.readInt();
		matrix[1][1] = dis.readInt();
		matrix[1][2] = dis.readInt();
		matrix[1][3] = dis.readInt();
		matrix[2][0] = dis.readInt();
		matrix[2][1] = dis.readInt();
		matrix[2][2] = dis.readInt();
		matrix[2][3] = dis.readInt();
		matrix[3][0] = dis.readInt();
		matrix[3][1] = dis.readInt();
		matrix[3][2] = dis.readInt();
		matrix[3][3] = dis.readInt();
		scale[0] = dis.readInt();
		scale[1] = dis.readInt();
		scale[2] = dis.readInt();
		scale[3] = dis.readInt();
		offset[0] = dis.readInt();
		offset[1] = dis.readInt();
		offset[2] = dis.readInt();
		offset[3] = dis.readInt();
	}


	/**
	 * Mirror of readData; any change to the order or count of writes must be made in both.
	 */
	public final void writeData(DataOutputStream dos) throws IOException {
		dos.writeUTF(name);
		dos.writeBoolean(disabled);
		dos.writeInt(matrix[0][0]);
		dos.writeInt(matrix[0][1]);
		dos.writeInt(matrix[0][2]);
		dos.writeInt(matrix[0][3]);
		dos.writeInt(matrix[1][0]);
		dos.writeInt(matrix[1][1]);
		dos.writeInt(matrix[1][2]);
		dos.writeInt(matrix[1][3]);
		dos.writeInt(matrix[2][0]);
		dos.writeInt(matrix[2][1]);
		dos.writeInt(matrix[2][2]);
		dos.writeInt(matrix[2][3]);
		dos.writeInt(matrix[3][0]);
		dos.writeInt(matrix[3][1]);
		dos.writeInt(matrix[3][2]);
		dos.writeInt(matrix[3][3]);
		dos.writeInt(scale[0]);
		dos.writeInt(scale[1]);
		dos.writeInt(scale[2]);
		dos.writeInt(scale[3]);
		dos.writeInt(offset[0]);
		dos.writeInt(offset[1]);
		dos.writeInt(offset[2]);
		dos.writeInt(offset[3]);
	}


	public final void apply(int[] src, int[] dest, int width, int height) {
		// A disabled transform leaves every pixel as it was.
		if (disabled) {
			return;
		}

		int A, R, G, B;

		// perform matrix transformation
		for (int i = 0; i < src.length; i++) {
			// The unsigned shift keeps alpha in 0..255 even when the top bit is set; the other
			// channels are masked instead.
			A = src[i] >>> 24;
			R = (src[i] >> 16) & 0xFF;
			G = (src[i] >> 8) & 0xFF;
			B = src[i] & 0xFF;

			// Integer division truncates toward zero before the offset is added: with R = 200,
			// matrix[1][1] = 3, scale[1] = 2 and the other inputs weighted 0, red becomes 600 / 2
			// = 300, which is later clamped to 255.
			scratch[0] = ((A * matrix[0][0]) + (R * matrix[1][0]) + (G * matrix[2][0]) + (B * matrix[3][0])) / scale[0] + offset[0];
			scratch[1] = ((A * matrix[0][1]) + (R * matrix[1][1]) + (G * matrix[2][1]) + (B * matrix[3][1])) / scale[1] + offset[1];
			scratch[2] = ((A * matrix[0][2]) + (R * matrix[1][2]) + (G * matrix[2][2]) + (B * matrix[3][2])) / scale[2] + offset[2];
			scratch[3] = ((A * matrix[0][3]) + (R * matrix[1][3]) + (G * matrix[2][3]) + (B * matrix[3][3])) / scale[3] + offset[3];

			// clamp results to 0-255 range
			A = scratch[0];
			R = scratch[1];
			G = scratch[2];
			B = scratch[3];
			// Clamping keeps each channel within 8 bits, so the shifts in the repack cannot spill
			// into a neighbouring channel; a negative value would otherwise set every high bit.
			if (A < 0) {
				A = 0;
			} else if (A > 255) {
				A = 255;
			}
			if (R < 0) {
				R = 0;
			} else if (R > 255) {
				R = 255;
			}
			if (G < 0) {
				G = 0;
			} else if (G > 255) {
				G = 255;
			}
			if (B < 0) {
				B = 0;
			} else if (B > 255) {
				B = 255;
			}

			src[i] = (A << 24) | (R << 16) | (G << 8) | B;
		}
	}


	/**
	 * Indices outside 0..3 throw ArrayIndexOutOfBoundsException, and values are not checked, so a
	 * zero scale is accepted here and fails only in apply.
	 */
	public final void setMatrix(int row, int col, int value) {
		matrix[row][col] = value;
	}


	public final void setScale(int col, int value) {
		scale[col] = value;
	}


	public final void setOffset(int col, int value) {
		offset[col] = value;
	}


	public final int getMatrix(int row, int col) {
		return matrix[row][col];
	}


	public final int getScale(int col) {
		return scale[col];
	}


	public final int getOffset(int col) {
		return offset[col];
	}

}
