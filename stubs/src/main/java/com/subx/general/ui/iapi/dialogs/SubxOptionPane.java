// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * More of the host's option dialogs.
 */
public final class SubxOptionPane {

    private SubxOptionPane() {
    }

    /**
     * Tells the user about a failure: the message, and below it the details (e.g. the error text)
     * in a scrolling area that a button shows and hides.
     *
     * @param detailsShown whether the details are shown when the dialog opens
     */
    public static void showNotifyWithDetailsDialog(Component parent, String message, String title, String details,
            boolean detailsShown) {
        JPanel body = new JPanel(new BorderLayout(0, 8));
        body.add(new JLabel(message), BorderLayout.NORTH);
        if (details != null && !details.isEmpty()) {
            JTextArea detailsArea = new JTextArea(details);
            detailsArea.setEditable(false);
            detailsArea.setLineWrap(true);
            detailsArea.setWrapStyleWord(true);
            JScrollPane scroller = new JScrollPane(detailsArea);
            scroller.setPreferredSize(new Dimension(420, 140));
            scroller.setVisible(detailsShown);
            JButton toggle = new JButton(detailsShown ? "Hide Details" : "Show Details");
            toggle.addActionListener(e -> {
                boolean show = !scroller.isVisible();
                scroller.setVisible(show);
                toggle.setText(show ? "Hide Details" : "Show Details");
                Window window = SwingUtilities.getWindowAncestor(body);
                if (window != null) {
                    window.pack();
                }
            });
            JPanel toggleRow = new JPanel(new BorderLayout());
            toggleRow.add(toggle, BorderLayout.WEST);
            body.add(toggleRow, BorderLayout.CENTER);
            body.add(scroller, BorderLayout.SOUTH);
        }
        JOptionPane.showMessageDialog(parent, body, title, JOptionPane.ERROR_MESSAGE);
    }
}
