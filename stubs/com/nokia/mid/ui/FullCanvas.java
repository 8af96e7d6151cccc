// Stand-in for the Nokia UI API's FullCanvas, on MIDP 2.0: a Canvas that
// takes the whole screen, which MIDP 2.0 offers as full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        // Nokia's FullCanvas has no title or soft-key area.
        setFullScreenMode(true);
    }
}
