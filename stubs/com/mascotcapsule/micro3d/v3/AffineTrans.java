// Stand-in for the MascotCapsule Micro3D v3 API (com.mascotcapsule.micro3d.v3), a device 3D
// renderer that MicroEmulator lacks: only the members the program calls; it keeps the values
// and draws nothing.
// The matrix operations follow the v3 API (fixed point, 4096 = 1.0, angles 4096 = full turn).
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

	public void rotationX(int r) {
		int c = cos(r), s = sin(r);
		set(4096, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0);
	}

	public void rotationY(int r) {
		int c = cos(r), s = sin(r);
		set(c, 0, s, 0, 0, 4096, 0, 0, -s, 0, c, 0);
	}

	/** this = this * a */
	public void mul(AffineTrans a) {
		set(dot(m00, m01, m02, a.m00, a.m10, a.m20), dot(m00, m01, m02, a.m01, a.m11, a.m21),
			dot(m00, m01, m02, a.m02, a.m12, a.m22), dot(m00, m01, m02, a.m03, a.m13, a.m23) + m03,
			dot(m10, m11, m12, a.m00, a.m10, a.m20), dot(m10, m11, m12, a.m01, a.m11, a.m21),
			dot(m10, m11, m12, a.m02, a.m12, a.m22), dot(m10, m11, m12, a.m03, a.m13, a.m23) + m13,
			dot(m20, m21, m22, a.m00, a.m10, a.m20), dot(m20, m21, m22, a.m01, a.m11, a.m21),
			dot(m20, m21, m22, a.m02, a.m12, a.m22), dot(m20, m21, m22, a.m03, a.m13, a.m23) + m23);
	}

	/** Sets a viewing transform: camera at pos, looking along look, with the given up vector. */
	public void lookAt(Vector3D pos, Vector3D look, Vector3D up) {
		double[] z = norm(-look.x, -look.y, -look.z);
		double[] x = norm(up.y * z[2] - up.z * z[1], up.z * z[0] - up.x * z[2], up.x * z[1] - up.y * z[0]);
		double[] y = { z[1] * x[2] - z[2] * x[1], z[2] * x[0] - z[0] * x[2], z[0] * x[1] - z[1] * x[0] };
		set(fx(x[0]), fx(x[1]), fx(x[2]), (int) -(x[0] * pos.x + x[1] * pos.y + x[2] * pos.z),
			fx(y[0]), fx(y[1]), fx(y[2]), (int) -(y[0] * pos.x + y[1] * pos.y + y[2] * pos.z),
			fx(z[0]), fx(z[1]), fx(z[2]), (int) -(z[0] * pos.x + z[1] * pos.y + z[2] * pos.z));
	}

	private static int dot(int a0, int a1, int a2, int b0, int b1, int b2) {
		return (int) (((long) a0 * b0 + (long) a1 * b1 + (long) a2 * b2) >> 12);
	}

	private static double[] norm(double x, double y, double z) {
		double l = Math.sqrt(x * x + y * y + z * z);
		if (l == 0) {
			l = 1;
		}
		return new double[] { x / l, y / l, z / l };
	}

	private static int fx(double v) {
		return (int) Math.round(v * 4096);
	}

	private static int cos(int r) {
		return fx(Math.cos(r * Math.PI / 2048));
	}

	private static int sin(int r) {
		return fx(Math.sin(r * Math.PI / 2048));
	}
}
