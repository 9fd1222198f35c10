// Part of the replacement of the app's backend server (stand-in): the PNG images drawn for the image paths.
package backend;

import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Plain PNG images for the image paths the app asks for (weather icons, Do-it icons, avatars,
 * photos), drawn from the file name: weather names get their sky, others a picture in colours
 * taken from a hash of the name.
 */
final class Images {
    private Images() {
    }

    static byte[] png(String name, int size) throws IOException {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        String n = name.toLowerCase();
        if (n.startsWith("weather/")) {
            weather(g, n, size);
        } else {
            byte[] h = Geo.digest(n);
            Color a = new Color(h[0] & 0xff, h[1] & 0xff, h[2] & 0xff);
            Color b = new Color(h[3] & 0xff, h[4] & 0xff, h[5] & 0xff);
            if (n.startsWith("doit/") || n.startsWith("avatar/")) {
                g.setColor(a);
                g.fillOval(0, 0, size, size);
                g.setColor(b.brighter());
                g.fillOval(size / 4, size / 6, size / 2, size / 2);
                g.fillOval(size / 6, size * 3 / 5, size * 2 / 3, size / 2);
            } else {
                g.setPaint(new GradientPaint(0, 0, a, 0, size, b));
                g.fillRect(0, 0, size, size);
                g.setColor(new Color(255, 255, 255, 140));
                g.fillOval(size * (h[6] & 0x7f) / 180, size * (h[7] & 0x7f) / 300, size / 4, size / 4);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void weather(Graphics2D g, String n, int s) {
        boolean night = n.contains("night");
        if (n.contains("sunny") || n.contains("clear") || n.contains("partly")) {
            g.setColor(night ? new Color(0xE8, 0xE4, 0xC9) : new Color(0xFF, 0xC1, 0x07));
            g.fillOval(s / 8, s / 8, s / 2, s / 2);
            if (night) {
                g.setComposite(java.awt.AlphaComposite.Clear);
                g.fillOval(s / 4, s / 16, s / 2, s / 2);
                g.setComposite(java.awt.AlphaComposite.SrcOver);
            }
        }
        if (n.contains("cloud") || n.contains("rain") || n.contains("snow") || n.contains("thunder")) {
            g.setColor(n.contains("rain") || n.contains("thunder") ? new Color(0x78, 0x84, 0x90) : new Color(0xB0, 0xBE, 0xC5));
            g.fillOval(s / 4, s / 3, s / 2, s / 3);
            g.fillOval(s / 8, s / 2 - s / 12, s / 3, s / 4);
            g.fillOval(s / 2, s / 2 - s / 12, s * 3 / 8, s / 4);
        }
        g.setStroke(new BasicStroke(Math.max(2, s / 32f)));
        if (n.contains("rain") || n.contains("thunder")) {
            g.setColor(new Color(0x21, 0x96, 0xF3));
            for (int i = 0; i < 3; i++) {
                int x = s / 3 + i * s / 6;
                g.drawLine(x, s * 3 / 4, x - s / 16, s * 7 / 8);
            }
        }
        if (n.contains("thunder")) {
            g.setColor(new Color(0xFF, 0xEB, 0x3B));
            g.fillPolygon(new int[] {s / 2, s * 3 / 8, s / 2, s * 7 / 16}, new int[] {s * 5 / 8, s * 13 / 16, s * 13 / 16, s * 15 / 16}, 4);
        }
        if (n.contains("snow")) {
            g.setColor(Color.WHITE);
            for (int i = 0; i < 3; i++) {
                g.fillOval(s / 3 + i * s / 6 - s / 24, s * 3 / 4, s / 12, s / 12);
            }
        }
        if (n.contains("fog")) {
            g.setColor(new Color(0x9E, 0x9E, 0x9E));
            for (int i = 0; i < 4; i++) {
                g.drawLine(s / 8, s / 3 + i * s / 8, s * 7 / 8, s / 3 + i * s / 8);
            }
        }
    }
}
