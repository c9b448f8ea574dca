// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.widgets;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRootPane;

import net.miginfocom.swing.MigLayout;

/**
 * A row of buttons for the actions of a dialog, laid out by MigLayout. Each button gets a
 * MigLayout button tag ("ok", "cancel", "help", ...), so the buttons come in the platform's order
 * whatever the order of the actions.
 */
public class MigButtonPanel extends JPanel
{
    private final List<JButton> buttons = new ArrayList<>();

    private final int defaultButton;

    /**
     * @param actions one button per action
     * @param defaultButton the index of the button that Enter presses, or -1 for none
     * @param sameSize whether all buttons get the width of the widest
     * @param tags the MigLayout button tags, comma separated, one per action in the same order;
     *            missing tags leave the button untagged
     */
    protected MigButtonPanel(Action[] actions, int defaultButton, boolean sameSize, String tags)
    {
        super(new MigLayout("insets 0, nogrid, fillx", ""));
        this.defaultButton = defaultButton;
        String[] tagList = tags == null ? new String[0] : tags.split(",");
        for (int i = 0; i < actions.length; i++)
        {
            JButton button = new JButton(actions[i]);
            StringBuilder constraints = new StringBuilder();
            if (i < tagList.length && !tagList[i].trim().isEmpty())
            {
                constraints.append("tag ").append(tagList[i].trim());
            }
            if (sameSize)
            {
                constraints.append(constraints.length() > 0 ? ", " : "").append("sgx button");
            }
            add(button, constraints.toString());
            buttons.add(button);
        }
    }

    @Override
    public void addNotify()
    {
        super.addNotify();
        JRootPane root = getRootPane();
        if (root != null && defaultButton >= 0 && defaultButton < buttons.size())
        {
            root.setDefaultButton(buttons.get(defaultButton));
        }
    }

    /**
     * The buttons in one row, aligned to the right.
     */
    public static class HorizontalButtonPanel extends MigButtonPanel
    {
        public HorizontalButtonPanel(Action[] actions, int defaultButton, boolean sameSize, String tags)
        {
            super(actions, defaultButton, sameSize, tags);
        }
    }
}
