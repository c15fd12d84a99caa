/*
 * Draws a stack of count rounded rectangles, each with its own position, size, arc sizes and,
 * optionally, colour. These values come from interpolating six PathPoint curves and a colour range
 * over count steps. allocate has ShapeMath fill corners and colors, refresh converts corners to
 * pixels, and paint draws one rounded rectangle per step. Property ids reach a PathPoint through a
 * part index, 0 for bounds and 1..6 for cornerA..cornerF, while id 27 addresses count; animate and
 * both accessors share this mapping.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class RoundRectShape extends Element {

	/**
	 * Supplies the colour range: allocate derives colors from it, and animate interpolates its rx
	 * and ry as colours.
	 */
	private PathPoint bounds = new PathPoint();
	/**
	 * cornerA..cornerF feed rows 0..5, which paint uses as x, y, width, height, arc width and arc
	 * height.
	 */
	private PathPoint cornerA = new PathPoint();
	private PathPoint cornerB = new PathPoint();
	private PathPoint cornerC = new PathPoint();
	private PathPoint cornerD = new PathPoint();
	private PathPoint cornerE = new PathPoint();
	private PathPoint cornerF = new PathPoint();

	/**
	 * Rows 0..5 follow cornerA..cornerF and hold count interpolated values each once allocate
	 * has run.
	 */
	private double[][] corners = new double[6][];
	/**
	 * Pixel copy of corners, with six rows of count entries, sized by allocate and filled by
	 * refresh.
	 */
	private int[][] screenCorners;
	/**
	 * One colour per step, read by paint only when the document fills backgrounds.
	 */
	private int[] colors;
	private int	count;


	/**
	 * Default of two steps, used until load or setProperty replaces it.
	 */
	public RoundRectShape() {
		count = 2;
	}


	/**
	 * Order must match save: name, flags, count as an unsigned short, then bounds and the six
	 * corner points.
	 */
	public final void load(DataInputStream dis) throws IOException {
		name = dis.readUTF();
		setFlags(dis.readUnsignedByte());
		count = dis.readUnsignedShort();
		bounds = new PathPoint(dis);
		cornerA = new PathPoint(dis);
		cornerB = new PathPoint(dis);
		cornerC = new PathPoint(dis);
		cornerD = new PathPoint(dis);
		cornerE = new PathPoint(dis);
		cornerF = new PathPoint(dis);

		// extended data
		readBase(dis);
	}


	public final void save(DataOutputStream dos) throws IOException {
		dos.writeUTF(name);
		dos.writeByte(getFlags());
		dos.writeShort(count);
		bounds.write(dos);
		cornerA.write(dos);
		cornerB.write(dos);
		cornerC.write(dos);
		cornerD.write(dos);
		cornerE.write(dos);
		cornerF.write(dos);

		// extended data
		writeBase(dos);
	}


	/**
	 * Must run before refresh or paint, since it allocates screenCorners to match the
	 * current count. Changing count without calling this leaves arrays sized for the old value.
	 */
	public final void allocate() {
		colors = ShapeMath.colors(bounds, count);
		corners[0] = ShapeMath.values(cornerA, count);
		corners[1] = ShapeMath.values(cornerB, count);
		corners[2] = ShapeMath.values(cornerC, count);
		corners[3] = ShapeMath.values(cornerD, count);
		corners[4] = ShapeMath.values(cornerE, count);
		corners[5] = ShapeMath.values(cornerF, count);
		screenCorners = new int[6][count];
	}


	public final void refresh() {
		// Rows 4 and 5 hold arc sizes and pass toScreen indices 2 and 3, so arcs are converted the
		// same way as width and height.
		for (int i = 0; i < count; i++) {
			screenCorners[0][i] = toScreen(corners[0][i], 0);
			screenCorners[1][i] = toScreen(corners[1][i], 1);
			screenCorners[2][i] = toScreen(corners[2][i], 2);
			screenCorners[3][i] = toScreen(corners[3][i], 3);
			screenCorners[4][i] = toScreen(corners[4][i], 2);
			screenCorners[5][i] = toScreen(corners[5][i], 3);
		}
	}


	public final void paint(Graphics g) {
		if (hidden) {
			return;
		}
		// Stroke style is set for both branches, although only the outline calls use it.
		g.setStrokeStyle(strokeStyle);
		// With background fill, step i is drawn in colors[i]; without it, every step uses the
		// colour the Graphics already holds and colors is not read.
		if (parent.document.fillBackground) {
			if (filled) {
				// Steps are drawn in index order, so where they overlap, step count - 1 ends up on
				// top.
				for (int i = 0; i < count; i++) {
					g.setColor(colors[i]);
					g.fillRoundRect(screenCorners[0][i], screenCorners[1][i],
							screenCorners[2][i], screenCorners[3][i],
							screenCorners[4][i], screenCorners[5][i]);
				}
			} else {
				for (int i = 0; i < count; i++) {
					g.setColor(colors[i]);
					g.drawRoundRect(screenCorners[0][i], screenCorners[1][i],
							screenCorners[2][i], screenCorners[3][i],
							screenCorners[4][i], screenCorners[5][i]);
				}
			}
		} else {
			if (filled) {
				for (int i = 0; i < count; i++) {
					g.fillRoundRect(screenCorners[0][i], screenCorners[1][i],
							screenCorners[2][i], screenCorners[3][i],
							screenCorners[4][i], screenCorners[5][i]);
				}
			} else {
				for (int i = 0; i < count; i++) {
					g.drawRoundRect(screenCorners[0][i], screenCorners[1][i],
							screenCorners[2][i], screenCorners[3][i],
							screenCorners[4][i], screenCorners[5][i]);
				}
			}
		}
	}


	public final void animate(boolean doApply, boolean updateCoords) {
		PathPoint point = null;
		Keyframe keyframe;
		int type;
		for (int i = 0; i < keyframeCount; i++) {
			keyframe = (Keyframe) keyframes.elementAt(i);
			// Each keyframe is positioned on the document's current frame first; inactive
			// keyframes change nothing.
			keyframe.updatePosition(parent.document.currentFrame);
			if (keyframe.isActive()) {
				type = keyframe.getPropertyId();
				// Visibility ignores the part index; every other id is routed by getPointIndex.
				if (type == 0) {
					setVisibility(ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress()));
				} else {
					int part = keyframe.getPointIndex();
					// On bounds only ids 23 and 24 are honoured, interpolated as colours rather
					// than rounded numbers; any other id on part 0 is skipped by the continue.
					if (part == 0) {
						if (type == 23) {
							bounds.rx = ShapeMath.lerpColor(keyframe.getValue(), keyframe.getProgress());
							updateCoords = true;
						} else if (type == 24) {
							bounds.ry = ShapeMath.lerpColor(keyframe.getValue(), keyframe.getProgress());
							updateCoords = true;
						}
						continue;
					} else if (part == 1) {
						point = cornerA;
					} else if (part == 2) {
						point = cornerB;
					} else if (part == 3) {
						point = cornerC;
					} else if (part == 4) {
						point = cornerD;
					} else if (part == 5) {
						point = cornerE;
					} else if (part == 6) {
						point = cornerF;
					} else {
						// Parts outside 0..6 are skipped, so such a keyframe has no effect.
						continue;
					}
					// Ids 25 (kind) and 27 (count) have no case here, so neither can be animated.
					switch (type) {
						case 17:
							point.x = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
							updateCoords = true;
							break;
						case 18:
							point.y = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
							updateCoords = true;
							break;
						case 19:
							point.x2 = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
							updateCoords = true;
							break;
						case 20:
							point.y2 = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
							updateCoords = true;
							break;
						case 21:
							point.x3 = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
							updateCoords = true;
							break;
						case 22:
							point.y3 = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
							updateCoords = true;
							break;
						case 23:
							point.rx = ShapeMath.lerpRound(keyframe.getValue(), keyframe.getProgress());
							updateCoords = true;
							break;
						case 24:
							point.ry = ShapeMath.lerpRound(keyframe.getValue(), keyframe.getProgress());
							updateCoords = true;
							break;
					}
				}
			}
		}
		// Both steps are needed: allocate recomputes the interpolated rows and colours, and
		// refresh turns them into pixels. With doApply false, the changes wait for a later call.
		if (doApply && updateCoords) {
			allocate();
			refresh();
		}
	}


	public final Object getProperty(int type, int part) {
		// Count is returned for id 27 whatever part is given.
		if (type == 27) {
			return new Integer(count);
		}
		PathPoint point = null;
		if (part == 0) {
			point = bounds;
		} else if (part == 1) {
			point = cornerA;
		} else if (part == 2) {
			point = cornerB;
		} else if (part == 3) {
			point = cornerC;
		} else if (part == 4) {
			point = cornerD;
		} else if (part == 5) {
			point = cornerE;
		} else if (part == 6) {
			point = cornerF;
		} else {
			return null;
		}
		// Coordinates come back as Double, and rx, ry and kind as Integer; an unknown id gives
		// null.
		switch (type) {
			case 17:
				return new Double(point.x);
			case 18:
				return new Double(point.y);
			case 19:
				return new Double(point.x2);
			case 20:
				return new Double(point.y2);
			case 21:
				return new Double(point.x3);
			case 22:
				return new Double(point.y3);
			case 23:
				return new Integer(point.rx);
			case 24:
				return new Integer(point.ry);
			case 25:
				return new Integer(point.kind);
		}
		return null;
	}


	public final void setProperty(Object value, int type, int part) {
		if (type == 27) {
			count = ((Integer) value).intValue();
			return;
		}
		PathPoint point = null;
		if (part == 0) {
			point = bounds;
		} else if (part == 1) {
			point = cornerA;
		} else if (part == 2) {
			point = cornerB;
		} else if (part == 3) {
			point = cornerC;
		} else if (part == 4) {
			point = cornerD;
		} else if (part == 5) {
			point = cornerE;
		} else if (part == 6) {
			point = cornerF;
		} else {
			return;
		}
		// Values must be boxed the way getProperty returns them, or the cast throws
		// ClassCastException; no case here reallocates or refreshes.
		switch (type) {
			case 17:
				point.x = ((Double) value).doubleValue();
				return;
			case 18:
				point.y = ((Double) value).doubleValue();
				return;
			case 19:
				point.x2 = ((Double) value).doubleValue();
				return;
			case 20:
				point.y2 = ((Double) value).doubleValue();
				return;
			case 21:
				point.x3 = ((Double) value).doubleValue();
				return;
			case 22:
				point.y3 = ((Double) value).doubleValue();
				return;
			case 23:
				point.rx = ((Integer) value).intValue();
				return;
			case 24:
				point.ry = ((Integer) value).intValue();
				return;
			case 25:
				point.kind = ((Integer) value).intValue();
		}
	}

}
