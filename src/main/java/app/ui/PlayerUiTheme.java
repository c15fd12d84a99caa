/*
 * Builds the player's look and keeps it in static fields that other UI code reads. Colors and
 * pixel metrics come from a layout INI resource. The bar, background and button images are scaled
 * to the screen, and a table of icons is scaled to the default font height. initLayout must run
 * before initIcons, because initLayout allocates the icons array that the icon loaders fill. Both
 * results are cached in record stores: the layout is keyed by version and screen size, the icons
 * by font height. Each restore method reads its fields in exactly the order the matching writer
 * stored them. The remaining helpers draw gradients, stripes, color bands, checkerboards and
 * labelled icons.
 */
package app.ui;

import app.core.Graphics2;
import app.core.ErrorLog;
import app.core.ImageTools;
import app.core.IniConfig;
import app.core.KeyValue;
import app.core.ProgressHost;
import app.core.TextFont;
import app.compat.AppUtil;
import app.compat.BaseCanvas;
import app.compat.IniReader;
import app.compat.ProgressListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Has only static members, so all callers share one set of layout values and images.
 */
public final class PlayerUiTheme
{
	/*============================================================
		CONSTANTS
	============================================================*/

	/** The total number of different icons. */
	private static final int ICON_COUNT = 32;

	/** The expected version for the default layout cache records. */
	private static final int LAYOUT_VERSION = 13;

	/*============================================================
		RGB COLORS
	============================================================*/

	public static         int   playTitleColor   =  0xFFFFFFFF;
	/**
	 * Colors are ARGB with an opaque alpha byte; initLayout replaces each one from the Colors
	 * section of the layout INI, passing the current value as the fallback.
	 */
	public static         int   playFore1Color   =  0xFF800000;
	public static         int   playFore2Color   =  0xFF000080;

	/**
	 * imgBackColor fills the whole background before any tile is drawn; in gradient mode
	 * visBack2Color is the top end and visBack1Color the bottom end of the middle area.
	 */
	public static         int   imgBackColor     =  0xFF000000;
	public static         int   visArrowCapColor =  0xFF000080;
	public static         int   visArrowLineColor=  0xFFEFEFFF;
	public static         int   visBack1Color    =  0xFFD0D0E0;
	public static         int   visBack2Color    =  0xFFB0B0C0;

	/*============================================================
		DIMENSIONS
	============================================================*/

	/** The result of scaling the width of the existing icons. */
	public static         int   scaledIconWidth  =  16;
	/** The height of the default font. */
	public static         int   fontHeight       =  16;

	/** The original icon width. */
	private static        int   iconWidth        =  16;
	/** The original icon height. */
	private static        int   iconHeight       =  16;
	/** The top bar height. */
	public static         int   uiTopHeight      =  20;
	/** The bottom bar height. */
	public static         int   uiBottomHeight   =  28;

	/** The width of one of the six tiles of the player UI image. */
	private static        int   tileWidth        =  25;
	/** The top bar horizontal spacing. */
	public static         int   uiTopHSpace      =  6;
	/** The top bar vertical spacing. */
	public static         int   uiTopVSpace      =  0;
	/** The bottom bar horizontal offset. */
	public static         int   uiBottomHOffset  =  7;
	/** The bottom bar vertical offset. */
	public static         int   uiBottomVOffset  =  2;
	/** The vertical spacing around the two text rows in the bottom bar. */
	public static         int   uiBottomVSpace   =  0;

	/** The horizontal position of the buttons in the player UI image. */
	private static        int   btnX             =  28;
	/** The vertical position of the buttons in the player UI image. */
	private static        int   btnY             =  22;
	/** The width of a single button. */
	public static         int   btnWidth         =  23;
	/** The height of a button. */
	public static         int   btnHeight        =  23;

	/** The width of the player animation. */
	public static         int   playAnimWidth    =  101;
	/** The height of the player animation. */
	public static         int   playAnimHeight   =  36;
	/** The number of animation frames for the player. */
	private static        int   playAnimFrames   =  4;

	/** The width of a wait animation frame. */
	public static         int   waitAnimWidth    =  32;
	/** The height of the wait animation. */
	public static         int   waitAnimHeight   =  32;
	/** The number of animation frames for the wait dialog. */
	public static         int   waitAnimFrames   =  4;

	/*============================================================
		IMAGES
	============================================================*/

	/** The splash screen image. */
	public static         Image splashImage;

	/** The player background image. */
	public static         Image screenBackground;
	/** The player bottom bar background. */
	public static         Image bottomBackground;
	/** The button strip image. */
	public static         Image buttonImage;
	/** The wait animation image. */
	public static         Image waitImage;

	/** The dialog information icon. */
	private static        Image infoIcon;
	/** The dialog question icon. */
	private static        Image questionIcon;
	/** The dialog exclamation icon. */
	private static        Image exclamationIcon;
	/** The dialog critical icon. */
	private static        Image criticalIcon;
	/** The icons. */
	private static        Image icons[];

	/*============================================================
		COLOR OPERATIONS
	============================================================*/

	/** The colors of the color bands. */
	private static        int gradientColors[] =
	{
		0xFFC0C0C0,
		0xFFC0C000,
		0xFF00C0C0,
		0xFF00C000,
		0xFFC000C0,
		0xFFC00000,
		0xFF0000C0,
		0xFF000000,
	};

	/*============================================================
		INITIALIZATION AND LAYOUT
	============================================================*/

