// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.widgets;

import com.subx.general.core.api.ReturnState;

/**
 * What a dialog ended with: how it was closed, and a value the dialog's content put there. A
 * dialog starts as cancelled, so closing its window counts as Cancel.
 */
public class DialogState
{
    public ReturnState.State result = ReturnState.State.Cancel;

    public Object value;

    public DialogState(Object value)
    {
        this.value = value;
    }
}
