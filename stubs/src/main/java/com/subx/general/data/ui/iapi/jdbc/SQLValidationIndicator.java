// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.ui.iapi.jdbc;

import com.subx.general.data.core.api.jdbc.SQLValidationException;
import com.subx.general.data.core.iapi.jdbc.JDBC2DDataSource;
import com.subx.general.data.core.iapi.jdbc.JDBCUtilities;
import com.subx.general.ui.api.actions.IUpdatable;

import java.awt.Color;
import java.util.function.Supplier;

import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * Shows whether the SQL of a data source passes the SQL check that runs before it is read. The
 * reason for a refusal is the tooltip. Refreshed when the panel around it is updated.
 */
public class SQLValidationIndicator extends JLabel implements IUpdatable
{
    private static final long serialVersionUID = 1L;

    private final Supplier<? extends JDBC2DDataSource> source;

    public SQLValidationIndicator(Supplier<? extends JDBC2DDataSource> source)
    {
        this.source = source;
        update();
    }

    @Override
    public void update()
    {
        JDBC2DDataSource dataSource = source.get();
        String sql = dataSource == null ? null : dataSource.getSql();
        if (sql == null || sql.trim().isEmpty())
        {
            setText("");
            setToolTipText(null);
            return;
        }
        if (!dataSource.shouldValidateSQL())
        {
            setText("SQL not checked");
            setForeground(UIManager.getColor("Label.foreground"));
            setToolTipText("The SQL is run without being checked.");
            return;
        }
        try
        {
            JDBCUtilities.sanitizeSQL(sql, false);
            setText("SQL allowed");
            setForeground(new Color(0x2E7D32));
            setToolTipText("The SQL only reads data and can be run.");
        }
        catch (SQLValidationException e)
        {
            setText("SQL not allowed");
            setForeground(new Color(0xC62828));
            setToolTipText(e.getMessage());
        }
    }
}