	/**
	 * Loads the layout settings, then restores the player UI images from the
	 * cache, or builds and caches them for the current screen size.
	 *
	 * @param enableGraduation Whether to draw a gradient background instead of
	 *        loading the background image, the splash image and the alert icons.
	 */
	public static void initLayout(final boolean enableGraduation)
	{
		// If reading the INI throws part way, fields assigned before the failure keep their new
		// values and the rest keep their defaults.
		try
		{
			// The reader is closed as soon as IniConfig has consumed it; later lookups go through
			// config only.
			final IniReader source = IniReader.openStream(AppUtil.openResource("/img/layout.ini"));
			final IniConfig config = new IniConfig(source, true);
			source.close();

			playTitleColor = AppUtil.parseColor(config.getValue("Colors", "cPlayTitle"), playTitleColor);
			playFore1Color = AppUtil.parseColor(config.getValue("Colors", "cPlayFore1"), playFore1Color);
			playFore2Color = AppUtil.parseColor(config.getValue("Colors", "cPlayFore2"), playFore2Color);

			imgBackColor = AppUtil.parseColor(config.getValue("Colors", "cImgBack"), imgBackColor);
			visArrowCapColor = AppUtil.parseColor(config.getValue("Colors", "cVisArrowCap"), visArrowCapColor);
			visArrowLineColor = AppUtil.parseColor(config.getValue("Colors", "cVisArrowLine"), visArrowLineColor);
			visBack1Color = AppUtil.parseColor(config.getValue("Colors", "cVisBack1"), visBack1Color);
			visBack2Color = AppUtil.parseColor(config.getValue("Colors", "cVisBack2"), visBack2Color);

			// These positions are pixels of the unscaled player_ui.png; the rebuild path below
			// rescales them to the scaled image.
			iconWidth = AppUtil.parseIntOr(config.getValue("Positions", "iconWidth"), iconWidth);
			iconHeight = AppUtil.parseIntOr(config.getValue("Positions", "iconHeight"), iconHeight);
			uiTopHeight = AppUtil.parseIntOr(config.getValue("Positions", "uiTopHeight"), uiTopHeight);
			uiBottomHeight = AppUtil.parseIntOr(config.getValue("Positions", "uiBottomHeight"), uiBottomHeight);
			uiTopHSpace = AppUtil.parseIntOr(config.getValue("Positions", "uiTopHSpace"), uiTopHSpace);
			uiTopVSpace = AppUtil.parseIntOr(config.getValue("Positions", "uiTopVSpace"), uiTopVSpace);
			uiBottomHOffset = AppUtil.parseIntOr(config.getValue("Positions", "uiBottomHOffset"), uiBottomHOffset);
			uiBottomVOffset = AppUtil.parseIntOr(config.getValue("Positions", "uiBottomVOffset"), uiBottomVOffset);
			uiBottomVSpace = AppUtil.parseIntOr(config.getValue("Positions", "uiBottomVSpace"), uiBottomVSpace);

			btnX = AppUtil.parseIntOr(config.getValue("Positions", "btnX"), btnX);
			btnY = AppUtil.parseIntOr(config.getValue("Positions", "btnY"), btnY);
			btnWidth = AppUtil.parseIntOr(config.getValue("Positions", "btnWidth"), btnWidth);
			btnHeight = AppUtil.parseIntOr(config.getValue("Positions", "btnHeight"), btnHeight);
			playAnimWidth = AppUtil.parseIntOr(config.getValue("Positions", "playAnimWidth"), playAnimWidth);
			playAnimHeight = AppUtil.parseIntOr(config.getValue("Positions", "playAnimHeight"), playAnimHeight);
			playAnimFrames = AppUtil.parseIntOr(config.getValue("Positions", "playAnimFrames"), playAnimFrames);
			waitAnimWidth = AppUtil.parseIntOr(config.getValue("Positions", "waitAnimWidth"), waitAnimWidth);
			waitAnimHeight = AppUtil.parseIntOr(config.getValue("Positions", "waitAnimHeight"), waitAnimHeight);
			waitAnimFrames = AppUtil.parseIntOr(config.getValue("Positions", "waitAnimFrames"), waitAnimFrames);
		}
		catch ( final Exception exception )
		{
			System.out.println("External layout not loaded: "  + exception.toString());
		}

		// A fresh array drops any icons from an earlier call, so initIcons has to run after this
		// method.
		icons = new Image[ICON_COUNT];

		// Full-screen mode is set before the size is read, so the measured width and height are
		// taken with full-screen mode on.
		BaseCanvas.getDisplay().setFullScreenMode(true);
		final int w = BaseCanvas.getScreenWidth();
		final int h = BaseCanvas.getScreenHeight();
		final ProgressListener progress = ProgressHost.getProgressCallback();

		// A valid cache restores every layout field and image, and the whole rebuild below,
		// including the progress display, is skipped.
		if ( ! restoreLayout(w, h) )
		{
			// Eight steps match the advances below: five while building the bar images, then one
			// each for the wait image, the splash and the alert icons.
			progress.setProgress(0);
			progress.setMaximum(8);
			progress.setMessage("Preparing UI for "+w+"x"+h + " display, this may take several minutes...");

			// Shows the progress display; popDisplayable at the end of this branch removes it, and
			// no exception escapes in between.
			ProgressHost.pushDisplayable();

			try
			{
				// The source image holds six equal tiles across; its top uiTopHeight rows form the
				// top bar and the remaining rows form the bottom bar.
				final Image image = Image.createImage("/img/player_ui.png");
				progress.advance(1);

				final int pw = image.getWidth();
				final int ph = image.getHeight();
				final int smaller = TextFont.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
				final int larger = TextFont.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
				// Finds the source width at which both bars fit their text rows, scaling the
				// height by the larger need. Example: pw=150, ph=48, smaller=12, larger=16,
				// spacings 0: top needs 48*12/20=28, bottom needs 48*32/28=54, so
				// topScaleWidth=150*54/48=168.
				final int topScaleWidth = (pw * Math.max(ph * (smaller + (uiTopVSpace << 1)) / uiTopHeight, ph * (larger + larger + uiBottomVSpace * 3) / uiBottomHeight)) / ph;
				final int pixel = 6;
				final int wrapper = 0;
				// Rounds up to the next multiple of the six tiles; an exact multiple still gains a
				// full six. Example: 168 gives 174, and estimateH=48*174/150=55.
				final int estimateW = topScaleWidth + (pixel-(topScaleWidth%pixel));
				final int estimateH = (ph * estimateW) / pw;
				int niw, nih;
				// The image is only ever enlarged; if either estimate is smaller than the source,
				// the original size is kept.
				if ( (estimateW < pw) || (estimateH < ph) )
				{
					niw = pw;
					nih = ph;
				}
				else
				{
					niw = estimateW;
					nih = estimateH;
				}
				final Image scaled = ImageTools.scale(image, niw, nih, true, false);
				progress.advance(1);

				// All vertical metrics are rescaled by nih/ph. With nih=55 and ph=48:
				// tileWidth=29, uiTopHeight=(20*55+24)/48=23 after rounding, and uiBottomHeight=32
				// takes the remainder so the two bars add up to nih.
				tileWidth = niw / pixel;
				uiTopHeight = (uiTopHeight * nih + ph / 2) / ph;
				uiBottomHeight = nih - uiTopHeight;

				// The spacings are recomputed to centre one bold row in the top bar and to split
				// the bottom bar's spare height into three gaps around two rows.
				uiTopVSpace = (uiTopHeight - smaller) / 2;
				uiBottomVSpace = (uiBottomHeight - larger - larger) / 3;

				// uiTopHSpace is rounded, while the bottom offsets are truncated; for example
				// 7*55/48 gives 8.
				uiTopHSpace = (uiTopHSpace * nih + ph/2) / ph;
				uiBottomHOffset = uiBottomHOffset * nih / ph;
				uiBottomVOffset = uiBottomVOffset * nih / ph;

				// bottomBackground is a standalone copy of the bottom bar, built from the same
				// tiles that are drawn into the bottom of screenBackground.
				screenBackground = Image.createImage(w, h);
				bottomBackground = Image.createImage(w, uiBottomHeight);
				final Graphics g = screenBackground.getGraphics();
				final Graphics g2 = bottomBackground.getGraphics();

				g.setColor(imgBackColor);
				g.fillRect(0, 0, w, h);
				g2.setColor(imgBackColor);
				g2.fillRect(0, 0, w, uiBottomHeight);
				progress.advance(1);

				if ( ! enableGraduation )
				{
					final Image background = Image.createImage("/img/player_bg.png");
					// The middle area starts below the top bar and is one row shorter than the
					// gap, leaving a row of imgBackColor above the bottom bar.
					final Image stretch = ImageTools.scale(background, w, h - uiTopHeight - uiBottomHeight - 1, true, false);
					g.drawImage(stretch, 0, uiTopHeight, Graphics.LEFT|Graphics.TOP);
				}
				else
				{
					fillVerticalGradient(new Graphics2(g), visBack2Color, visBack1Color, 0, uiTopHeight, w, h - uiTopHeight - uiBottomHeight - 1, true);
				}
				progress.advance(1);

				// Tile 0 is the left cap, tile 4 the repeated filler and tile 5 the right cap.
				// Transform 0 draws the tiles unrotated, and each column is drawn for the top bar,
				// for the bottom bar and into bottomBackground.
				g.drawRegion(scaled, 0, 0, tileWidth, uiTopHeight, wrapper, 0, 0, Graphics.LEFT|Graphics.TOP);
				g.drawRegion(scaled, 0, uiTopHeight, tileWidth, uiBottomHeight, wrapper, 0, h - uiBottomHeight, Graphics.LEFT|Graphics.TOP);
				g2.drawRegion(scaled, 0, uiTopHeight, tileWidth, uiBottomHeight, wrapper, 0, 0, Graphics.LEFT|Graphics.TOP);
				// Fillers start after the left cap and stop while a whole tile still fits.
				// Example: w=240 and tileWidth=29 give fillers at 29 through 203, and the right
				// cap at 211 overlaps the last filler.
				for ( int i = tileWidth; i <= w - tileWidth; i += tileWidth )
				{
					g.drawRegion(scaled, tileWidth<<2, 0, tileWidth, uiTopHeight, wrapper, i, 0, Graphics.LEFT|Graphics.TOP);
					g.drawRegion(scaled, tileWidth<<2, uiTopHeight, tileWidth, uiBottomHeight, wrapper, i, h - uiBottomHeight, Graphics.LEFT|Graphics.TOP);
					g2.drawRegion(scaled, tileWidth<<2, uiTopHeight, tileWidth, uiBottomHeight, wrapper, i, 0, Graphics.LEFT|Graphics.TOP);
				}
				g.drawRegion(scaled, tileWidth*5, 0, tileWidth, uiTopHeight, wrapper, w - tileWidth, 0, Graphics.LEFT|Graphics.TOP);
				g.drawRegion(scaled, tileWidth*5, uiTopHeight, tileWidth, uiBottomHeight, wrapper, w - tileWidth, h - uiBottomHeight, Graphics.LEFT|Graphics.TOP);
				g2.drawRegion(scaled, tileWidth*5, uiTopHeight, tileWidth, uiBottomHeight, wrapper, w - tileWidth, 0, Graphics.LEFT|Graphics.TOP);

				// Button metrics are rescaled with rounding; for example btnX=(28*55+24)/48=32.
				// The strip then cuts three buttons side by side starting at (btnX, btnY).
				btnX = (btnX * nih + ph/2) / ph;
				btnY = (btnY * nih + ph/2) / ph;
				btnWidth = (btnWidth * nih + ph/2) / ph;
				btnHeight = (btnHeight * nih + ph/2) / ph;
				buttonImage = Image.createImage(scaled, btnX, btnY, btnWidth * 3, btnHeight, wrapper);

				// The play animation is sized from the screen width, not from the INI values,
				// keeping a 101:36 ratio; for example w=240 gives 180 by 64. Forcing one frame
				// makes the division a no-op.
				playAnimWidth = w*3/4;
				playAnimHeight = playAnimWidth * 36/101;
				playAnimFrames = 1;
				playAnimHeight /= playAnimFrames;

				progress.advance(1);
			}
			catch ( final Exception exception )
			{
				// Jumps the counter to where the five build steps would have left it; images not
				// built yet keep their previous values.
				progress.setProgress(5);
			}

			try
			{
				// The wait image holds its frames side by side, so one frame is the width divided
				// by the frame count; for example 128 pixels over 4 frames is 32. If loading
				// fails, the earlier sizes stay.
				waitImage = Image.createImage("/img/wait.png");
				waitAnimWidth = (waitImage.getWidth() / waitAnimFrames);
				waitAnimHeight = waitImage.getHeight();
			}
			catch ( final Exception exception )
			{
			}
			progress.advance(1);

			// In gradient mode the splash image and alert icons are not loaded, so those fields
			// keep their previous values, null on a first run, and are cached as they are.
			if ( ! enableGraduation )
			{
				try
				{
					Image tmp;
					tmp = Image.createImage("/img/splash.png");
					splashImage = ImageTools.scale(tmp, w, h, true, false);
				}
				catch ( final Exception exception )
				{
				}
			}
			progress.advance(1);

			if ( ! enableGraduation )
			{
				try
				{
					infoIcon = Image.createImage("/img/mb_information.png");
					questionIcon = Image.createImage("/img/mb_question.png");
					exclamationIcon = Image.createImage("/img/mb_exclamation.png");
					criticalIcon = Image.createImage("/img/mb_critical.png");
				}
				catch ( final Exception exception )
				{
				}
			}
			progress.advance(1);

			try
			{
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final DataOutputStream data = new DataOutputStream(bytes);
				// Record layout: version, width and height (checked by restoreLayout), then 22
				// metric ints, then nine images, in the same order restoreLayout reads them.
				data.writeInt(LAYOUT_VERSION);
				data.writeInt(w);
				data.writeInt(h);
				data.writeInt(scaledIconWidth);
				data.writeInt(fontHeight);
				data.writeInt(iconWidth);
				data.writeInt(iconHeight);
				data.writeInt(uiTopHeight);
				data.writeInt(uiBottomHeight);
				data.writeInt(tileWidth);
				data.writeInt(uiTopHSpace);
				data.writeInt(uiTopVSpace);
				data.writeInt(uiBottomHOffset);
				data.writeInt(uiBottomVOffset);
				data.writeInt(uiBottomVSpace);
				data.writeInt(btnX);
				data.writeInt(btnY);
				data.writeInt(btnWidth);
				data.writeInt(btnHeight);
				data.writeInt(playAnimWidth);
				data.writeInt(playAnimHeight);
				data.writeInt(playAnimFrames);
				data.writeInt(waitAnimWidth);
				data.writeInt(waitAnimHeight);
				data.writeInt(waitAnimFrames);

				// Reuses the preparing message and appends a counter for the nine images being
				// written.
				final String msg = progress.getMessage()+"\n\nWriting image ";
				final String end = " / 9...";
				String step;
				step = Integer.toString(1);
				progress.setMessage(msg + step + end);
				ImageTools.writeImage(data, screenBackground, 6, 0, progress);
				step = Integer.toString(2);
				progress.setMessage(msg + step + end);
				ImageTools.writeImage(data, bottomBackground, 6, 0, progress);
				step = Integer.toString(3);
				progress.setMessage(msg + step + end);
				ImageTools.writeImage(data, buttonImage, 6, 0, progress);
				step = Integer.toString(4);
				progress.setMessage(msg + step + end);
				ImageTools.writeImage(data, waitImage, 6, 0, progress);
				step = Integer.toString(5);
				progress.setMessage(msg + step + end);
				ImageTools.writeImage(data, splashImage, 6, 0, progress);
				step = Integer.toString(6);
				progress.setMessage(msg + step + end);
				ImageTools.writeImage(data, infoIcon, 6, 0, progress);
				step = Integer.toString(7);
				progress.setMessage(msg + step + end);
				ImageTools.writeImage(data, questionIcon, 6, 0, progress);
				step = Integer.toString(8);
				progress.setMessage(msg + step + end);
				ImageTools.writeImage(data, exclamationIcon, 6, 0, progress);
				step = Integer.toString(9);
				progress.setMessage(msg + step + end);
				ImageTools.writeImage(data, criticalIcon, 6, 0, progress);
				// DataOutputStream writes straight through to the byte stream, so the array is
				// complete before close.
				final byte record[] = bytes.toByteArray();
				data.close();

				// The store holds a single record: a new store receives record 1 through
				// addRecord, and later runs overwrite record 1.
				final RecordStore store = RecordStore.openRecordStore(AppUtil.getStoreName(4), true);
				if ( store.getNumRecords() == 0 )
					store.addRecord(record, 0, record.length);
				else
					store.setRecord(1, record, 0, record.length);
				store.closeRecordStore();
			}
			catch ( final Throwable exception )
			{
				// A failed save is only logged; the next start finds no valid cache and rebuilds.
				ErrorLog.logError(107, exception);
			}

			ProgressHost.popDisplayable();
		}
	}

