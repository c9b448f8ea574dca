// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.swing;

import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.api.widgets.WidgetAdapter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * A small red mark that tells about an error. Its value is the error message: while there is one,
 * the mark shows and the message is its tooltip; with null it shows nothing but keeps its size.
 * The value comes from the action, usually an updater whose getValue() checks the input.
 */
public class ErrorIndicator extends JLabel implements IWidget<String> {

    private static final int SIZE = 16;

    private AbstractInspectorAction<String> action;
    private String message;

    public ErrorIndicator(AbstractInspectorAction<String> action) {
        setIcon(new MarkIcon());
        setInspectorAction(action);
    }

    @Override
    public void setInspectorAction(AbstractInspectorAction<String> newAction) {
        WidgetAdapter.willSetAction(this, newAction);
        this.action = newAction;
        WidgetAdapter.didSetAction(this, newAction);
    }

    @Override
    public AbstractInspectorAction<String> getInspectorAction() {
        return action;
    }

    @Override
    public String getValue() {
        return message;
    }

    @Override
    public void setValue(String message) {
        this.message = message;
        setToolTipText(message);
        repaint();
    }

    /**
     * A red disc with a white exclamation mark, painted only while there is a message.
     */
    private class MarkIcon implements Icon {
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            if (message == null) {
                return;
            }
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(new Color(0xCC, 0x22, 0x22));
            g2.fillOval(x, y, SIZE - 1, SIZE - 1);
            g2.setColor(Color.WHITE);
            g2.setFont(g2.getFont().deriveFont(Font.BOLD, 11f));
            FontMetrics metrics = g2.getFontMetrics();
            int textX = x + (SIZE - metrics.stringWidth("!")) / 2;
            int textY = y + (SIZE + metrics.getAscent() - metrics.getDescent()) / 2;
            g2.drawString("!", textX, textY);
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return SIZE;
        }

        @Override
        public int getIconHeight() {
            return SIZE;
        }
    }
}
