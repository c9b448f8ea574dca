// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.actions;

import java.awt.event.ActionEvent;

/**
 * What an action provider is told when it is performed: the Swing event that triggered it and, for
 * actions that set a value (check box items, value pulldowns), the value chosen.
 */
public class XActionEvent
{
    private final ActionEvent swingEvent;

    private final Object value;

    public XActionEvent(ActionEvent swingEvent, Object value)
    {
        this.swingEvent = swingEvent;
        this.value = value;
    }

    public ActionEvent getSwingEvent()
    {
        return swingEvent;
    }

    public Object getValue()
    {
        return value;
    }
}
