// Stand-in for the MascotCapsule Micro3D v3 API (com.mascotcapsule.micro3d.v3), a device 3D
// renderer that MicroEmulator lacks: only the members the program calls; it keeps the values
// and draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Light {
	private final Vector3D direction;
	private final int dirIntensity;
	private final int ambIntensity;

	public Light(Vector3D dir, int dirIntensity, int ambIntensity) {
		this.direction = dir;
		this.dirIntensity = dirIntensity;
		this.ambIntensity = ambIntensity;
	}
}
