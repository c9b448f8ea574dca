// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.api;

import com.subx.document.ui.api.XDocumentFrame;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.operation.IOperationContext;
import com.subx.general.core.api.role.XSession;
import com.subx.general.core.api.transaction.ITransaction;
import com.subx.general.ui.api.actions.context.IActionContext;
import com.subx.general.ui.api.actions.context.IActionContextParent;
import com.sytalin.core.api.QModelDocument;
import com.sytalin.core.api.view.QProjectedView;
import com.sytalin.engine.api.QModel;
import com.sytalin.ui.api.browser.QModelBrowserUI;
import com.sytalin.ui.api.view.QTabView;

/**
 * The window of one model document: a tab per view, a model browser and tool panes. Named
 * operations performed on the frame go into the document's undo history.
 */
public interface QModelDocumentFrame extends XDocumentFrame, IOperationContext, IActionContextParent
{
    @Override
    QModelDocument getDocument();

    /**
     * The same as {@link #getDocument()}.
     */
    QModelDocument getModelDocument();

    QModel getModel();

    /**
     * The context the frame's menus and actions run in; it gives the frame, its document and the
     * selection of the current view.
     */
    IActionContext getActionContext();

    /**
     * The session the frame works in.
     */
    XSession getSession();

    /**
     * @param create whether to make the tab when the view has none yet
     * @return the tab that shows the view, or null when it has none and create is false
     */
    QTabView findUIForView(QProjectedView view, boolean create);

    /**
     * @return the browser that shows the document's views, or null when the frame has none
     */
    QModelBrowserUI getModelBrowser();

    /**
     * Opens a transaction that stays open across several steps (and threads' tasks) until it is
     * committed or rolled back; what is performed meanwhile on this thread becomes part of it.
     */
    ITransaction beginLongTransaction(String name);

    boolean isToolPaneShowing(String id);

    void setToolPaneShowing(boolean showing, String id);

    interface Listener extends IListener
    {
        /**
         * Told when the frame's session, and with it the role it works in, changes.
         */
        void roleChanged(QModelDocumentFrame sender);
    }

    class ListenerAdapter implements Listener
    {
        @Override
        public void roleChanged(QModelDocumentFrame sender)
        {
        }
    }
}
