// Stand-in for the Nokia UI API's DirectGraphics, on MIDP 2.0: pixel and
// polygon calls done with RGB images and getRGB on a plain lcdui Graphics.
// MicroEmulator 2.0.4's drawRGB neither blends alpha nor honours translate(),
// so ARGB buffers are drawn as images made by Image.createRGBImage instead.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.device.DisplayGraphics;

public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    // Pixels are 4444 ARGB shorts; manipulation is flip flags OR'ed with a
    // counter-clockwise rotation of 0, 90, 180 or 270.
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        boolean flipH = (manipulation & 0x2000) != 0;
        boolean flipV = (manipulation & 0x4000) != 0;
        int rot = manipulation & 0x1FF;
        // A quarter turn swaps the drawn width and height.
        boolean quarter = rot == 90 || rot == 270;
        int w2 = quarter ? height : width;
        int h2 = quarter ? width : height;
        int[] buf = new int[w2 * h2];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                // Spread the nibbles one per byte, then copy each up: n * 17.
                int argb = (p & 0xF000) << 12 | (p & 0x0F00) << 8 | (p & 0x00F0) << 4 | (p & 0x000F);
                argb |= argb << 4;
                if (!transparency) {
                    argb |= 0xFF000000;
                }
                // Flips first, then the rotation.
                int c = flipH ? width - 1 - col : col;
                int r = flipV ? height - 1 - row : row;
                int dx;
                int dy;
                switch (rot) {
                    case 90:
                        dx = r;
                        dy = width - 1 - c;
                        break;
                    case 180:
                        dx = width - 1 - c;
                        dy = height - 1 - r;
                        break;
                    case 270:
                        dx = height - 1 - r;
                        dy = c;
                        break;
                    default:
                        dx = c;
                        dy = r;
                }
                buf[dy * w2 + dx] = argb;
            }
        }
        g.drawImage(Image.createRGBImage(buf, w2, h2, transparency), x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Reads back 4444 ARGB from the image behind the Graphics.
    public void getPixels(short[] pixels, int offset, int scanlength,
            int x, int y, int width, int height, int format) {
        // MicroEmulator's Graphics, screen or image, all expose their image.
        Image img = ((DisplayGraphics) g).getImage();
        int[] buf = new int[width * height];
        img.getRGB(buf, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = buf[row * width + col];
                // Keep the high nibble of each channel.
                pixels[offset + row * scanlength + col] = (short) (c >>> 16 & 0xF000
                        | c >> 12 & 0x0F00 | c >> 8 & 0x00F0 | c >> 4 & 0x000F);
            }
        }
    }

    // Fills with an ARGB colour whose alpha blends over what is there.
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset,
            int nPoints, int argbColor) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            minX = Math.min(minX, xPoints[xOffset + i]);
            maxX = Math.max(maxX, xPoints[xOffset + i]);
            minY = Math.min(minY, yPoints[yOffset + i]);
            maxY = Math.max(maxY, yPoints[yOffset + i]);
        }
        int w = maxX - minX;
        int h = maxY - minY;
        if (w <= 0 || h <= 0) {
            // Flat polygon: nothing to fill, and createRGBImage rejects it.
            return;
        }
        int[] buf = new int[w * h];
        for (int py = 0; py < h; py++) {
            double cy = minY + py + 0.5;
            for (int px = 0; px < w; px++) {
                double cx = minX + px + 0.5;
                // Even-odd test: count edges crossed by a ray to the right of the pixel centre.
                boolean inside = false;
                for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                    double xi = xPoints[xOffset + i];
                    double yi = yPoints[yOffset + i];
                    double xj = xPoints[xOffset + j];
                    double yj = yPoints[yOffset + j];
                    if ((yi > cy) != (yj > cy) && cx < xi + (xj - xi) * (cy - yi) / (yj - yi)) {
                        inside = !inside;
                    }
                }
                if (inside) {
                    buf[py * w + px] = argbColor;
                }
            }
        }
        g.drawImage(Image.createRGBImage(buf, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
    }
}
