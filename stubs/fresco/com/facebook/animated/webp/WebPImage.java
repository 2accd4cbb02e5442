/*
 * Stand-in for com.facebook.animated.webp.WebPImage (com.facebook.fresco:animated-webp), whose
 * decoder is native code that doesn't load on a desktop JVM. It reads only the WebP container
 * (RIFF "WEBP" chunks) to count the frames: a file with VP8 or VP8L image data and no ANMF chunk
 * has one frame; an animated (VP8X) file has one frame per ANMF chunk.
 */
package com.facebook.animated.webp;

public class WebPImage {

    private final int frameCount;

    private WebPImage(int frameCount) {
        this.frameCount = frameCount;
    }

    public static WebPImage createFromByteArray(byte[] bytes) {
        if (bytes == null || bytes.length < 12 || !fourCc(bytes, 0).equals("RIFF") || !fourCc(bytes, 8).equals("WEBP")) {
            throw new IllegalArgumentException("Not a WebP file");
        }
        long end = Math.min(bytes.length, 8 + readSize(bytes, 4));
        int frames = 0;
        boolean image = false;
        int offset = 12;
        while (offset + 8 <= end) {
            String chunk = fourCc(bytes, offset);
            long size = readSize(bytes, offset + 4);
            if (offset + 8 + size > end) {
                throw new IllegalArgumentException("Truncated WebP chunk " + chunk);
            }
            if (chunk.equals("ANMF")) {
                frames++;
            } else if (chunk.equals("VP8 ") || chunk.equals("VP8L")) {
                image = true;
            }
            offset += 8 + (int) size + (int) (size & 1);
        }
        if (frames == 0 && !image) {
            throw new IllegalArgumentException("WebP file without image data");
        }
        return new WebPImage(frames > 0 ? frames : 1);
    }

    public int getFrameCount() {
        return frameCount;
    }

    private static String fourCc(byte[] bytes, int offset) {
        return new String(bytes, offset, 4, java.nio.charset.StandardCharsets.US_ASCII);
    }

    /** A little-endian unsigned 32-bit size. */
    private static long readSize(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFFL) | (bytes[offset + 1] & 0xFFL) << 8
                | (bytes[offset + 2] & 0xFFL) << 16 | (bytes[offset + 3] & 0xFFL) << 24;
    }
}
