// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A body with OK and Cancel buttons under it, shown as a modal dialog by {@link #run}. The body
 * is made by createBody while this panel is built, so subclass fields assigned there are set
 * before the subclass constructor goes on.
 */
public abstract class OKCancelDialog extends JPanel {

    private final String title;
    private JDialog dialog;
    private boolean approved;

    protected OKCancelDialog(String title) {
        super(new BorderLayout());
        this.title = title;
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        add(createBody(), BorderLayout.CENTER);

        JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
        ok.addActionListener(e -> close(true));
        JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
        cancel.addActionListener(e -> close(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
        buttons.add(cancel);
        buttons.add(ok);
        add(buttons, BorderLayout.SOUTH);
    }

    /**
     * @return the part of the dialog above the buttons
     */
    protected abstract JComponent createBody();

    /**
     * Shows the dialog over the parent's window and waits until it is closed.
     *
     * @return true when it was closed with OK
     */
    public boolean run(Component parent) {
        approved = false;
        Window owner = parent == null ? null
                : parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        dialog = new JDialog(owner, title, JDialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setContentPane(this);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
        dialog = null;
        return approved;
    }

    private void close(boolean ok) {
        approved = ok;
        if (dialog != null) {
            dialog.setVisible(false);
            dialog.dispose();
        }
    }
}
