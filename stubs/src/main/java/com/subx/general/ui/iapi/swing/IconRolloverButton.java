// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.swing;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * A button for an action with an icon. It shows only the icon, and a light rounded background
 * while the mouse is over it (when rollover is enabled) or while it is pressed. The action's
 * name, if any, is not shown.
 */
public class IconRolloverButton extends JButton {

    public IconRolloverButton(Action action) {
        super(action);
        setHideActionText(true);
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setOpaque(false);
    }

    @Override
    protected void paintComponent(Graphics g) {
        boolean rollover = isRolloverEnabled() && getModel().isRollover();
        if (isEnabled() && (rollover || getModel().isPressed())) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(getModel().isPressed() ? new Color(0, 0, 0, 60) : new Color(0, 0, 0, 25));
            g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 6, 6);
            g2.dispose();
        }
        super.paintComponent(g);
    }
}
