package app.util.zip;

import java.util.zip.CRC32;

/**
 * CRC-32 checksum (as PNG chunks use), served by java.util.zip.
 */
public final class Checksum extends CRC32 {
}
