/*
 * Encodes a Bitmap as lossless PNG bytes and returns an empty array if compression throws.
 */
package com.normetia.hc.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Provides useful methods for Bitmaps
 */
public class BitmapUtils {

    public static byte[] toPngBytes(final Context ctx, final Bitmap bitmap) {
        // Presizes the buffer for 4 bytes per pixel, so a 100x50 bitmap starts with 20000 bytes.
        // PNG output is usually smaller, and the stream grows if needed.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(bitmap.getWidth() * bitmap.getHeight() * 4);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            return baos.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
