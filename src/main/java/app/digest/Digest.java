package app.digest;

/**
 * Message digest: bytes go in through update, digest() returns the hash and starts over.
 */
public interface Digest {

    /**
     * The bytes of one message may come through any mix of the update methods.
     */
    void update(byte b);

    void update(byte[] bytes);

    void update(byte[] bytes, int offset, int length);

    /** Finishes the hash, returns it and resets the digest for the next message. */
    byte[] digest();
}
