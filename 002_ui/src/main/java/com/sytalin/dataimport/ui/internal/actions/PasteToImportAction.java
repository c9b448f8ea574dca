/*
 * Extends the ordinary paste so that, where a normal paste is not possible, pasting starts a
 * clipboard import instead. isEnabled accepts either the inherited paste condition or a second
 * one. The second requires a model frame that can import from the clipboard, together with a
 * browser selection or an empty matrix grid selection. performAction runs the inherited paste as
 * an async operation when it is enabled, and otherwise hands off to
 * ImportFromClipboardAction.doImportFromClipboard.
 */
package com.sytalin.dataimport.ui.internal.actions;

import com.sytalin.ui.api.QModelDocumentFrame;
import com.sytalin.ui.api.general.QActionUtils;
import com.sytalin.ui.iapi.grid.QMatrixGridUISelection;
import com.sytalin.ui.internal.browser.BrowserSelection;
import com.subx.general.core.api.actionable.ICanCopyPaste;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.ui.api.actions.XActionEvent;
import com.subx.general.ui.api.actions.context.IActionContext;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.internal.actions.EditPasteAction;

public class PasteToImportAction extends EditPasteAction
{

    @Override
    protected boolean isEnabled(IActionContext context)
    {
        // The inherited paste takes priority; the import fallback is considered only when it is
        // disabled.
        if (super.isEnabled(context))
            return true;

        ICanCopyPaste selection = context.getInterface(ICanCopyPaste.class);

        // Example: an empty grid selection with CSV on the clipboard, in a document that allows
        // import, enables the action even though ordinary paste is disabled.
        QModelDocumentFrame frame = QActionUtils.cInstance.getModelFrame(context);
        return frame != null && ImportFromClipboardAction.canImportFromClipboard(frame)
               && (selection instanceof BrowserSelection
               || (selection instanceof QMatrixGridUISelection && ((QMatrixGridUISelection)selection).isEmpty()));
    }

    @Override
    public void performAction(IActionContext context, XActionEvent event)
    {
        QModelDocumentFrame frame = QActionUtils.cInstance.getModelFrame(context);
        // Uses the same priority as isEnabled, but the fallback rechecks only the clipboard, not
        // the selection type. The ordinary paste runs as an async operation, also where no model
        // frame is.
        if (super.isEnabled(context))
        {
            AsyncUtilities.runOperation(frame == null ? null : frame.getFrame(), Messages.getString("PasteToImportAction_OperationName"), context,
                            (VoidOperation)() -> super.performAction(context, event));
        }
        else if (ImportFromClipboardAction.canImportFromClipboard(frame))
            ImportFromClipboardAction.doImportFromClipboard(frame);
    }

    @Override
    public boolean runInTransaction()
    {
        // Returns false, so the framework does not wrap the action in a transaction.
        return false;
    }

    @Override
    public boolean runSynchronously()
    {
        // Returns true; the ordinary paste is still handed to AsyncUtilities inside performAction.
        return true;
    }

}
