/*
 * Stand-in for com.sun.awt.AWTUtilities, a class internal to old JDKs that JDK 11 and later no
 * longer have and that no registry serves. It holds the one member the program calls, and does
 * that work through the public Window.setOpacity.
 */
package com.sun.awt;

import java.awt.Window;

public class AWTUtilities {

	public static void setWindowOpacity(Window window, float opacity) {
		window.setOpacity(opacity);
	}
}
