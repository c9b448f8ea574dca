// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.widgets;

import com.subx.general.ui.api.actions.IUpdatable;
import com.subx.general.ui.api.actions.swing.AbstractSimpleUpdater;

import java.util.Objects;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A wrapping text area whose text is asked from an updater each time the area updates (an
 * updatable panel updates the areas inside it).
 */
public class TextArea extends JTextArea implements IUpdatable
{
    private final AbstractSimpleUpdater<String> text;

    /**
     * @param text gives the text
     * @param editable whether the user may change the shown text
     */
    public TextArea(AbstractSimpleUpdater<String> text, boolean editable)
    {
        this.text = text;
        setEditable(editable);
        setLineWrap(true);
        setWrapStyleWord(true);
        if (!editable)
        {
            setFont(UIManager.getFont("Label.font"));
        }
    }

    @Override
    public void update()
    {
        text.update();
        String newText = text.getCurrentValue();
        if (!Objects.equals(newText, getText()))
        {
            setText(newText);
        }
    }
}
