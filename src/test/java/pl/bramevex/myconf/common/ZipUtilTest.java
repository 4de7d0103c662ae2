/*
 * Checks that ZipUtil compression round-trips a UTF-8 string unchanged, through both the
 * byte-array unzip and the variant whose result is decoded with toString.
 */
package pl.bramevex.myconf.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ZipUtilTest {

	@Test
	public void zippedBytesUnzipToTheSameBytes() throws Exception {
		byte[] text = "Sociolinguistics Symposium 21, Sociolinguistics Symposium 21".getBytes("UTF-8");
		assertEquals(new String(text, "UTF-8"), new String(ZipUtil.unzipByteArray(ZipUtil.zipByteArray(text)), "UTF-8"));
		assertEquals(new String(text, "UTF-8"), ZipUtil.unzipByteArrayToBAOS(ZipUtil.zipByteArray(text)).toString("UTF-8"));
	}
}
