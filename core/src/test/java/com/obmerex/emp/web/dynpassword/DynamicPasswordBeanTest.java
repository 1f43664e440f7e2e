package com.obmerex.emp.web.dynpassword;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Key orders of the soft keyboards and the decoding of what the client posts: key p of the image
 * shows layout[order[p]], the client sends the unshuffled layout[p].
 */
public class DynamicPasswordBeanTest {

	@Test
	public void keyOrderIsAPermutation() {
		int[] order = new DynamicPasswordBean().generateRadomSerial(47);
		int[] sorted = order.clone();
		Arrays.sort(sorted);
		int[] all = new int[47];
		for (int i = 0; i < 47; i++)
			all[i] = i;
		assertArrayEquals(all, sorted);
		assertTrue(new DynamicPasswordBean().generateCertifyPin(6, "AB").matches("[AB]{6}"));
	}

	@Test
	public void inputIsDecodedThroughTheKeyOrder() {
		int[] reversed = { 9, 8, 7, 6, 5, 4, 3, 2, 1, 0 };
		assertEquals("0987", DynamicPasswordBean.getPassword(reversed, "1234"));

		int[] full = new int[47];
		for (int i = 0; i < 47; i++)
			full[i] = (i + 1) % 47; // key p shows the next key of the layout
		assertEquals("2w", DynamicPasswordBean.getPassword(full, "1q"));
		assertEquals("@W", DynamicPasswordBean.getPassword(full, "!Q")); // caps layout
		assertEquals("12", DynamicPasswordBean.getPassword(null, "12"));
		assertNull(DynamicPasswordBean.getPassword(reversed, null));
	}
}
