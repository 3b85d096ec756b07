// Stand-in for the Nokia UI API's FullCanvas, which Maven Central does not serve and MicroEmulator
// lacks: a Canvas that takes the whole screen. It is compiled into the MIDlet jar.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
