/*
 * Animates two vertical and two horizontal lines that drift inside a rectangle and bounce off its
 * edges. The constructor randomizes positions, directions and speeds in the shared state array,
 * step advances and reflects each line, and draw paints them across the full height or width. A
 * static helper draws text at the eight points around a position.
 */
package app.ui;

import app.core.Graphics2;

import java.util.Random;

/**
 * Provides cool bouncing lines indicating progress.
 */
public final class BouncingAnimation {
    // 0..3 - line positions, 4..7 - directions, 8..11 - step-skipping markers
    private int[] state = new int[12];
    
    private long delay;
    private int minX, minY, maxX, maxY;
    
    public BouncingAnimation(int x, int y, int width, int height) {
        minX = 1;
        minY = 1;
        maxX = width + 1 - 1;
        maxY = height + 1 - 1;
        // For a 120 by 160 area this gives 8000/120 = 66; a zero width or height throws
        // ArithmeticException.
        delay = 8000/ Math.min(width, height);
        
        Random r = new Random();
        state[0] = 1 + Math.abs(r.nextInt()) % width;
        state[1] = 1 + Math.abs(r.nextInt()) % height;
        state[2] = 1 + Math.abs(r.nextInt()) % width;
        state[3] = 1 + Math.abs(r.nextInt()) % height;
        
        state[4] = (r.nextInt() > 0)? 1: -1;
        state[5] = (r.nextInt() > 0)? 1: -1;
        state[6] = (r.nextInt() > 0)? 1: -1;
        state[7] = (r.nextInt() > 0)? 1: -1;
        
        // Marker -1 moves its line on every step, while 1 alternates with 0 so the line moves on
        // every second step. Each parallel pair gets opposite markers, so one line of the pair
        // runs at half the speed of the other.
        state[8] = (r.nextInt() > 0)? 1: -1;
        state[9] = (r.nextInt() > 0)? 1: -1;
        state[10] = -state[8];
        state[11] = -state[9];
    }
    
    public final void draw(Graphics2 g) {
        g.drawLine(state[0], minY, state[0], maxY);
        g.drawLine(minX, state[1], maxX, state[1]);
        g.drawLine(state[2], minY, state[2], maxY);
        g.drawLine(minX, state[3], maxX, state[3]);
    }
    
    public final void step() {
        // Zero skips this step and rearms the marker to 1.
        if (state[8] == 0) {
            state[8] = 1;
        } else {
            state[0] += state[4];
            if (state[8] == 1) { state[8] = 0; }
        }
        
        if (state[9] == 0) {
            state[9] = 1;
        } else {
            state[1] += state[5];
            if (state[9] == 1) { state[9] = 0; }
        }
        
        if (state[10] == 0) {
            state[10] = 1;
        } else {
            state[2] += state[6];
            if (state[10] == 1) { state[10] = 0; }
        }
        
        if (state[11] == 0) {
            state[11] = 1;
        } else {
            state[3] += state[7];
            if (state[11] == 1) { state[11] = 0; }
        }
        
        // Clamping and flipping the direction makes a bounce: with maxX 120, a line at 120 moving
        // +1 becomes 121, is reset to 120 and then moves -1.
        if (state[0] < minX) { state[0] = minX; state[4] = -state[4]; }
        else if (state[0] > maxX) { state[0] = maxX; state[4] = -state[4]; }
        
        if (state[1] < minY) { state[1] = minY; state[5] = -state[5]; }
        else if (state[1] > maxY) { state[1] = maxY; state[5] = -state[5]; }
        
        if (state[2] < minX) { state[2] = minX; state[6] = -state[6]; }
        else if (state[2] > maxX) { state[2] = maxX; state[6] = -state[6]; }
        
        if (state[3] < minY) { state[3] = minY; state[7] = -state[7]; }
        else if (state[3] > maxY) { state[3] = maxY; state[7] = -state[7]; }
    }
    
    public final long getDelay() {
        return delay;
    }
    
    // 20 anchors the text at its top-left corner
    public static void drawOutlinedText(Graphics2 g, String str, int x, int y) {
        // The text is drawn at the eight neighbours one unit away, never at (x, y) itself.
        g.drawString(str, x, y - 1, 20);
        g.drawString(str, x + 1, y - 1, 20);
        g.drawString(str, x + 1, y, 20);
        g.drawString(str, x + 1, y + 1, 20);
        g.drawString(str, x, y + 1, 20);
        g.drawString(str, x - 1, y + 1, 20);
        g.drawString(str, x - 1, y, 20);
        g.drawString(str, x - 1, y - 1, 20);
    }
}
