/*
 * Writes the document as SVG through exportSvg to an already opened print stream, reporting to the
 * progress alert. It then closes the stream before its file handle and asks the main screen to
 * redraw.
 */
package modules.viart;

import app.core.provider.FileHandle;
import app.svg.MviDocument;
import app.ui.ProgressAlert;

import java.io.IOException;
import java.io.PrintStream;

/**
 * The document is exported to the given stream,
 * then the stream and the file are closed.
 */
final class ControllerExportTask implements Runnable {
	
	private final MviDocument controller;
	private final PrintStream output;
	private final String path;
	private final ProgressAlert progress;
	private final FileHandle connection;
	
	
	/**
     * Construct the task.
     */
	ControllerExportTask(MviDocument controller, PrintStream output, String path,
			ProgressAlert progress, FileHandle connection) {
		this.controller = controller;
		this.output = output;
		this.path = path;
		this.progress = progress;
		this.connection = connection;
	}
	
	
	public final void run() {
        try {
	        // path is passed through to exportSvg with the stream. An IOException here skips both
	        // closes, but refreshDrawing still runs.
	        controller.exportSvg(output, path, progress);
	        output.close();
	        connection.close();
        } catch (IOException excn) {
        	excn.printStackTrace();
        }
        ViartMain.refreshDrawing();
	}
	
}
