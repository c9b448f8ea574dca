// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.datalink.ui.internal.source.matrix;

import com.subx.general.core.api.role.XRole;
import com.subx.general.core.api.role.XSession;
import com.sytalin.core.iapi.QInternalModelDocument;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Asks the user for a role of a model and its password, to open a session on that model.
 */
public class ModelAuthenticationPanel extends JPanel
{
    private static final long serialVersionUID = 1L;

    private final JComboBox<XRole> roleBox;
    private final JPasswordField passwordField = new JPasswordField(16);

    public ModelAuthenticationPanel(QInternalModelDocument document)
    {
        super(new GridBagLayout());
        List<XRole> roles = document.getRoles();
        roleBox = new JComboBox<>(roles.toArray(new XRole[0]));
        roleBox.setRenderer(new DefaultListCellRenderer()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                boolean cellHasFocus)
            {
                Object text = value instanceof XRole ? ((XRole)value).getName() : value;
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridwidth = 2;
        add(new JLabel("Log in to the model with one of its roles:"), constraints);
        constraints.gridwidth = 1;
        constraints.gridy = 1;
        add(new JLabel("Role:"), constraints);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        add(roleBox, constraints);
        constraints.gridy = 2;
        constraints.fill = GridBagConstraints.NONE;
        add(new JLabel("Password:"), constraints);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        add(passwordField, constraints);
    }

    /**
     * Asks for a role and password until the role accepts the password, or the user cancels.
     *
     * @return the session of the role, or null when the user canceled
     */
    public static XSession getAuthorizedSession(Component parent, QInternalModelDocument document)
    {
        ModelAuthenticationPanel panel = new ModelAuthenticationPanel(document);
        while (true)
        {
            int answer = JOptionPane.showConfirmDialog(parent, panel, "Model Authentication",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (answer != JOptionPane.OK_OPTION)
            {
                return null;
            }
            XRole role = (XRole)panel.roleBox.getSelectedItem();
            if (role != null)
            {
                XSession session = role.login(new String(panel.passwordField.getPassword()));
                if (session != null)
                {
                    return session;
                }
            }
            JOptionPane.showMessageDialog(parent, "The role and password do not match.", "Model Authentication",
                JOptionPane.ERROR_MESSAGE);
            panel.passwordField.setText("");
        }
    }
}
