package app.digest;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Sha1DigestTest {
	private static String sha1(Digest d, String text) {
		d.update(text.getBytes());
		return HexEncoder.toHex(d.digest());
	}

	@Test
	public void knownDigestsAcrossBlockBoundariesAndReuse() {
		Digest d = new Sha1Digest();
		// the default profile name is the digest of nothing
		assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", sha1(d, ""));
		// digest() starts over, so one instance serves several values (SettingsForm)
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", sha1(d, "abc"));
		// 56 bytes: the padding spills into a second block
		assertEquals("84983e441c3bd26ebaae4aa1f95129e5e54670f1",
				sha1(d, "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq"));
	}
}
