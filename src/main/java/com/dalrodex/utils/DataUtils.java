/*
 * Hex decoding and the RC4 keystream generator, whose permutation and two indices live in one RC4
 * object between calls.
 */
package com.dalrodex.utils;

public class DataUtils {

    /** Bytes of a string of hex digit pairs, e.g. "0aff" gives {0x0a, 0xff}. */
    public static byte[] hexDecode(String hex) {
        // An odd-length string drops its last digit; a non-hex pair throws NumberFormatException.
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    /**
     * The RC4 stream cipher: {@link #schedule(byte[], boolean)} sets the key, then each
     * {@link #next()} gives the next keystream byte.
     */
    public static class RC4 {
        private final int[] mState = new int[256];
        private int mI;
        private int mJ;

        /**
         * Runs the key schedule; with {@code reset} the stream starts anew, otherwise the
         * positions in the stream are kept.
         */
        public void schedule(byte[] key, boolean reset) {
            for (int i = 0; i < 256; i++) {
                mState[i] = i;
            }
            int j = 0;
            for (int i = 0; i < 256; i++) {
                // Standard RC4 key mixing; the key repeats cyclically, so it must not be empty, or
                // i % key.length divides by zero.
                j = (j + mState[i] + (key[i % key.length] & 0xff)) & 0xff;
                swap(i, j);
            }
            // Without reset the table is rebuilt from the new key, but mI and mJ keep their old
            // values, so the stream continues from those positions.
            if (reset) {
                mI = 0;
                mJ = 0;
            }
        }

        public int next() {
            // Both indices wrap at 256 through & 0xff, so every returned byte is 0 to 255.
            mI = (mI + 1) & 0xff;
            mJ = (mJ + mState[mI]) & 0xff;
            swap(mI, mJ);
            return mState[(mState[mI] + mState[mJ]) & 0xff];
        }

        private void swap(int a, int b) {
            int tmp = mState[a];
            mState[a] = mState[b];
            mState[b] = tmp;
        }
    }
}
