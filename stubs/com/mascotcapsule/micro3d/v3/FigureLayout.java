// Stand-in for the MascotCapsule Micro3D v3 API (com.mascotcapsule.micro3d.v3), a device 3D
// renderer that MicroEmulator lacks: only the members the program calls; it keeps the values
// and draws nothing.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
	private int parallelWidth;
	private int parallelHeight;
	private int centerX;
	private int centerY;
	private AffineTrans trans;

	public FigureLayout() {
	}

	public void setParallelSize(int w, int h) {
		parallelWidth = w;
		parallelHeight = h;
	}

	public void setCenter(int cx, int cy) {
		centerX = cx;
		centerY = cy;
	}

	public void setAffineTrans(AffineTrans trans) {
		this.trans = trans;
	}
}
