// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * A panel with a clickable label above some contents. Clicking the label shows or hides the
 * contents; they start hidden.
 */
public class ShowHidePanel extends JPanel {

    public static final Color DEFAULT_LABEL_COLOR = Color.DARK_GRAY;

    /**
     * Told each time the contents are shown or hidden, after the panel has changed.
     */
    public interface Callback {
        void shownChanged(ShowHidePanel panel, boolean shown);
    }

    protected JComponent contents;

    private final JLabel label;
    private boolean shown;
    private Callback callback;

    public ShowHidePanel(JComponent contents, String message, String tooltip) {
        super(new BorderLayout());
        label = new JLabel(message);
        label.setToolTipText(tooltip);
        label.setForeground(DEFAULT_LABEL_COLOR);
        label.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                setShown(!shown);
            }
        });
        add(label, BorderLayout.NORTH);
        setContents(contents);
        updateIcon();
    }

    /**
     * Sets the label's font style (a java.awt.Font style) and point size.
     */
    public void setLabelFont(int style, float size) {
        label.setFont(label.getFont().deriveFont(style, size));
    }

    /**
     * @param color the label color, or null for DEFAULT_LABEL_COLOR
     */
    public void setLabelColor(Color color) {
        label.setForeground(color == null ? DEFAULT_LABEL_COLOR : color);
    }

    /**
     * Replaces the contents, keeping whether they are shown.
     */
    public void setContents(JComponent newContents) {
        if (contents != null) {
            remove(contents);
        }
        contents = newContents;
        if (contents != null) {
            // Hidden contents stay in the panel, so updates of the panel around still reach them.
            contents.setVisible(shown);
            add(contents, BorderLayout.CENTER);
        }
        revalidate();
        repaint();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    private void setShown(boolean shown) {
        if (this.shown == shown) {
            return;
        }
        this.shown = shown;
        if (contents != null) {
            contents.setVisible(shown);
        }
        updateIcon();
        revalidate();
        repaint();
        if (callback != null) {
            callback.shownChanged(this, shown);
        }
    }

    private void updateIcon() {
        Icon icon = UIManager.getIcon(shown ? "Tree.expandedIcon" : "Tree.collapsedIcon");
        label.setIcon(icon);
    }
}
