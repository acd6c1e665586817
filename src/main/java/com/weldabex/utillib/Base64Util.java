/*
 * Wraps the platform Base64 decoder so that malformed input surfaces as the checked UtilException,
 * carrying the decoder's message, instead of IllegalArgumentException.
 */
package com.weldabex.utillib;

import android.util.Base64;

public class Base64Util {
    /**
     * Decodes standard base64; bad input throws UtilException.
     */
    public static byte[] decode(String s) throws UtilException {
        try {
            return Base64.decode(s, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new UtilException("Bad base64 input: " + e.getMessage());
        }
    }
}
