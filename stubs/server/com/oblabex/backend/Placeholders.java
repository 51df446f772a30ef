/*
 * Stand-in for: the image and media files the app's backend and image hosts serve
 * (thumbnails, book covers, slide images, the test mp3 and mp4 files). Nothing is fetched:
 * images are drawn on request with the JDK (javax.imageio), their colours and size taken
 * from the requested path; an .mp3 is a valid MPEG-1 Layer III stream of silent frames
 * made here; any file placed in the media/ folder beside the data file is served as is
 * (that is where the placeholder .mp4 lives).
 */
package com.oblabex.backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

final class Placeholders {

    private Placeholders() {
    }

    private static final Pattern WIDTH_SEGMENT = Pattern.compile("/(\\d{2,4})x(\\d{2,4})?/");

    /** The content type for a file name's extension, or null when it is not an image. */
    static String imageType(String path) {
        String ext = extension(path);
        if (ext.equals("png")) {
            return "image/png";
        }
        if (ext.equals("jpg") || ext.equals("jpeg")) {
            return "image/jpeg";
        }
        if (ext.equals("gif")) {
            return "image/gif";
        }
        if (ext.equals("bmp")) {
            return "image/bmp";
        }
        return null;
    }

    static String extension(String path) {
        int slash = path.lastIndexOf('/');
        String name = path.substring(slash + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Draws an image for the path: its colours come from a checksum of the path, so each
     * named image looks different and the same path always gives the same picture. A
     * "/736x/" style segment in the path sets the width (capped at 800).
     */
    static byte[] image(String path) throws IOException {
        int width = 320;
        int height = 240;
        Matcher m = WIDTH_SEGMENT.matcher(path);
        if (m.find()) {
            width = Math.max(16, Math.min(800, Integer.parseInt(m.group(1))));
            height = m.group(2) != null
                    ? Math.max(16, Math.min(800, Integer.parseInt(m.group(2))))
                    : width * 3 / 4;
        }
        CRC32 crc = new CRC32();
        crc.update(path.getBytes("UTF-8"));
        long h = crc.getValue();
        Color base = Color.getHSBColor((h % 360) / 360f, 0.45f, 0.85f);
        Color accent = Color.getHSBColor(((h >> 9) % 360) / 360f, 0.6f, 0.55f);

        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(base);
        g.fillRect(0, 0, width, height);
        g.setColor(accent);
        int band = Math.max(4, height / 6);
        g.fillRect(0, height - band, width, band);
        int d = Math.min(width, height) / 3;
        g.fillOval((int) ((h >> 3) % Math.max(1, width - d)), (height - band - d) / 2, d, d);
        g.dispose();

        String format = extension(path);
        if (format.equals("jpg")) {
            format = "jpeg";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(img, format, out)) {
            throw new IOException("No image writer for " + format);
        }
        return out.toByteArray();
    }

    /**
     * A valid MPEG-1 Layer III stream of silence: 128 kbit/s, 44.1 kHz, joint stereo, each
     * frame the header FF FB 90 64 followed by zeroed side information and main data (a
     * zero part2_3_length decodes as silence). One frame is 417 bytes and 1152 samples
     * (about 26.1 ms), so the frame count follows from the seconds asked for.
     */
    static byte[] silentMp3(double seconds) {
        final int frameLength = 144 * 128000 / 44100; // 417, no padding bit set
        int frames = (int) Math.ceil(seconds * 44100.0 / 1152.0);
        byte[] out = new byte[frames * frameLength];
        for (int f = 0; f < frames; f++) {
            int o = f * frameLength;
            out[o] = (byte) 0xFF;
            out[o + 1] = (byte) 0xFB;
            out[o + 2] = (byte) 0x90;
            out[o + 3] = (byte) 0x64;
        }
        return out;
    }
}
