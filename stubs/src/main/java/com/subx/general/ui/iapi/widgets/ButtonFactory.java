// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.widgets;

import com.subx.general.ui.api.actions.swing.SimpleAction;

import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Makes the small buttons of the panels.
 */
public final class ButtonFactory
{
    private ButtonFactory()
    {
    }

    /**
     * @param icon the only thing the button shows
     * @param perform what a click does
     * @param enabler whether the button is enabled; asked whenever the updatable panel around the
     *            button updates
     */
    public static JButton createIconButton(Icon icon, Runnable perform, SimpleAction.Enabler enabler)
    {
        JButton button = new JButton(new SimpleAction(icon, perform, enabler));
        button.setHideActionText(true);
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setFocusable(false);
        button.setContentAreaFilled(false);
        button.setRolloverEnabled(true);
        return button;
    }
}
