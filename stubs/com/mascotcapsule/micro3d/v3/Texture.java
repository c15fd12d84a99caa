// Stand-in for the MascotCapsule Micro3D v3 API (com.mascotcapsule.micro3d.v3), a device 3D
// renderer that MicroEmulator lacks: only the members the program calls; it keeps the values
// and draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Texture {
	private final byte[] data;
	private final boolean forModel;

	public Texture(byte[] data, boolean isForModel) {
		this.data = data;
		this.forModel = isForModel;
	}
}
