// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.jdbc.ui.internal;

import com.subx.general.core.api.plugin.ConfigurationScope;
import com.subx.jdbc.core.api.XDriverRegistry;
import com.subx.jdbc.core.iapi.DriverInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * Lists the JDBC drivers and lets the user add drivers from jar files and remove those added.
 * Changes reach the driver registry, and the user's configuration, on commit().
 */
public class JDBCPreferencesPane
{
    private final List<DriverInfo> drivers;
    private final List<DriverInfo> added = new ArrayList<>();
    private final List<DriverInfo> removed = new ArrayList<>();
    private JPanel pane;

    public JDBCPreferencesPane()
    {
        drivers = new ArrayList<>(XDriverRegistry.cInstance.getDrivers());
    }

    /**
     * @return the component to show, made on the first call
     */
    public JComponent getPane()
    {
        if (pane == null)
        {
            pane = createPane();
        }
        return pane;
    }

    private JPanel createPane()
    {
        DriverTableModel model = new DriverTableModel();
        JTable table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(520, 200));

        JButton add = new JButton("Add Driver...");
        add.addActionListener(e -> {
            DriverInfo driver = new JDBCAddDriverDialog().run(pane);
            if (driver != null)
            {
                drivers.remove(driver);
                drivers.add(driver);
                removed.remove(driver);
                added.remove(driver);
                added.add(driver);
                model.fireTableDataChanged();
            }
        });
        JButton remove = new JButton("Remove");
        remove.setEnabled(false);
        table.getSelectionModel().addListSelectionListener(e -> {
            int row = table.getSelectedRow();
            remove.setEnabled(row >= 0 && isRemovable(drivers.get(row)));
        });
        remove.addActionListener(e -> {
            int row = table.getSelectedRow();
            if (row >= 0 && isRemovable(drivers.get(row)))
            {
                DriverInfo driver = drivers.remove(row);
                if (!added.remove(driver))
                {
                    removed.add(driver);
                }
                model.fireTableDataChanged();
            }
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        buttons.add(add);
        buttons.add(remove);
        JPanel panel = new JPanel(new BorderLayout(0, 6));
        panel.add(scroll, BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Drivers on the class path stay; those the user added may be removed.
     */
    private boolean isRemovable(DriverInfo driver)
    {
        return added.contains(driver) || XDriverRegistry.cInstance.isUserDriver(driver);
    }

    public boolean canCommit()
    {
        return true;
    }

    /**
     * Puts the added and removed drivers into the registry and saves the user's drivers.
     */
    public void commit()
    {
        for (DriverInfo driver : removed)
        {
            XDriverRegistry.cInstance.removeDriver(driver);
        }
        for (DriverInfo driver : added)
        {
            XDriverRegistry.cInstance.addDriver(driver, ConfigurationScope.UserScope);
        }
        XDriverRegistry.cInstance.commit();
        added.clear();
        removed.clear();
    }

    /**
     * Drops the changes.
     */
    public void cancel()
    {
        added.clear();
        removed.clear();
        drivers.clear();
        drivers.addAll(XDriverRegistry.cInstance.getDrivers());
    }

    private class DriverTableModel extends AbstractTableModel
    {
        private static final long serialVersionUID = 1L;
        private final String[] columns = {"Name", "Version", "Driver class", "From"};

        @Override
        public int getRowCount()
        {
            return drivers.size();
        }

        @Override
        public int getColumnCount()
        {
            return columns.length;
        }

        @Override
        public String getColumnName(int column)
        {
            return columns[column];
        }

        @Override
        public Object getValueAt(int row, int column)
        {
            DriverInfo driver = drivers.get(row);
            switch (column)
            {
                case 0:
                    return driver.getDriverName();
                case 1:
                    return driver.getDriverVersion();
                case 2:
                    return driver.getDriver();
                default:
                    return driver.getJarFiles().isEmpty() ? "Class path" : driver.getJarFiles().get(0).getPath();
            }
        }
    }
}
