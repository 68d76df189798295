/*
 * Turns decoded barcode bytes into text as UTF-8, with malformed sequences replaced rather than
 * thrown.
 */
package com.brivavio.utils;

import java.nio.charset.StandardCharsets;

public class StringUtils
{
    /**
     * The decoded barcode bytes as text.
     */
    public static String getBarcodeString(byte[] data)
    {
        return new String(data, StandardCharsets.UTF_8);
    }
}