	/**
	 * Initializes icons.
	 *
	 * @param progress The {@code ProgressListener} to be fed in with the initialization data.
	 * @param system Passed, negated, to the icon scaling.
	 */
	public static void initIcons(final ProgressListener progress, final boolean system)
	{
		// Icons are drawn at the default font height, and scaledIconWidth keeps their aspect ratio
		// with rounding; for example 20x16 icons with font height 13 give (260+8)/16=16.
		final TextFont f = TextFont.getDefault();
		fontHeight = f.getHeight();
		scaledIconWidth = (iconWidth * fontHeight + iconHeight/2) / iconHeight;

		// The icon cache is valid only for the same font height; on any loading failure the icons
		// stay null and getIcon returns null for them.
		if ( ! restoreIcons() )
		{
			try
			{
				final IniReader ini = IniReader.openStream(AppUtil.openResource("/img/icons.ini"));
				loadIconsFrom(ini, progress, system);
				ini.close();
			}
			catch ( final Exception exception )
			{
			}
		}
	}

	/**
	 * Loads UI icon images from the specified INI file.
	 *
	 * @param source The initialized source of icon index and file name information.
	 * @param progress The progress listener.
	 * @param system Passed, negated, to the icon scaling.
	 */
	public static void loadIconsFrom(final IniReader source, final ProgressListener progress, final boolean system)
	{
		// Twice the icon count: one advance per icon loaded here and one per icon written by
		// saveIcons.
		progress.setProgress(0);
		progress.setMaximum(ICON_COUNT<<1);

		KeyValue kv;
		// Each entry maps an icon index to a file name under /img/; readFrom returns null at the
		// end of the input.
		while ( (kv = KeyValue.readFrom(source)) != null )
		{
			try
			{
				final Image raw = ImageTools.loadImage("/img/", kv.value);
				final Image scaledIcon = ImageTools.scale(raw, -1, fontHeight, ! system, true);
				// The index is parsed after the image loads. A non-numeric key or one outside 0 to
				// 31 throws, and the catch skips only that entry without advancing progress. A
				// repeated key replaces the earlier icon.
				final int index = Integer.parseInt(kv.key);
				icons[index] = scaledIcon;
				progress.advance(1);
			}
			catch ( final Exception exception )
			{
				System.out.println("Failed to load icon: " + kv.key + " = " + kv.value);
			}
		}

		// Saves all 32 slots, including any left empty by failed entries.
		saveIcons(progress);
	}

