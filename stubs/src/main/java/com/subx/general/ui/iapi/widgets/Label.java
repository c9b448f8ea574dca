// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.widgets;

import com.subx.general.ui.api.actions.IUpdatable;
import com.subx.general.ui.api.actions.swing.AbstractSimpleUpdater;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * A label whose text is asked from an updater each time the label updates (an updatable panel
 * updates the labels inside it).
 */
public class Label extends JLabel implements IUpdatable
{
    private final AbstractSimpleUpdater<String> text;

    /**
     * @param icon the icon shown before the text; may be null
     * @param text gives the text
     */
    public Label(Icon icon, AbstractSimpleUpdater<String> text)
    {
        super(icon);
        this.text = text;
    }

    @Override
    public void update()
    {
        text.update();
        setText(text.getCurrentValue());
    }
}
