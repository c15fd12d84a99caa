/*
 * Unpacks GZip files: the base module reads the source through wrapInput.
 */
package modules.sfc;

import lib.io.codec.compress.streams.gzip.GZipInputStream;

import java.io.InputStream;

public class GZipModule
extends SFCModule {
    public final InputStream wrapInput(InputStream input) {
        return new GZipInputStream(input);
    }
}
