/*
 * Stand-in for: the slide images the app downloads from the two image hosts (JPEG files).
 * Nothing is fetched: each image is drawn on request with the JDK (javax.imageio), its
 * colours and width taken from the requested path.
 */
package com.oblabex.backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

final class Placeholders {

    private Placeholders() {
    }

    private static final Pattern WIDTH_SEGMENT = Pattern.compile("/(\\d{2,4})x/");

    /**
     * Draws a JPEG image for the path: its colours come from a checksum of the path, so each
     * named image looks different and the same path always gives the same picture. A "/736x/"
     * style segment in the path sets the width (the height is three quarters of it).
     */
    static byte[] image(String path) throws IOException {
        int width = 320;
        Matcher m = WIDTH_SEGMENT.matcher(path);
        if (m.find()) {
            width = Integer.parseInt(m.group(1));
        }
        int height = width * 3 / 4;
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

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpeg", out);
        return out.toByteArray();
    }
}
