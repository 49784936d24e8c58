/*
 * Checks ID2Pic.decodeWithLic: a 1024-byte input gives 0 and a 102×126×3 image that starts with
 * the input bytes, while a 100-byte input gives -1.
 */
package com.cyrelio.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ID2PicTest {

	@Test
	public void decodesAPhoto() {
		byte[] photo = new byte[1024];
		for (int i = 0; i < photo.length; i++) {
			photo[i] = (byte) (i * 3);
		}
		ID2Pic pic = new ID2Pic();
		assertEquals(0, pic.decodeWithLic(photo));
		// 102 × 126 × 3 = 38556 bytes.
		assertEquals(102 * 126 * 3, pic.getHeadFromCard().length);
		assertArrayEquals(photo, Arrays.copyOf(pic.getHeadFromCard(), 1024));
	}

	@Test
	public void refusesAShortPhoto() {
		assertEquals(-1, new ID2Pic().decodeWithLic(new byte[100]));
	}
}
