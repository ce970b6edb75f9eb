package com.dorrelix.library.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RppgCoreTest {
    /** A 4x2 BGR frame: the left half's pixels (10, 20, 30), the right half's (110, 120, 130). */
    private static byte[] frame() {
        byte[] bgr = new byte[4 * 2 * 3];
        for (int i = 0; i < 8; i++) {
            int base = i % 4 < 2 ? 10 : 110;
            for (int c = 0; c < 3; c++) {
                bgr[i * 3 + c] = (byte) (base + 10 * c);
            }
        }
        return bgr;
    }

    @Test
    public void theRegionIsClippedToTheFrameAndAnEmptyOneGivesNothing() {
        RppgCore core = new RppgCore();
        core.init(30, RppgCore.CalculationMode.BGR.getMode());
        // Landmarks reaching past the right edge: only columns 1 to 3 count.
        assertArrayEquals(new double[] {230 / 3.0, 260 / 3.0, 290 / 3.0},
                core.track(4, 2, frame(), 0, new float[] {1, 0, 9, 2}), 1e-9);
        assertNull(core.track(4, 2, frame(), 0, new float[0]));
        assertNull(core.track(4, 2, frame(), 0, new float[] {5, 0, 9, 2}));
    }
}
