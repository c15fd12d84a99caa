package modules.convert;

import app.core.ColorQuantizer;
import app.core.ImageTools;
import app.core.ProgressHost;

import app.compat.ProgressListener;

/**
 * Builds a preview from the form's current values without touching PNGOptions.
 */
final class PNGPreviewTask implements Runnable
{
	// Both parent and the callback.
	private final PNGConverter converter;
	private final ProgressListener progress;

	// Creates a new worker.
	PNGPreviewTask(final PNGConverter converter, final ProgressListener progress)
	{
		this.converter = converter;
		this.progress = progress;
	}

	// Begins work.
	public final void run()
	{
		// Quantize the colours of the image and show the result.
		final ColorQuantizer q = new ColorQuantizer(converter.image, converter.scaleGauge.getValue() + 1, 711512, true, true, progress);
		// The result goes only to imageItem, so converter.image stays unchanged for the next
		// preview.
		converter.imageItem.setImage(ImageTools.applyPalette(converter.image, q, converter.flagGroup.isSelected(1), progress));

		// Done with the progress screen.
		ProgressHost.popDisplayable();
	}
}
