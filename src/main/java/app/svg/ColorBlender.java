/*
 * Recolours pixels by their colour distance to two reference colours, blending two tint colours
 * according to those distances. readData and writeData stream the settings in the same order.
 * baseDistance, the distance between the two reference colours, is not stored; readData and
 * setColors recompute it.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.core.ImageTools;

// 双色渐变过滤效果
public final class ColorBlender extends Effect {

    private int firstColor;
    private int secondColor;
    private int firstTint;
    private int secondTint;
    private int baseDistance;
    private int tolerance;

    public final void readData(DataInputStream dataInputStream) throws IOException {
        name = dataInputStream.readUTF();
        disabled = dataInputStream.readBoolean();
        firstColor = dataInputStream.readInt();
        secondColor = dataInputStream.readInt();
        firstTint = dataInputStream.readInt();
        secondTint = dataInputStream.readInt();
        tolerance = dataInputStream.readShort();
        baseDistance = ImageTools.colorDistance(firstColor, secondColor);
    }

    public final void writeData(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeUTF(name);
        dataOutputStream.writeBoolean(disabled);
        dataOutputStream.writeInt(firstColor);
        dataOutputStream.writeInt(secondColor);
        dataOutputStream.writeInt(firstTint);
        dataOutputStream.writeInt(secondTint);
        // Tolerance is stored as a short, so only its low 16 bits survive.
        dataOutputStream.writeShort(tolerance);
    }

    // apply - 对像素数组应用双色混合过滤
    public final void apply(int[] src, int[] s, int stride, int colorMode) {
        if (disabled) {
            return;
        }

        // The unsigned shift keeps alpha in 0 to 255 even when the top bit is set.
        int firstAlpha = firstTint >>> 24;
        int firstRed   = (firstTint >> 16) & 255;
        int firstGreen = (firstTint >> 8) & 255;
        int firstBlue  = firstTint & 255;
        int secondAlpha = secondTint >>> 24;
        int secondRed   = (secondTint >> 16) & 255;
        int secondGreen = (secondTint >> 8) & 255;
        int secondBlue  = secondTint & 255;

        for (int i=0 ; i<src.length ; i++) {
            int distFirst  = ImageTools.colorDistance(src[i], firstColor);
            int distSecond = ImageTools.colorDistance(src[i], secondColor);
            int total = distFirst + distSecond;

            // A negative tolerance recolours every pixel; otherwise a pixel is recoloured only if
            // its two distances add up to no more than baseDistance plus tolerance.
            if (tolerance < 0 || (total - baseDistance) <= tolerance) {
                // Each channel weights the first tint by distSecond, so a pixel nearer the first
                // colour gets more of the first tint: with distFirst 10 and distSecond 30, red is
                // (r1 * 30 + r2 * 10) / 40. A total of 0 yields firstTint and avoids dividing by
                // zero; the ternary binds looser than |, so the whole OR expression is the else
                // branch.
                src[i] = total == 0 ? firstTint : ((firstAlpha * distSecond + secondAlpha * distFirst) / total) << 24
                       | ((firstRed * distSecond + secondRed * distFirst) / total) << 16
                       | ((firstGreen * distSecond + secondGreen * distFirst) / total) << 8
                       | ((firstBlue * distSecond + secondBlue * distFirst) / total);
            }
        }
    }

    public final void setColors(int firstColor, int secondColor) {
        this.firstColor = firstColor;
        this.secondColor = secondColor;
        baseDistance = ImageTools.colorDistance(this.firstColor, this.secondColor);
    }

    public final void setTints(int firstTint, int secondTint) {
        this.firstTint = firstTint;
        this.secondTint = secondTint;
    }

    public final void setTolerance(int tolerance) {
        this.tolerance = tolerance;
    }

    public final int getFirstColor() {
        return firstColor;
    }

    public final int getSecondColor() {
        return secondColor;
    }

    public final int getFirstTint() {
        return firstTint;
    }

    public final int getSecondTint() {
        return secondTint;
    }

    public final int getTolerance() {
        return tolerance;
    }
}
