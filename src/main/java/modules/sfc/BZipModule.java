/*
 * Unpacks BZip files: the base module reads the source through wrapInput.
 */
package modules.sfc;

import lib.io.codec.compress.streams.bzip.BZipInputStream;

import java.io.InputStream;

public class BZipModule
extends SFCModule {
    public final InputStream wrapInput(InputStream input) {
        return new BZipInputStream(input);
    }
}
