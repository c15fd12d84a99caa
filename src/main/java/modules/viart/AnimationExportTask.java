/*
 * Exports the document as an animated GIF. run saves the current frame and loop count, then seeks
 * to frame 0 with the loop count cleared. For each frame it updates the progress message, paints
 * through the supplied graphics, and hands image to the encoder with the delay and the palette and
 * dithering options. It then writes the trailer, closes the stream before the file handle, and
 * always restores the saved state before a redraw.
 */
package modules.viart;

import app.core.GifEncoder;
import app.core.provider.FileHandle;
import app.svg.MviDocument;
import app.compat.Strings;
import app.ui.ProgressAlert;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The document is rendered from the first
 * to the last frame, and each frame is encoded
 * into an animated GIF file.
 */
final class AnimationExportTask implements Runnable {
	
	private final MviDocument controller;
	private final ProgressAlert progress;
	private final Graphics graphics;
	private final GifEncoder frameWriter;
	private final Image image;
	private final OutputStream output;
	private final FileHandle connection;
	
	
	/**
     * Construct the task.
     */
	AnimationExportTask(MviDocument controller, ProgressAlert progress,
			Graphics graphics, GifEncoder frameWriter, Image image,
			OutputStream output, FileHandle connection) {
		this.controller = controller;
		this.progress = progress;
		this.graphics = graphics;
		this.frameWriter = frameWriter;
		this.image = image;
		this.output = output;
		this.connection = connection;
	}
	
	
	public final void run() {
		// The frame and loop count are captured before either is changed, so the restore steps
		// after the try block can put both back.
		final int resumeFrame = controller.currentFrame;
		controller.seekFrame(0);
		final int resumeLoopCount = controller.getLoopCount();
		controller.setLoopCount(0);
		// frame duration rounded to hundredths of a second
		int delay = ((int) controller.getFrameDuration() + 5) / 10;
		String stopStr = Integer.toString(controller.getEndFrame());
        
        try {
	        do {
		        progress.setMessage(new StringBuffer().append(
		        		Strings.getString(this, 107)).append(" ").append(
		        		Integer.toString(controller.currentFrame)).append(
		        				" / ").append(stopStr).toString());
		        controller.paint(graphics, 0, 0);
		        // delay is in hundredths of a second: a frame duration of 83 gives (83 + 5) / 10 =
		        // 8, and 84 to 93 give 9.
		        frameWriter.writeFrame(image, delay,
		        		OptionsEditor.optimisedPalette,
		        		OptionsEditor.dithering, progress);
	        } while (controller.nextFrame());
	        // The trailer is written once, after every frame has been encoded, and before the
	        // stream is closed.
	        frameWriter.writeTrailer();
	        output.close();
	        connection.close();
        } catch (IOException excn) {
        	// An I/O failure is only printed, and control falls through to the restore steps, so
        	// the frame and loop count come back either way.
        	excn.printStackTrace();
        }
        
        // restore the original state
		controller.seekFrame(resumeFrame);
		controller.setLoopCount(resumeLoopCount);
        ViartMain.refreshDrawing();
	}
	
}
