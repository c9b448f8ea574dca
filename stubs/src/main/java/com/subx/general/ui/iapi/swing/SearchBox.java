// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.swing;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field for search text. Its client is told the whole text after every change. While the
 * field is empty it shows a grey prompt.
 */
public class SearchBox extends JTextField {

    /**
     * Receives the search text as it changes.
     */
    public interface SearchBoxClient {
        void update(String searchText);
    }

    private final SearchBoxClient client;
    private final String prompt;

    public SearchBox(SearchBoxClient client) {
        this(client, null);
    }

    public SearchBox(SearchBoxClient client, String prompt) {
        this.client = client;
        this.prompt = prompt;
        getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                textChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                textChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                textChanged();
            }
        });
    }

    private void textChanged() {
        client.update(getText());
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (prompt != null && getDocument().getLength() == 0) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setColor(Color.GRAY);
            g2.setFont(getFont().deriveFont(java.awt.Font.ITALIC));
            Insets insets = getInsets();
            int baseline = insets.top + (getHeight() - insets.top - insets.bottom
                    + g2.getFontMetrics().getAscent() - g2.getFontMetrics().getDescent()) / 2;
            g2.drawString(prompt, insets.left + 2, baseline);
            g2.dispose();
        }
    }
}
