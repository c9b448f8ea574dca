// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.jdbc.ui.internal;

import com.subx.jdbc.core.api.DriverNotFoundException;
import com.subx.jdbc.core.iapi.DriverInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Lets the user add a JDBC driver from a jar file: the jar, the driver class in it (offered from
 * the jar's service list and its classes named like drivers) and the name to show.
 */
public class JDBCAddDriverDialog
{
    private final JTextField jarField = new JTextField(28);
    private final JComboBox<String> classBox = new JComboBox<>();
    private final JTextField nameField = new JTextField(28);

    public JDBCAddDriverDialog()
    {
        classBox.setEditable(true);
    }

    /**
     * Shows the dialog until the driver can be loaded or the user cancels.
     *
     * @return the driver, or null when the user canceled
     */
    public DriverInfo run(Component parent)
    {
        JPanel panel = createPanel(parent);
        while (true)
        {
            int answer = JOptionPane.showConfirmDialog(parent, panel, "Add Database Driver",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (answer != JOptionPane.OK_OPTION)
            {
                return null;
            }
            String problem = null;
            File jar = new File(jarField.getText().trim());
            Object chosen = classBox.getEditor().getItem();
            String className = chosen == null ? "" : chosen.toString().trim();
            if (!jar.isFile())
            {
                problem = "Choose the jar file of the driver.";
            }
            else if (className.isEmpty())
            {
                problem = "Enter the class name of the driver.";
            }
            else
            {
                DriverInfo probe = new DriverInfo(null, null, className, List.of(jar));
                try
                {
                    Driver driver = probe.getDriverInstance();
                    String name = nameField.getText().trim();
                    return new DriverInfo(name.isEmpty() ? className : name,
                        driver.getMajorVersion() + "." + driver.getMinorVersion(), className, List.of(jar));
                }
                catch (DriverNotFoundException e)
                {
                    problem = e.getMessage();
                }
            }
            JOptionPane.showMessageDialog(parent, problem, "Add Database Driver", JOptionPane.ERROR_MESSAGE);
        }
    }

    private JPanel createPanel(Component parent)
    {
        JButton browse = new JButton("Browse...");
        browse.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileFilter(new FileNameExtensionFilter("Jar files", "jar"));
            if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)
            {
                jarField.setText(chooser.getSelectedFile().getPath());
                offerDriverClasses(chooser.getSelectedFile());
            }
        });
        JPanel jarPanel = new JPanel(new BorderLayout(4, 0));
        jarPanel.add(jarField, BorderLayout.CENTER);
        jarPanel.add(browse, BorderLayout.EAST);

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        String[] labels = {"Jar file:", "Driver class:", "Name:"};
        Component[] fields = {jarPanel, classBox, nameField};
        for (int i = 0; i < labels.length; i++)
        {
            constraints.gridy = i;
            constraints.weightx = 0;
            panel.add(new JLabel(labels[i]), constraints);
            constraints.weightx = 1;
            panel.add(fields[i], constraints);
        }
        return panel;
    }

    /**
     * Fills the class choices from the jar: the drivers its service list names, then its classes
     * whose simple name ends in "Driver".
     */
    private void offerDriverClasses(File file)
    {
        List<String> classes = new ArrayList<>();
        try (JarFile jar = new JarFile(file))
        {
            JarEntry services = jar.getJarEntry("META-INF/services/java.sql.Driver");
            if (services != null)
            {
                try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(jar.getInputStream(services), StandardCharsets.UTF_8)))
                {
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        String name = line.replaceAll("#.*", "").trim();
                        if (!name.isEmpty() && !classes.contains(name))
                        {
                            classes.add(name);
                        }
                    }
                }
            }
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements())
            {
                String entry = entries.nextElement().getName();
                if (entry.endsWith("Driver.class") && !entry.contains("$"))
                {
                    String name = entry.substring(0, entry.length() - ".class".length()).replace('/', '.');
                    if (!classes.contains(name))
                    {
                        classes.add(name);
                    }
                }
            }
        }
        catch (IOException e)
        {
            // A jar that cannot be read offers no classes; the user may still type one.
        }
        classBox.removeAllItems();
        for (String name : classes)
        {
            classBox.addItem(name);
        }
    }
}
