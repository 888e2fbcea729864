/*
 * Checks how VideoServerUrl builds video URLs: an MD5 key built from the id follows the vCode
 * parameter, complete-download URLs add isEncrypt=1, and every URL ends with the version,
 * URL-encoded device model and package suffix. It also checks that an empty or null id, or an
 * example index of 3 or -1, gives null.
 */
package com.dralatro.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Build;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoServerUrlTest {

	private static final String SERVER = "http://wkt.video-server.example/MacAPI/vikotom.php?vCode=";

	private static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		// The signum 1 reads the digest as unsigned, and %032x keeps leading zeros, so the key is
		// always 32 hex digits.
		return String.format("%032x", new BigInteger(1, d));
	}

	@Test
	public void knowledgePointAndExampleUrlsCarryHashAndSuffix() throws Exception {
		// Build.MODEL comes from Robolectric here, so the expected suffix is built from it rather
		// than written out.
		String suffix = "&version=1&device=" + URLEncoder.encode(Build.MODEL, "UTF-8")
				+ "&pkg=com.dralatro.tutor.phone";
		String kp = md5("abc_typeindex_1_vendor");
		assertEquals(SERVER + kp + suffix, VideoServerUrl.getMicroVideoUrlForRequest("abc"));
		assertEquals(SERVER + kp + "&isEncrypt=1" + suffix,
				VideoServerUrl.getMcVideoCompleteDownloadUrl("abc"));

		// Example index 0 shows up as "2_1" in the hashed key, so the example number is one-based
		// in the key.
		String ex = md5("abc_typeindex_2_1_vendor");
		assertEquals(SERVER + ex + suffix, VideoServerUrl.getMicroExeVideoUrlForRequest("abc", 0));
		assertEquals(SERVER + ex + "&isEncrypt=1" + suffix,
				VideoServerUrl.getMcExerciseCompleteDownloadUrl("abc", 0));
	}

	@Test
	public void emptyIdOrExampleOutOfRangeGivesNull() {
		assertNull(VideoServerUrl.getMicroVideoUrlForRequest(""));
		assertNull(VideoServerUrl.getMcVideoCompleteDownloadUrl(null));
		assertNull(VideoServerUrl.getMicroExeVideoUrlForRequest("abc", 3));
		assertNull(VideoServerUrl.getMcExerciseCompleteDownloadUrl("abc", -1));
	}
}