	/*============================================================
		COLOR OPERATIONS
	============================================================*/

	/**
	 * 伸縮型のクリア操作と垂直グラデーション描画を行います。
	 * @param topColor 上部の色
	 * @param bottomColor 下部の色
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @param high 高品質の処理が要求されるか
	 * @return 常に false
	 */
	public static boolean fillVerticalGradient(final Graphics2 graphics2, final int topColor, final int bottomColor, int x, int y, final int w, final int h, final boolean high)
	{
		// Only the RGB bytes are compared; equal colors need a single fill. When the colors
		// differ, an h of zero throws ArithmeticException.
		if ( (topColor & 0xFFFFFF) == (bottomColor & 0xFFFFFF) )
		{
			graphics2.setColor(topColor);
			graphics2.fillRect(x, y, w, h);
		}
		else
		{
			final int right = x + w - 1;
			final int maxY = y + h;
			if ( high )
			{
				// Channels are held in 16.16 fixed point, so the per-row step keeps its fraction.
				// Example: red from 0 to 255 over 100 rows steps by (255<<16)/100=167116, about
				// 2.55 per row.
				int cr = (topColor >> 16) & 0xFF; cr <<= 16;
				int cg = (topColor >> 8) & 0xFF; cg <<= 16;
				int cb = (topColor) & 0xFF; cb <<= 16;
				final int dr = ((((bottomColor >> 16) & 0xFF) << 16) - cr) / h;
				final int dg = ((((bottomColor >> 8) & 0xFF) << 16) - cg) / h;
				final int db = (((bottomColor & 0xFF) << 16) - cb) / h;
				int tcr = cr;
				int tcg = cg;
				int tcb = cb;
				// A throwaway 1x1 image supplies a Graphics used only to ask which color the
				// display would show.
				final Graphics graphics = Image.createImage(1, 1).getGraphics();
				for ( ; y < maxY; y++ )
				{
					final int imga = 0;
					final int imgr = tcr >> 16;
					final int imgg = tcg >> 16;
					final int imgb = tcb >> 16;
					final int argb = packRgb(imga, imgr, imgg, imgb);
					final int displayedV = displayColor(graphics, argb);
					final int displayedR = ((displayedV >> 16) & 0xFF) << 16;
					final int displayedG = ((displayedV >> 8) & 0xFF) << 16;
					final int displayedB = (displayedV & 0xFF) << 16;
					// cr tracks the ideal color, and tc tracks the carried target. Example: ideal
					// red 100 shown as 96 draws the row with 104, and the adjusted target carries
					// into the next row.
					final int diffR = cr - displayedR;
					final int diffG = cg - displayedG;
					final int diffB = cb - displayedB;
					// Compensate for the difference between the ideal and the displayable color
					final int nr = tcr + diffR;
					final int ng = tcg + diffG;
					final int nb = tcb + diffB;

					final int targetV = packRgb(0, nr >> 16, ng >> 16, nb >> 16);
					graphics2.setColor(targetV);
					graphics2.drawLine(x, y, right, y);
					tcr = nr + dr;
					tcg = ng + dg;
					tcb = nb + db;
					cr += dr;
					cg += dg;
					cb += db;
				}
			}
			else
			{
				int fr = ((topColor >> 16) & 0x000000FF);
				int fg = ((topColor >> 8) & 0x000000FF);
				int fb = (topColor & 0x000000FF);
				final int ef = (bottomColor >> 16) & 0x000000FF;
				final int eg = (bottomColor >> 8) & 0x000000FF;
				final int eb = (bottomColor) & 0x000000FF;
				for ( ; y < maxY; y++ )
				{
					// Linear mix: the top weight is maxY-y and the bottom weight is y minus the
					// start row, and they sum to h. Example: h=4 and red 200 down to 0 give 200,
					// 150, 100, 50, so the bottom color itself is never drawn.
					graphics2.setColor(((fr * (maxY - y)) + (ef * (h - maxY + y))) / h,
							((fg * (maxY - y)) + (eg * (h - maxY + y))) / h,
							((fb * (maxY - y)) + (eb * (h - maxY + y))) / h);
					graphics2.drawLine(x, y, right, y);
				}
			}
		}
		return false;
	}

