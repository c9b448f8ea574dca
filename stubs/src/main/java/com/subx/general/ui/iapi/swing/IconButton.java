// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.swing;

import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * A button that shows only its icon: no border, no filled background and no focus ring.
 */
public class IconButton extends JButton {

    public IconButton() {
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setOpaque(false);
    }
}
