package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's full-screen canvas, which is a device API that no package here
 * serves. On MIDP 2.0 a full-screen canvas is a Canvas in full-screen mode.
 */
public abstract class FullCanvas extends Canvas
{
    /**
     * Unlike Nokia's FullCanvas, addCommand here does not throw.
     */
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
