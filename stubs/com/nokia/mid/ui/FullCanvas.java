/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no package registry
 * serves. On a Nokia phone the firmware provides it; here it is only the MIDP 2.0 Canvas that
 * KeyInput extends, and the game itself switches the canvas to full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Lacks Nokia's KEY_SOFTKEY constants.
 */
public abstract class FullCanvas extends Canvas
{
}
