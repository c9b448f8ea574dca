// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.internal.actions;

import com.subx.general.core.api.actionable.ICanCopyPaste;
import com.subx.general.ui.api.actions.AbstractContextAction;
import com.subx.general.ui.api.actions.XActionEvent;
import com.subx.general.ui.api.actions.context.IActionContext;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * The Edit &gt; Paste action: pastes the system clipboard into the context's copy-and-paste
 * selection. Swing does the paste: the selection must be a component whose TransferHandler accepts
 * what the clipboard holds.
 */
public class EditPasteAction extends AbstractContextAction
{
    /**
     * The component the context's selection is, or null when the selection is not a component.
     */
    protected JComponent getPasteTarget(IActionContext context)
    {
        ICanCopyPaste selection = context == null ? null : context.getInterface(ICanCopyPaste.class);
        return selection instanceof JComponent ? (JComponent)selection : null;
    }

    @Override
    protected boolean isEnabled(IActionContext context)
    {
        JComponent target = getPasteTarget(context);
        if (target == null || target.getTransferHandler() == null || GraphicsEnvironment.isHeadless())
            return false;

        Transferable contents;
        try {
            contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
        }
        catch (IllegalStateException e) {
            // The clipboard is busy with another application.
            return false;
        }
        return contents != null && target.getTransferHandler().canImport(new TransferHandler.TransferSupport(target, contents));
    }

    @Override
    public void performAction(IActionContext context, XActionEvent event)
    {
        JComponent target = getPasteTarget(context);
        if (target != null)
            TransferHandler.getPasteAction().actionPerformed(new ActionEvent(target, ActionEvent.ACTION_PERFORMED, "paste"));
    }
}
