// Stand-in for the MascotCapsule Micro3D v3 API (com.mascotcapsule.micro3d.v3), a device 3D
// renderer that MicroEmulator lacks: only the members the program calls; it keeps the values
// and draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Graphics3D {
	private Object target;

	public Graphics3D() {
	}

	public void bind(Object target) {
		this.target = target;
	}

	public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
	}

	public void flush() {
	}

	public void release(Object target) {
		this.target = null;
	}
}
