/*
 * Applies a per-channel convolution to packed ARGB pixels, with a separate kernel, divisor and
 * offset for alpha, red, green and blue. setRadius resizes the square kernels and resets them to
 * identity, so custom weights must be set after it; readData relies on this by calling it before
 * reading weights. readData and writeData use the same field order. apply writes results in place,
 * leaving a border radius pixels wide unchanged.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ConvolveFilter extends Effect {
	
	//--------------------------------------------------------------------------
	// Private Members
	//--------------------------------------------------------------------------
	
	// Parameters
	private int radius;
	/**
	 * Always 2*radius+1, so radius 2 gives 5 and each kernel holds 25 weights indexed column +
	 * row*kernelSize.
	 */
	private int kernelSize;
	
	// Per-channel kernels, divisors and offsets (A, R, G, B)
	private int[][] kernel;
	private int[] divisors=new int[4];
	private int[] offsets=new int[4];
	
	/**
	 * Scratch sums reset for every pixel and shared by all apply calls on this instance.
	 */
	private int[] accumulators=new int[4];
	
	//--------------------------------------------------------------------------
	// Public Members
	//--------------------------------------------------------------------------
	
	/** Creates a new instance of Convolve. */
	public ConvolveFilter() {
		setRadius(1);
	}
	
	public final void readData(DataInputStream in) throws IOException {
		name = in.readUTF();
		disabled = in.readBoolean();
		// setRadius reallocates the kernels at the stored size before the weights below overwrite
		// them.
		setRadius(in.readUnsignedByte());
		
		int i, s = kernelSize * kernelSize;
		// Weights are stored interleaved per index in A, R, G, B order.
		for (i = 0; i < s; i++) {
			kernel[0][i]   = in.readInt();
			kernel[1][i]   = in.readInt();
			kernel[2][i]   = in.readInt();
			kernel[3][i]   = in.readInt();
		}
		divisors[0] = in.readInt();
		divisors[1] = in.readInt();
		divisors[2] = in.readInt();
		divisors[3] = in.readInt();
		offsets[0] = in.readInt();
		offsets[1] = in.readInt();
		offsets[2] = in.readInt();
		offsets[3] = in.readInt();
	}
	
	public final void writeData(DataOutputStream out) throws IOException {
		out.writeUTF(name);
		out.writeBoolean(disabled);		
		// Only the low byte is written, and readData reads it back unsigned, so radii above 255 do
		// not round-trip.
		out.writeByte(radius);
		
		int i, s = kernelSize * kernelSize;
		for (i = 0; i < s; i++) {
			out.writeInt(kernel[0][i]);
			out.writeInt(kernel[1][i]);
			out.writeInt(kernel[2][i]);
			out.writeInt(kernel[3][i]);
		}
		out.writeInt(divisors[0]);
		out.writeInt(divisors[1]);
		out.writeInt(divisors[2]);
		out.writeInt(divisors[3]);
		out.writeInt(offsets[0]);
		out.writeInt(offsets[1]);
		out.writeInt(offsets[2]);
		out.writeInt(offsets[3]);
	}

	// Copies pixels into source, then writes the filtered result back into pixels
	public final void apply(int[] pixels, int[] source, int w, int h) {
		if (disabled) return;
		
		int i, j, x, y, v, r = radius;
		// Results go into pixels while later windows still need original values, so all reads come
		// from this snapshot; source must be at least pixels.length long.
		System.arraycopy(pixels, 0, source, 0, pixels.length);
		int w_r = w - r,
		    h_r = h - r;
		// Only pixels at least r from every edge are processed; with w=10 and r=1, x runs 1..8.
		for (x = r; x < w_r; x++) {
        	for (y = r; y < h_r; y++) {
        		accumulators[0] = 0;
    			accumulators[1] = 0;
    			accumulators[2] = 0;
    			accumulators[3] = 0;
    			
    			int ri=x + r;
    			int  rj=y + r;
    			for (i = x - r ; i <= ri; i++) {
        			for (j = y - r ; j <= rj; j++) {
        				v = i + j * w;
        				// Maps the window offset to a kernel slot; with r=1, neighbour (x-1, y+1)
        				// gives 0 + 2*3 = 6.
        				int index=(i - x + r) + (j - y + r) * kernelSize;
        				// The unsigned shift keeps alpha in 0..255 instead of sign-extending the
        				// top byte.
        				accumulators[0] += (source[v] >>> 24)      * kernel[0][index];
        				accumulators[1] += (source[v] >> 16 & 255) * kernel[1][index];
        				accumulators[2] += (source[v] >> 8 & 255)  * kernel[2][index];
        				accumulators[3] += (source[v] & 255)       * kernel[3][index];
            		}
            	}
            	// Integer division truncates toward zero, and a divisor of 0 throws
            	// ArithmeticException.
            	int alpha = accumulators[0] / divisors[0] + offsets[0];  
            	int red = accumulators[1] / divisors[1] + offsets[1];
            	int green = accumulators[2] / divisors[2] + offsets[2];
            	int blue = accumulators[3] / divisors[3] + offsets[3];
            	
				// Each channel is clamped to 0..255 so it cannot spill into its neighbour when
				// packed.
				if (alpha < 0) alpha = 0;
				else if (alpha > 255) alpha = 255;
				if (red < 0) red = 0;
				else if (red > 255) red = 255;
				if (green < 0) green = 0;
				else if (green > 255) green = 255;
				if (blue < 0) blue = 0;
				else if (blue > 255) blue = 255;
				
				pixels[x + y * w]=(alpha << 24) | (red << 16) | (green << 8) | blue; 
    		}
        }
	}

	public final int getKernelSize() {
		return kernelSize;
	}

	public final void setRadius(int r) {
		// Change filter size
		if (r > 1) {
			this.radius = r;
		} else {
			this.radius = 1;
		}
		kernelSize = (radius << 1) + 1;
		
		// Create Identity kernel
		kernel = new int[4][kernelSize * kernelSize];
		// Centre slot of the window; for kernelSize 3 the length is 9 and the index is 4.
		int index = kernel[0].length / 2;
		kernel[0][index] = 1;
		kernel[1][index] = 1;
		kernel[2][index] = 1;
		kernel[3][index] = 1;
		
		divisors[0] = 1;
		divisors[1] = 1;
		divisors[2] = 1;
		divisors[3] = 1;
		
		offsets[0] = 0;
		offsets[1] = 0;
		offsets[2] = 0;
		offsets[3] = 0;
	}

	public final int getRadius() {
		return radius;
	}
	
	/**
	 * kernelId 0..3 selects A, R, G or B, and index runs from 0 to kernelSize*kernelSize-1.
	 */
	public final void setKernelValue(int kernelId, int index, int v) {
		kernel[kernelId][index] = v;
	}
	
	public final void setDivisor(int kernelId, int v) {
		divisors[kernelId] = v;
	}
	
	public final void setOffset(int kernelId, int v) {
		offsets[kernelId] = v;
	}

	public final int getKernelValue(int kernelId, int index) {
		return kernel[kernelId][index];
	}
	
	public final int getDivisor(int kernelId) {
		return divisors[kernelId];
	}
	
	public final int getOffset(int kernelId) {
		return offsets[kernelId];
	}
}
