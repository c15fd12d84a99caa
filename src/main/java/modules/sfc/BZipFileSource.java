/*
 * Packs files as BZip: the export step writes through the stream returned by wrapOutput.
 */
package modules.sfc;

import lib.io.codec.compress.streams.bzip.BZipOutputStream;

import java.io.IOException;
import java.io.OutputStream;

public class BZipFileSource extends SFCFileSource {
    /**
     * Each call wraps the given stream in a new BZip compressor.
     */
    public final OutputStream wrapOutput(OutputStream output) throws IOException {
        return new BZipOutputStream(output);
    }
}
