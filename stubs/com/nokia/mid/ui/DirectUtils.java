// Stand-in for the Nokia UI API's DirectUtils, on MIDP 2.0: hands out a
// DirectGraphics that draws through a plain lcdui Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
