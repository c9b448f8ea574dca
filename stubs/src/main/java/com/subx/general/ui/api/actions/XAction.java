// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.actions;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * A Swing action whose look (name, tooltip, icon, mnemonic) and enabled state an action provider
 * sets while it sets the action up or updates it.
 */
public interface XAction extends Action
{
    void setName(String name);

    void setTooltip(String tooltip);

    void setIcon(Icon icon);

    void setMnemonicKey(int key);
}
