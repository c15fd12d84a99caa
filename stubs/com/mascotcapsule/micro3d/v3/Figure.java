// Stand-in for the MascotCapsule Micro3D v3 API (com.mascotcapsule.micro3d.v3), a device 3D
// renderer that MicroEmulator lacks: only the members the program calls; it keeps the values
// and draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Figure {
	private final byte[] data;
	private Texture texture;
	private ActionTable action;
	private int actionIndex;
	private int frame;

	public Figure(byte[] data) {
		this.data = data;
	}

	public void setTexture(Texture texture) {
		this.texture = texture;
	}

	public void setPosture(ActionTable act, int action, int frame) {
		this.action = act;
		this.actionIndex = action;
		this.frame = frame;
	}
}