	/**
	 * 伸縮型のクリア操作と水平グラデーション描画を行います。
	 * @param leftColor 左部の色
	 * @param rightColor 右部の色
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @param high 高品質の処理が要求されるか
	 * @return 常に false
	 */
	public static boolean fillHorizontalGradient(final Graphics2 graphics2, final int leftColor, final int rightColor, int x, final int y, final int w, final int h, final boolean high)
	{
		// Same scheme as fillVerticalGradient, turned to columns: fixed-point steps are divided by
		// w, and w of zero throws when the colors differ.
		if ( (leftColor & 0xFFFFFF) == (rightColor & 0xFFFFFF) )
		{
			graphics2.setColor(leftColor);
			graphics2.fillRect(x, y, w, h);
		}
		else
		{
			final int maxX = x + w;
			final int bottom = y + h - 1;
			if ( high )
			{
				int cr = (leftColor >> 16) & 0xFF; cr <<= 16;
				int cg = (leftColor >> 8) & 0xFF; cg <<= 16;
				int cb = (leftColor) & 0xFF; cb <<= 16;
				final int dr = ((((rightColor >> 16) & 0xFF) << 16) - cr) / w;
				final int dg = ((((rightColor >> 8) & 0xFF) << 16) - cg) / w;
				final int db = (((rightColor & 0xFF) << 16) - cb) / w;
				int tcr = cr;
				int tcg = cg;
				int tcb = cb;
				final Graphics graphics = Image.createImage(1, 1).getGraphics();
				for ( ; x < maxX; x++ )
				{
					final int imga = 0;
					final int imgr = tcr >> 16;
					final int imgg = tcg >> 16;
					final int imgb = tcb >> 16;
					final int argb = packRgb(imga, imgr, imgg, imgb);
					final int displayedV = displayColor(graphics, argb);
					final int displayedR = ((displayedV >> 16) & 0xFF) << 16;
					final int displayedG = ((displayedV >> 8) & 0xFF) << 16;
					final int displayedB = (displayedV & 0xFF) << 16;
					final int diffR = cr - displayedR;
					final int diffG = cg - displayedG;
					final int diffB = cb - displayedB;
					// Compensate for the difference between the ideal and the displayable color
					final int nr = tcr + diffR;
					final int ng = tcg + diffG;
					final int nb = tcb + diffB;

					final int targetV = packRgb(0, nr >> 16, ng >> 16, nb >> 16);
					graphics2.setColor(targetV);
					graphics2.drawLine(x, y, x, bottom);
					tcr = nr + dr;
					tcg = ng + dg;
					tcb = nb + db;
					cr += dr;
					cg += dg;
					cb += db;
				}
			}
			else
			{
				final int fr = ((leftColor >> 16) & 0x000000FF);
				final int fg = ((leftColor >> 8) & 0x000000FF);
				final int fb = (leftColor & 0x000000FF);
				final int ef = (rightColor >> 16) & 0x000000FF;
				final int eg = (rightColor >> 8) & 0x000000FF;
				final int eb = (rightColor) & 0x000000FF;
				for ( ; x < maxX; x++ )
				{
					// Example: w=4 and red 200 to 0 give columns 200, 150, 100, 50.
					graphics2.setColor(((fr * (maxX - x)) + (ef * (w - maxX + x))) / w,
							((fg * (maxX - x)) + (eg * (w - maxX + x))) / w,
							((fb * (maxX - x)) + (eb * (w - maxX + x))) / w);
					graphics2.drawLine(x, y, x, bottom);
				}
			}
		}
		return false;
	}

