/*
 * Checks that a BinaryPatch patch starts with both lengths as four-byte big-endian ints, and that
 * applying it rebuilds the output.
 */
package com.valnovio.patch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class BinaryPatchTest {
	@Test
	void patchHoldsBothSizesAndWrappingDeltas() throws Exception {
		byte[] in = {10, (byte) 250};
		byte[] out = {12, 4, 9};
		byte[] patch = BinaryPatch.createPatch(in, out);
		// 12-10 gives 2, and 4-250 wraps to 10.
		assertArrayEquals(new byte[]{0, 0, 0, 2, 0, 0, 0, 3, 2, 10, -1}, patch);
		assertArrayEquals(out, BinaryPatch.applyPatch(in, patch));
	}
}
