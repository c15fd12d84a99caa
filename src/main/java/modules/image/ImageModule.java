/*
 * Entry visitor for bitmap files: hands any supplied Carousel to the shared ImageView, then has it
 * load and show the named file.
 */
package modules.image;

import app.core.Carousel;
import app.core.EntryVisitor;

/*
    Opens bitmap images in the image view
 */
public class ImageModule implements EntryVisitor {

    public final void visit(String filename, Carousel mediaFile) {
        ImageView imageView = ImageView.getInstance();
        if (mediaFile != null) { imageView.setMediaFile(mediaFile); }
        imageView.loadImage(filename);
    }

}