	/**
	 * 垂直マスキングを行います。
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	public static void drawVerticalStripes(Graphics2 graphics2, int x, final int y, final int w, final int h)
	{
		// Draws every other column in graphics2's current color, starting at x; for example w=5
		// draws columns x, x+2 and x+4.
		final int right = x + w - 1;
		final int bottom = y + h - 1;
		while ( x <= right )
		{
			graphics2.drawLine(x, y, x, bottom);
			x += 2;
		}
	}

	/**
	 * 水平マスキングを行います。
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	public static void drawHorizontalStripes(final Graphics2 graphics2, final int x, int y, final int w, final int h)
	{
		// Here y is the bottom edge and lines go upward every second row; for example y=10 and h=4
		// give top 7 and lines at 10 and 8.
		final int right = x + w - 1;
		final int top = y - h + 1;
		while ( y >= top )
		{
			graphics2.drawLine(x, y, right, y);
			y -= 2;
		}
	}

	/**
	 * Draws color bands.
	 *
	 * @param g The target.
	 * @param strength Not used.
	 * @param htiling Not used.
	 * @param width The band total width.
	 * @param height The band height.
	 */
	public static void fillColorBands(final Graphics g, final int strength, final int htiling, final int width, final int height)
	{
		final int x0 = 0;
		final int y0 = 0;
		// Band width is truncated, so leftover columns stay untouched; for example width 100 over
		// eight bands covers 96. The bands always start at the origin.
		final int dx = width / gradientColors.length;
		final int dy = height;

		for ( int i = 0; i < gradientColors.length; i++ )
		{
			g.setColor(gradientColors[i]);
			g.fillRect(x0 + (i * dx), y0, dx, dy);
		}
	}

	/** False once the host has answered that it gives no display color. */
	private static boolean hostDisplayColor = true;

	/**
	 * The color the display shows for argb; the requested one where the host gives none
	 * (MicroEmulator's image Graphics prints a trace and answers -1, so it is asked once).
	 */
	private static int displayColor(final Graphics graphics, final int argb)
	{
		// The flag is shared by both gradient methods; after one -1 answer it stays false, and
		// later calls return argb unchanged without asking the host.
		final int displayed = hostDisplayColor ? graphics.getDisplayColor(argb) : -1;
		hostDisplayColor = displayed != -1;
		return hostDisplayColor ? displayed : argb;
	}

