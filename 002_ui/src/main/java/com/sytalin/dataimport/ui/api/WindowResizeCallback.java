package com.sytalin.dataimport.ui.api;

import com.subx.general.ui.api.swing.ShowHidePanel;

import java.awt.Dimension;
import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Resizes the window around a show/hide panel when its contents are shown or hidden, so the window
 * grows to fit them and shrinks back afterwards. The window never becomes narrower than it was.
 */
public class WindowResizeCallback implements ShowHidePanel.Callback {

	@Override
	public void shownChanged(ShowHidePanel panel, boolean shown) {
		Window window = SwingUtilities.getWindowAncestor(panel);
		if (window == null) {
			return;
		}
		int width = window.getWidth();
		window.pack();
		Dimension size = window.getSize();
		window.setSize(Math.max(width, size.width), size.height);
	}
}
