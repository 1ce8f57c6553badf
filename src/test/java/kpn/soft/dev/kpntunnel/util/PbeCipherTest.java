/*
 * Checks that PbeCipher turns text into different ciphertext and back again with the same
 * passphrase, and that another passphrase cannot recover it.
 */
package kpn.soft.dev.kpntunnel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PbeCipherTest {
	@Test
	public void decryptsWhatItEncryptsOnlyWithTheSamePassphrase() throws Exception {
		String sealed = new PbeCipher("secret").encrypt("ssh_host=example.org");
		assertNotEquals("ssh_host=example.org", sealed);
		assertEquals("ssh_host=example.org", new PbeCipher("secret").decrypt(sealed));
		String other;
		// A wrong key may fail the padding check and throw, or it may decrypt to garbage; in
		// either case the original text must not come back.
		try {
			other = new PbeCipher("wrong").decrypt(sealed);
		} catch (javax.crypto.BadPaddingException e) {
			other = null;
		}
		assertNotEquals("ssh_host=example.org", other);
	}
}