	/** Packs the clamped color channels; the alpha value is ignored. */
	private static int packRgb(final int a, int r, int g, int b)
	{
		// Clamping is needed because the compensation in the gradients can push a channel outside
		// 0 to 255; for example 260 becomes 255.
		if ( r < 0 )
			r = 0;
		else if ( r > 255 )
			r = 255;

		if ( g < 0 )
			g = 0;
		else if ( g > 255 )
			g = 255;

		if ( b < 0 )
			b = 0;
		else if ( b > 255 )
			b = 255;

		return ((r << 16) | (g << 8) | b);
	}

	/**
	 * 二色間の中間色を返します。
	 * <p>
	 * 当クラスでは Alpha 値を考慮しません。
	 * @param the1Color 第一色
	 * @param the2Color 第二色
	 * @param strength1 未使用
	 * @param strength2 未使用
	 */
	public static int blendColors(final int the1Color, final int the2Color, final int strength1, final int strength2)
	{
		final int r1 = the1Color & 0x00FF0000;
		final int g1 = the1Color & 0x0000FF00;
		final int b1 = the1Color & 0x000000FF;

		final int r2 = the2Color & 0x00FF0000;
		final int g2 = the2Color & 0x0000FF00;
		final int b2 = the2Color & 0x000000FF;

		// Each channel moves halfway from the first color toward the second, with the mask
		// dropping bits that would spill into the next channel. Example: 0x000000 and 0xFF0000
		// give red (0xFF0000/2 & 0xFF0000)=0x7F0000. Blue is plain integer halving, so 0x10 and
		// 0x30 give 0x20. The result has no alpha byte.
		final int r = ((r2 - r1) / 2 & 0x00FF0000) + r1;
		final int g = ((g2 - g1) / 2 & 0x0000FF00) + g1;
		final int b = (b2 - b1) / 2 + b1;
		return r | g | b;
	}

	/*============================================================
		MISCELLANEOUS
	============================================================*/

	/**
	 * チェックボードイメージを作成します。
	 * @return イメージ
	 */
	public static Image createCheckerImage(final int the2Color, final int width, final int height)
	{
		final Image image = Image.createImage(width, height);
		final Graphics graphics = image.getGraphics();
		try
		{
			// The buffer is filled with the2Color so that drawRGB can lay it over the checker with
			// alpha applied; a translucent color then tints the black and white squares.
			final int rgbBuffer[] = new int[width * height];
			for ( int i = 0; i < rgbBuffer.length; i++ )
				rgbBuffer[i] = the2Color;

			graphics.setColor(0xFF000000);
			graphics.fillRect(0, 0, width, height);
			graphics.setColor(0xFFFFFFFF);
			// White fills the top-right and bottom-left quarters. With odd sizes the right quarter
			// starts past the middle; for example width 5 gives x=3 and width 2.
			graphics.fillRect((width+1) >> 1, 0, width >> 1, height >> 1);
			graphics.fillRect(0, (height+1) >> 1, width >> 1, height >> 1);
			final int offset = 0;
			final int scanlength = width;
			final int x = 0;
			final int y = 0;
			final int w = width;
			final int h = height;
			final boolean processAlpha = true;
			graphics.drawRGB(rgbBuffer, offset, scanlength, x, y, w, h, processAlpha);
		}
		catch ( final OutOfMemoryError error )
		{
			// If the pixel buffer cannot be allocated, the image is simply filled with the2Color.
			graphics.setColor(the2Color);
			graphics.fillRect(0, 0, width, height);
		}
		return image;
	}

	/**
	 * Returns an alert icon for the specified type.
	 *
	 * @param type The type, pass in {@code null} for a pretty certain null result.
	 * @return The icon, could be {@code null}.
	 */
	public static Image getAlertIcon(final AlertType type)
	{
		// ALARM and WARNING share the exclamation icon. Any other type, or an icon never loaded,
		// yields null.
		if      ( type == AlertType.INFO )
			return infoIcon;
		else if ( type == AlertType.CONFIRMATION )
			return questionIcon;
		else if ( (type == AlertType.ALARM) || (type == AlertType.WARNING) )
			return exclamationIcon;
		else if ( type == AlertType.ERROR )
			return criticalIcon;
		return null;
	}
 
	/**
	 * Draws label centred in white on black at the size of icon 0, turns that into a mask, and
	 * composites the mask in the colour argb over icon 0's pixels.
	 */
	public static Image renderLabelIcon(final int index, final String label, final TextFont font, final int argb)
	{
		if ( 0 >= icons.length )
			return null;

		final int picid = 0;
		final int w = icons[picid].getWidth();
		final int h = icons[picid].getHeight();

		final Image image = Image.createImage(w, h);
		final Graphics2 graphics2 = new Graphics2(image.getGraphics());
		graphics2.setColor(0xFF000000);
		graphics2.fillRect(0, 0, w, h);
		graphics2.setColor(0xFFFFFFFF);
		graphics2.setFont(font);
		graphics2.drawString(label, (w - font.stringWidth(label))/2, (h - font.getHeight())/2, Graphics.LEFT|Graphics.TOP);

		final int mask[] = new int [w * h];
		image.getRGB(mask, 0, w, 0, 0, w, h);
		ImageTools.mixChannels(mask, mask);

		// When the colour's alpha is below 255, the mask alpha left by mixChannels is scaled by
		// it; for example mask 255 with ia=128 gives 128. The RGB part is then replaced by the
		// colour.
		final int ia = argb >>> 24;
		final int ic = argb & 0x00FFFFFF;
		int i = 0;
		if ( ia < 255 )
		{
			for ( ; i < mask.length; i++ )
				mask[i] = ((((mask[i]>>>24) * ia) / 255) << 24) | ic;
		}
		else
		{
			for ( ; i < mask.length; i++ )
				mask[i] = (mask[i] & 0xFF000000) | ic;
		}

		final int colors[] = new int[w * h];
		icons[picid].getRGB(colors, 0, w, 0, 0, w, h);
		ImageTools.blendOver(colors, mask);

		return Image.createRGBImage(colors, w, h, true);
	}

