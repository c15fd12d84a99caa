// Stand-in for the MascotCapsule Micro3D v3 API (com.mascotcapsule.micro3d.v3), a device 3D
// renderer that MicroEmulator lacks: only the members the program calls; it keeps the values
// and draws nothing.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
	public int m00, m01, m02, m03;
	public int m10, m11, m12, m13;
	public int m20, m21, m22, m23;

	public AffineTrans() {
		setIdentity();
	}

	public void setIdentity() {
		set(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0);
	}

	public void set(int m00, int m01, int m02, int m03, int m10, int m11, int m12, int m13,
			int m20, int m21, int m22, int m23) {
		this.m00 = m00; this.m01 = m01; this.m02 = m02; this.m03 = m03;
		this.m10 = m10; this.m11 = m11; this.m12 = m12; this.m13 = m13;
		this.m20 = m20; this.m21 = m21; this.m22 = m22; this.m23 = m23;
	}

	/**
	 * The matrix stays unchanged; Micro3D sets a rotation here.
	 */
	public void rotationX(int r) {
	}

	public void rotationY(int r) {
	}

	public void mul(AffineTrans a) {
	}

	public void lookAt(Vector3D pos, Vector3D look, Vector3D up) {
	}
}
