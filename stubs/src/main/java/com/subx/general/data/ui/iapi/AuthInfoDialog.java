// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.ui.iapi;

import com.subx.general.data.core.api.auth.AuthInfo;
import com.subx.general.data.core.api.auth.IAuthInfoContext;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Asks the user for a user name and password, in a dialog over the parent component. It can be
 * asked from any thread; the dialog is shown on the event dispatch thread.
 */
public class AuthInfoDialog implements IAuthInfoContext
{
    private final Component parent;

    public AuthInfoDialog(Component parent)
    {
        this.parent = parent;
    }

    /**
     * @param realm shown to the user as what the credentials are for
     * @param currentInfo fills the fields, may be null
     * @return the credentials entered, or null when the user canceled
     */
    @Override
    public AuthInfo getAuthenticationInfo(String realm, AuthInfo currentInfo)
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            return ask(realm, currentInfo);
        }
        AtomicReference<AuthInfo> result = new AtomicReference<>();
        try
        {
            SwingUtilities.invokeAndWait(() -> result.set(ask(realm, currentInfo)));
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return null;
        }
        catch (InvocationTargetException e)
        {
            throw new IllegalStateException(e.getCause());
        }
        return result.get();
    }

    private AuthInfo ask(String realm, AuthInfo currentInfo)
    {
        JTextField userField = new JTextField(currentInfo == null || currentInfo.getUser() == null ? ""
            : currentInfo.getUser(), 20);
        JPasswordField passwordField = new JPasswordField(currentInfo == null || currentInfo.getPassword() == null ? ""
            : currentInfo.getPassword(), 20);
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridwidth = 2;
        panel.add(new JLabel("Log in to " + realm + ":"), constraints);
        constraints.gridwidth = 1;
        constraints.gridy = 1;
        panel.add(new JLabel("User name:"), constraints);
        panel.add(userField, constraints);
        constraints.gridy = 2;
        panel.add(new JLabel("Password:"), constraints);
        panel.add(passwordField, constraints);
        int answer = JOptionPane.showConfirmDialog(parent, panel, "Authentication", JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE);
        if (answer != JOptionPane.OK_OPTION)
        {
            return null;
        }
        return new AuthInfo(userField.getText(), new String(passwordField.getPassword()));
    }
}