	/**
	 * Bounds-checked lookup; an index inside the range whose slot never loaded still returns null.
	 */
	public static Image getIcon(final int index)
	{
		if ( (index < 0) || (index >= icons.length) )
			return null;
		return icons[index];
	}

	/**
	 * Missing icons are skipped without drawing anything.
	 */
	public static void drawIcon(final Graphics2 graphics2, final int index, final int x, final int y)
	{
		final Image icon = getIcon(index);
		if ( icon != null )
			graphics2.drawImage(icon, x, y, Graphics.LEFT|Graphics.TOP);
	}

	/*============================================================
		RMS CACHE
	============================================================*/

	/**
	 * UI レイアウトのキャッシュ修復処理を行います。
	 * 利用可能であれば {@code true} を返します。
	 * @param w
	 * @param h
	 * @return 処理が完了したか
	 */
	private static boolean restoreLayout(final int w, final int h)
	{
		try
		{
			// Opening with create set to true never fails for a missing store; an empty store
			// simply means there is no cache.
			final RecordStore store = RecordStore.openRecordStore(AppUtil.getStoreName(4), true);
			if ( store.getNumRecords() == 0 )
			{
				store.closeRecordStore();
				return false;
			}

			final DataInputStream data = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			// Version, width and height are read in order and compared with short-circuiting. A
			// mismatch, such as a different screen size, deletes the whole store so that the
			// rebuild writes a fresh one.
			if ( (data.readInt() != LAYOUT_VERSION) || (data.readInt() != w) || (data.readInt() != h) )
			{
				data.close();
				store.closeRecordStore();
				RecordStore.deleteRecordStore(AppUtil.getStoreName(4));
				return false;
			}

			// Must stay in the exact order initLayout writes these ints and images.
			scaledIconWidth = data.readInt();
			fontHeight = data.readInt();
			iconWidth = data.readInt();
			iconHeight = data.readInt();
			uiTopHeight = data.readInt();
			uiBottomHeight = data.readInt();
			tileWidth = data.readInt();
			uiTopHSpace = data.readInt();
			uiTopVSpace = data.readInt();
			uiBottomHOffset = data.readInt();
			uiBottomVOffset = data.readInt();
			uiBottomVSpace = data.readInt();
			btnX = data.readInt();
			btnY = data.readInt();
			btnWidth = data.readInt();
			btnHeight = data.readInt();
			playAnimWidth = data.readInt();
			playAnimHeight = data.readInt();
			playAnimFrames = data.readInt();
			waitAnimWidth = data.readInt();
			waitAnimHeight = data.readInt();
			waitAnimFrames = data.readInt();

			screenBackground = ImageTools.readImage(data);
			bottomBackground = ImageTools.readImage(data);
			buttonImage = ImageTools.readImage(data);
			waitImage = ImageTools.readImage(data);
			splashImage = ImageTools.readImage(data);
			infoIcon = ImageTools.readImage(data);
			questionIcon = ImageTools.readImage(data);
			exclamationIcon = ImageTools.readImage(data);
			criticalIcon = ImageTools.readImage(data);

			data.close();
			store.closeRecordStore();
			return true;
		}
		catch ( final Throwable exception )
		{
			// A truncated or unreadable record is logged and treated as a miss; fields read before
			// the failure keep the cached values.
			ErrorLog.logError(106, exception);
			return false;
		}
	}

	/**
	 * カスタムアイコンキャッシュ修復処理を行います。
	 * 利用可能であれば true を返します。
	 * @return 処理が完了したか
	 */
	private static boolean restoreIcons()
	{
		try
		{
			// A separate store from the layout cache, holding one record: the font height followed
			// by 32 images.
			final RecordStore store = RecordStore.openRecordStore(AppUtil.getStoreName(8), true);
			if ( store.getNumRecords() != 0 )
			{
				final byte bytes[] = store.getRecord(1);
				// The store is closed as soon as the bytes are fetched; parsing works on the copy.
				store.closeRecordStore();

				final DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes));
				// On a different font height the record is left in place; saveIcons overwrites
				// record 1 after the reload.
				if ( data.readInt() != fontHeight )
					data.close();
				else
				{
					// Reads all 32 slots in the order saveIcons writes them; any read error is
					// swallowed and reported as a miss.
					for ( int i = 0; i < ICON_COUNT; i++ )
						icons[i] = ImageTools.readImage(data);
					data.close();
					return true;
				}
			}
			else
				store.closeRecordStore();
		}
		catch ( final Throwable exception )
		{
		}

		return false;
	}

	/**
	 * 内部アイコンデータをキャッシュに保存します。
	 */
	private static void saveIcons(final ProgressListener progress)
	{
		try
		{
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream data = new DataOutputStream(bytes);
			// The font height leads the record, so restoreIcons can reject icons scaled for
			// another font.
			data.writeInt(fontHeight);
			for ( int i = 0; i < ICON_COUNT; i++ )
			{
				// No progress listener is passed to writeImage; instead progress advances once per
				// slot, and progress may be null.
				ImageTools.writeImage(data, icons[i], 6, 0, null);
				if ( progress != null )
					progress.advance(1);
			}
			final byte buffer[] = bytes.toByteArray();
			data.close();

			final RecordStore store = RecordStore.openRecordStore(AppUtil.getStoreName(8), true);
			// As with the layout cache, a new store receives record 1, and later saves overwrite
			// it.
			if ( store.getNumRecords() == 0 )
				store.addRecord(buffer, 0, buffer.length);
			else
				store.setRecord(1, buffer, 0, buffer.length);
			store.closeRecordStore();
		}
		catch ( final Throwable exception )
		{
		}
	}
}
