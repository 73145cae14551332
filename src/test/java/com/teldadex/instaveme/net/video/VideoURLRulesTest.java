/*
 * Checks each site's getVideoCode against one matching address and near misses, where null means
 * no match.
 */
package com.teldadex.instaveme.net.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.teldadex.instaveme.net.video.instagram.InstagramUtils;
import com.teldadex.instaveme.net.video.vine.VineUtils;
import com.teldadex.instaveme.net.video.worldstar.WorldStarUtils;
import com.teldadex.instaveme.net.video.youtube.YouTubeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Which site a string matches: each site's code after its own address, of the site's length.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoURLRulesTest {

	@Test
	public void eachSiteMatchesItsOwnAddressAndCodeLength() {
		// Matching ignores case in the scheme and host, allows text before the address and a
		// trailing slash, and wants exactly 10 characters for Instagram. Nine characters, or
		// another site's address, give null.
		assertEquals("ABCDEFGHIJ", InstagramUtils.getVideoCode("see HTTP://Instagram.com/p/ABCDEFGHIJ/"));
		assertNull(InstagramUtils.getVideoCode("http://instagram.com/p/ABCDEFGHI"));
		assertNull(InstagramUtils.getVideoCode("http://vine.co/v/ABCDEFGHIJK"));

		// Vine codes are 11 characters, so 10 fail.
		assertEquals("ABCDEFGHIJK", VineUtils.getVideoCode("https://vine.co/v/ABCDEFGHIJK"));
		assertNull(VineUtils.getVideoCode("https://vine.co/v/ABCDEFGHIJ"));

		// WorldStar codes are 20 characters, taken from the v parameter.
		assertEquals("ABCDEFGHIJKLMNOPQRST", WorldStarUtils.getVideoCode(
				"http://www.worldstarhiphop.com/videos/video.php?v=ABCDEFGHIJKLMNOPQRST"));
		assertNull(WorldStarUtils.getVideoCode("http://www.worldstarhiphop.com/videos/video.php?v=ABCDEFGHIJ"));

		// The short youtu.be form is accepted with an 11-character code.
		assertEquals("ABCDEFGHIJK", YouTubeUtils.getVideoCode("http://youtu.be/ABCDEFGHIJK"));
		assertNull(YouTubeUtils.getVideoCode("http://youtu.be/ABCDEFGHIJ"));
	}
}
