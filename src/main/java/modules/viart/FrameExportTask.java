package modules.viart;

import app.core.PngEncoder;
import app.core.provider.FileHandle;
import app.core.provider.ResourceLoader;
import app.svg.MviDocument;
import app.compat.Strings;
import app.ui.ProgressAlert;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The document is rendered from the first
 * to the last frame, and each frame is saved to a 
 * sequentially numbered PNG image file within
 * the specified directory.
 */
final class FrameExportTask implements Runnable {
	
	private final MviDocument controller;
	private final ProgressAlert progress;
	private final Graphics graphics;
	private final String folderUrl;
	private final Image image;
	
	
	/**
     * Construct the task.
     */
	FrameExportTask(MviDocument controller, ProgressAlert progress,
			Graphics graphics, String folderUrl, Image image) {
		this.controller = controller;
		this.progress = progress;
		this.graphics = graphics;
		this.folderUrl = folderUrl;
		this.image = image;
	}
	
	
	public final void run() {
		// The current frame is saved so the document returns to where the user was once every
		// frame has been written.
		int resumeFrame = controller.currentFrame;
		controller.seekFrame(0);
		// As in the GIF export, the loop count is cleared so that nextFrame stops at the last
		// frame, and is restored afterwards.
		int resumeLoopCount = controller.getLoopCount();
		controller.setLoopCount(0);
		String stopStr, indexStr;
		int stopStrLen;
        
        try {
	        stopStr = Integer.toString(controller.getEndFrame());
	        stopStrLen = stopStr.length();
	        do {
	        	// consistently format the file names
				indexStr = Integer.toString(controller.currentFrame);
		        progress.setMessage(new StringBuffer().append(
		        		Strings.getString(this, 107)).append(" ").append(
		        		indexStr).append(" / ").append(stopStr).toString());
		        // Frame numbers are zero-padded to the width of the end frame so files sort in
		        // order; with end frame 120, frame 7 is saved as 007.png.
		        while (indexStr.length() < stopStrLen) indexStr = 
		        		new StringBuffer().append("0").append(indexStr).toString();
		        
		        // render the frame and save to disk
		        controller.paint(graphics, 0, 0);
				FileHandle connection = (FileHandle) ResourceLoader.openConnection(
						new StringBuffer().append("file:///").append(
								folderUrl).append(indexStr).append(".png").toString());
		        // An existing file is truncated to zero bytes so a shorter PNG leaves no trailing
		        // bytes from an earlier export.
		        if (connection.exists()) connection.truncate(0L);
				else connection.create();
		        DataOutputStream output = connection.openDataOutput();
	        	PngEncoder.encode(image, output,
	        			2, -1, progress);
		        output.close();
		        connection.close();
	        } while (controller.nextFrame());
        } catch (IOException excn) {
        	excn.printStackTrace();
        }
        
        // restore the original state
		controller.seekFrame(resumeFrame);
		controller.setLoopCount(resumeLoopCount);
        ViartMain.refreshDrawing();
	}
	
}
