/*
 * Shows one localized message centered on a Back1-colored screen and forwards each released key
 * code to the FilterListScreen given at construction.
 */
package app.ui;

import app.core.Graphics2;
import app.core.Screen;
import app.core.TextFont;
import app.compat.Strings;

/**
 * Screen showing a centered message and passing released keys to the callback.
 */
public final class SplashScreen2 extends Screen
{
    private int width,
            height,
            textX,
            textY;

    private TextFont font;
    private String text;

    private final FilterListScreen callback;

    public SplashScreen2(FilterListScreen callback) {
        this.callback = callback;

        width = getScreenWidth();
        height = getScreenHeight();

        font = TextFont.getDefault();
        text = Strings.getString(this, 319);

        // Centering is computed once at construction; with width 240 and text 100 wide, textX is
        // 70, and text wider than the screen gets a negative x.
        textX = (width - font.stringWidth(text))/2;
        textY = (height - font.getHeight())/2;
    }

    public final void render(Graphics2 g) {
        g.setColor(Palette.colors[7]);
        g.fillRect(0, 0, width, height);
        g.setColor(Palette.colors[0]);
        // anchored at the top-left corner
        g.drawString(text, textX, textY, 20);
    }

    public final void onKeyReleased(int code) {
        callback.onKeyCaptured(code);
    }
}
