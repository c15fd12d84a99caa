/*
 * Encodes a single raster image as PNG onto an already opened data stream, reporting to the
 * progress alert. It then closes the stream and its file handle and asks for a redraw, with the
 * same encoder arguments as the per-frame PNG export.
 */
package modules.viart;

import app.core.PngEncoder;
import app.core.provider.FileHandle;
import app.ui.ProgressAlert;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A raster image is saved into a PNG image file.
 */
final class ImageExportTask implements Runnable {
	
	private final Image image;
	private final DataOutputStream output;
	private final ProgressAlert progress;
	private final FileHandle connection;
	
	
	/**
     * Construct the task.
     */
	ImageExportTask(Image image, DataOutputStream output,
			ProgressAlert progress, FileHandle connection) {
		this.image = image;
		this.output = output;
		this.progress = progress;
		this.connection = connection;
	}
	
	
	public final void run() {
        try {
        	// An IOException from encoding or closing is only printed, and refreshDrawing runs
        	// regardless.
        	PngEncoder.encode(image, output,
        			2, -1, progress);
	        output.close();
	        connection.close();
        } catch (IOException excn) {
        	excn.printStackTrace();
        }
        ViartMain.refreshDrawing();
	}
	
}
