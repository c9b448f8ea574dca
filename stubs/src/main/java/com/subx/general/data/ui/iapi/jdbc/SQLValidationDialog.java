// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.ui.iapi.jdbc;

import com.subx.general.data.core.api.jdbc.SQLValidationException;
import com.subx.general.data.core.iapi.jdbc.JDBC2DDataSource;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Tells the user that the SQL of a data source was refused by the SQL check, and why.
 */
public final class SQLValidationDialog
{
    private SQLValidationDialog()
    {
    }

    /**
     * Shows the reason and the SQL that was refused, in a modal dialog.
     */
    public static void showSQLValidationError(Component parent, JDBC2DDataSource dataSource,
        SQLValidationException exception)
    {
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.add(new JLabel("The SQL was not run: " + exception.getMessage()), BorderLayout.NORTH);
        String sql = dataSource == null ? null : dataSource.getSql();
        if (sql != null)
        {
            JTextArea area = new JTextArea(sql);
            area.setEditable(false);
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, area.getFont().getSize()));
            JScrollPane scroll = new JScrollPane(area);
            scroll.setPreferredSize(new Dimension(420, 140));
            panel.add(scroll, BorderLayout.CENTER);
        }
        JOptionPane.showMessageDialog(parent, panel, "SQL Not Allowed", JOptionPane.ERROR_MESSAGE);
    }
}
