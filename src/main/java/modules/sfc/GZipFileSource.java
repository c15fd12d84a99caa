/*
 * Packs files as GZip: the export step writes through the stream returned by wrapOutput.
 */
package modules.sfc;

import lib.io.codec.compress.streams.gzip.GZipOutputStream;

import java.io.IOException;
import java.io.OutputStream;

public class GZipFileSource extends SFCFileSource {
    /**
     * Each call wraps the given stream in a new GZip compressor.
     */
    public final OutputStream wrapOutput(OutputStream output) throws IOException {
        return new GZipOutputStream(output);
    }
}
