// Stand-in for the MascotCapsule Micro3D v3 API (com.mascotcapsule.micro3d.v3), a device 3D
// renderer that MicroEmulator lacks: only the members the program calls; it keeps the values
// and draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
	private Light light;
	private final int shading;
	private final boolean transparency;
	private final Texture texture;

	public Effect3D(Light light, int shading, boolean isEnableTrans, Texture tex) {
		this.light = light;
		this.shading = shading;
		this.transparency = isEnableTrans;
		this.texture = tex;
	}

	public void setLight(Light light) {
		this.light = light;
	}
}
