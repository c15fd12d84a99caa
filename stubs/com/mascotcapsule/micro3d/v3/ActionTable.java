// Stand-in for the MascotCapsule Micro3D v3 API (com.mascotcapsule.micro3d.v3), a device 3D
// renderer that MicroEmulator lacks: only the members the program calls; it keeps the values
// and draws nothing.
package com.mascotcapsule.micro3d.v3;

public class ActionTable {
	private final byte[] data;

	public ActionTable(byte[] data) {
		this.data = data;
	}

	// the stand-in reads no action data: no frames
	public int getNumFrames(int action) {
		return 0;
	}
}
