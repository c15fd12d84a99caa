/*
 * Computes SHA-1 as a stream: update collects bytes into a 64-byte block and compresses each full
 * block into the five-word state h. digest pads the message, appends its bit length, writes h out
 * big-endian and resets, so one instance can hash one message after another.
 */
package app.digest;

/**
 * SHA-1 (FIPS 180-1), since CLDC has no MessageDigest. The digest is 20 bytes.
 */
public final class Sha1Digest implements Digest {

    private final int[] h = new int[5];
    private final int[] w = new int[80];
    private final byte[] block = new byte[64];
    private int blockLength;
    /**
     * Counts the padding bytes too, so digest reads it before it starts padding.
     */
    private long byteCount;

    public Sha1Digest() {
        reset();
    }

    private void reset() {
        h[0] = 0x67452301;
        h[1] = 0xEFCDAB89;
        h[2] = 0x98BADCFE;
        h[3] = 0x10325476;
        h[4] = 0xC3D2E1F0;
        blockLength = 0;
        byteCount = 0;
    }

    public void update(byte b) {
        block[blockLength++] = b;
        byteCount++;
        // A full block is compressed at once, so blockLength stays within 0..63 between calls.
        if (blockLength == 64) {
            processBlock();
            blockLength = 0;
        }
    }

    public void update(byte[] bytes) {
        update(bytes, 0, bytes.length);
    }

    public void update(byte[] bytes, int offset, int length) {
        for (int i = 0; i < length; i++) {
            update(bytes[offset + i]);
        }
    }

    public byte[] digest() {
        long bits = byteCount << 3;
        // padding: a 1 bit, zeros up to 56 bytes in the block, then the length in bits
        update((byte) 0x80);
        // A 60-byte message puts 0x80 at offset 60, then 3 zeros fill that block and 56 more start
        // the next block.
        while (blockLength != 56) {
            update((byte) 0);
        }
        // The last 8 bytes bring blockLength to 64, which compresses the final block.
        for (int i = 7; i >= 0; i--) {
            update((byte) (bits >>> (i << 3)));
        }
        byte[] out = new byte[20];
        for (int i = 0; i < 5; i++) {
            out[i << 2] = (byte) (h[i] >>> 24);
            out[(i << 2) + 1] = (byte) (h[i] >>> 16);
            out[(i << 2) + 2] = (byte) (h[i] >>> 8);
            out[(i << 2) + 3] = (byte) h[i];
        }
        reset();
        return out;
    }

    private void processBlock() {
        for (int i = 0; i < 16; i++) {
            w[i] = (block[i << 2] & 0xFF) << 24 | (block[(i << 2) + 1] & 0xFF) << 16
                    | (block[(i << 2) + 2] & 0xFF) << 8 | (block[(i << 2) + 3] & 0xFF);
        }
        for (int i = 16; i < 80; i++) {
            int x = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            // Rotates left by one bit.
            w[i] = x << 1 | x >>> 31;
        }
        int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
        for (int i = 0; i < 80; i++) {
            int f, k;
            if (i < 20) {
                f = (b & c) | (~b & d);
                k = 0x5A827999;
            } else if (i < 40) {
                f = b ^ c ^ d;
                k = 0x6ED9EBA1;
            } else if (i < 60) {
                f = (b & c) | (b & d) | (c & d);
                k = 0x8F1BBCDC;
            } else {
                f = b ^ c ^ d;
                k = 0xCA62C1D6;
            }
            int t = (a << 5 | a >>> 27) + f + e + k + w[i];
            e = d;
            d = c;
            // Rotates b left by 30 bits.
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }
        // These sums wrap modulo 2^32 through int overflow.
        h[0] += a;
        h[1] += b;
        h[2] += c;
        h[3] += d;
        h[4] += e;
    }
}
