// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Small Swing helpers shared by the panels.
 */
public final class UIUtilities
{
    /** An empty border, for components that must show none. */
    public static final Border NO_BORDER = BorderFactory.createEmptyBorder();

    /** The largest size of a scrollable dialog body before it scrolls. */
    private static final Dimension MAX_DIALOG_BODY = new Dimension(450, 300);

    private UIUtilities()
    {
    }

    /**
     * Runs the task now when called on the event dispatch thread, otherwise runs it there and
     * waits for it.
     */
    public static void invokeInEventDispatchThread(Component component, Runnable task)
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            task.run();
            return;
        }
        try
        {
            SwingUtilities.invokeAndWait(task);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        catch (InvocationTargetException e)
        {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException)
            {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error)
            {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
    }

    /**
     * Queues the task on the event dispatch thread and returns at once.
     */
    public static void invokeInEventDispatchThreadAsync(Runnable task)
    {
        SwingUtilities.invokeLater(task);
    }

    /**
     * Queues the task on the event dispatch thread and returns at once.
     */
    public static void invokeInEventDispatchThreadAsync(Component component, Runnable task)
    {
        SwingUtilities.invokeLater(task);
    }

    /**
     * @return a text area that shows wrapped text like a label: not editable, not focusable,
     *         with the background of the given component
     */
    public static JTextArea createNonInteractiveTextArea(Component background)
    {
        JTextArea area = new JTextArea();
        area.setEditable(false);
        area.setFocusable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setBorder(NO_BORDER);
        area.setFont(UIManager.getFont("Label.font"));
        if (background != null)
        {
            area.setBackground(background.getBackground());
        }
        area.setOpaque(background != null);
        return area;
    }

    public static JTextArea createNonInteractiveTextArea(Component background, String text)
    {
        JTextArea area = createNonInteractiveTextArea(background);
        area.setText(text);
        area.setCaretPosition(0);
        return area;
    }

    public static JTextArea createNonInteractiveTextArea(String text)
    {
        return createNonInteractiveTextArea(null, text);
    }

    /**
     * @param message plain text or HTML ("&lt;html&gt;...")
     * @return a message body for an option pane that scrolls when the message is long
     */
    public static JComponent createScrollableDialogBody(String message)
    {
        JLabel label = new JLabel(message);
        label.setVerticalAlignment(JLabel.TOP);
        label.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        JScrollPane scrollPane = new JScrollPane(label);
        scrollPane.setBorder(NO_BORDER);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        Dimension preferred = label.getPreferredSize();
        Insets insets = scrollPane.getInsets();
        int scrollBar = UIManager.getInt("ScrollBar.width") > 0 ? UIManager.getInt("ScrollBar.width") : 16;
        int width = preferred.width + insets.left + insets.right;
        int height = preferred.height + insets.top + insets.bottom;
        if (height > MAX_DIALOG_BODY.height)
        {
            width += scrollBar;
        }
        if (width > MAX_DIALOG_BODY.width)
        {
            height += scrollBar;
        }
        scrollPane.setPreferredSize(new Dimension(Math.min(width, MAX_DIALOG_BODY.width),
                Math.min(height, MAX_DIALOG_BODY.height)));
        return scrollPane;
    }

    /**
     * Draws a grey hint centred in the component, e.g. over an empty table.
     */
    public static void renderPrompt(Graphics g, JComponent component, String prompt)
    {
        if (prompt == null || prompt.isEmpty())
        {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try
        {
            Map<?, ?> hints = (Map<?, ?>) component.getToolkit().getDesktopProperty("awt.font.desktophints");
            if (hints != null)
            {
                g2.addRenderingHints(hints);
            }
            else
            {
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            }
            Font font = component.getFont() != null ? component.getFont() : UIManager.getFont("Label.font");
            g2.setFont(font);
            g2.setColor(Color.GRAY);
            FontMetrics metrics = g2.getFontMetrics();
            Insets insets = component.getInsets();
            int width = component.getWidth() - insets.left - insets.right;
            int height = component.getHeight() - insets.top - insets.bottom;
            int x = insets.left + Math.max(0, (width - metrics.stringWidth(prompt)) / 2);
            int y = insets.top + (height - metrics.getHeight()) / 2 + metrics.getAscent();
            g2.drawString(prompt, x, y);
        }
        finally
        {
            g2.dispose();
        }
    }

    /**
     * Makes a button look like a link: no border or background, blue text, a hand cursor.
     */
    public static void styleAsHyperlink(AbstractButton button)
    {
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setFocusPainted(false);
        button.setOpaque(false);
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setForeground(Color.BLUE);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    /**
     * Makes a button show only its icon, on the given background, with a small margin.
     */
    public static void styleIconButton(AbstractButton button, Icon icon, Color background)
    {
        button.setIcon(icon);
        button.setHideActionText(true);
        button.setText(null);
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        button.setBackground(background);
        button.setContentAreaFilled(false);
        button.setFocusable(false);
        button.setRolloverEnabled(true);
    }
}
