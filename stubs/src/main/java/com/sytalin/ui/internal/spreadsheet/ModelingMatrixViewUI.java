// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.internal.spreadsheet;

import com.subx.general.core.api.operation.IOperation;
import com.subx.general.ui.api.actions.IUpdatable;
import com.subx.general.ui.api.actions.context.IActionContext;
import com.subx.general.ui.api.actions.context.IActionContextParent;
import com.sytalin.core.api.view.QModelingMatrixView;
import com.sytalin.core.api.view.QProjectedView;
import com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjection;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.sytalin.ui.api.view.QViewContainer;
import com.sytalin.ui.api.view.QViewUI;
import com.sytalin.ui.internal.general.ModelFrame;
import com.sytalin.ui.internal.general.TabView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The UI of a matrix's modeling view: a spreadsheet of the view's projection. It is the action
 * context parent of the spreadsheet, and an action context inside its frame's.
 */
public class ModelingMatrixViewUI implements QViewUI, IActionContext, IActionContextParent
{
    /**
     * Where the UI is shown, such as a tab of the frame.
     */
    protected QViewContainer parentView;

    /**
     * The view shown, null before wiring and after unwiring.
     */
    protected QModelingMatrixView documentView;

    /**
     * The normal contents of the UI's place: the spreadsheet.
     */
    protected JComponent splitter;

    private final StandAloneSpreadsheetComponent spreadsheet;
    private QModelDocumentFrame modelFrame;

    public ModelingMatrixViewUI()
    {
        spreadsheet = new StandAloneSpreadsheetComponent();
        spreadsheet.setContextParent(this);
        splitter = new JPanel(new BorderLayout());
        splitter.add(spreadsheet, BorderLayout.CENTER);
    }

    /**
     * Puts the UI into its place in the frame and wires it to the view.
     */
    public void install(QModelDocumentFrame frame, QViewContainer parent, QProjectedView view)
    {
        this.modelFrame = frame;
        this.parentView = parent;
        wireToViewLayer(view);
    }

    /**
     * Starts showing the view: the spreadsheet shows its projection.
     */
    protected void wireToViewLayer(QProjectedView view)
    {
        documentView = (QModelingMatrixView)view;
        spreadsheet.wireToViewLayer(documentView.getProjection());
        if (parentView instanceof TabView)
        {
            ((TabView)parentView).setContents(splitter);
        }
    }

    @Override
    public void unwireFromViewLayer()
    {
        spreadsheet.unwireFromViewLayer();
        documentView = null;
    }

    public QModelDocumentFrame getModelFrame()
    {
        return modelFrame;
    }

    @Override
    public QModelingMatrixView getDocumentView()
    {
        return documentView;
    }

    /**
     * @return the projection of the view shown, or null when none is
     */
    public QInternalFullProjection getProjection()
    {
        return documentView == null ? null : documentView.getProjection();
    }

    public StandAloneSpreadsheetComponent getSpreadsheetComponent()
    {
        return spreadsheet;
    }

    /**
     * The component of the UI's place, or the spreadsheet's panel while it has no place.
     */
    @Override
    public JComponent getComponent()
    {
        return parentView != null ? parentView.getComponent() : splitter;
    }

    /**
     * Lays the spreadsheet out again from the matrix; the contents shown instead of it are brought
     * up to date, and their spreadsheets laid out again.
     */
    public void refresh()
    {
        spreadsheet.refresh();
        if (parentView instanceof TabView && ((TabView)parentView).getContents() != splitter)
        {
            JComponent contents = ((TabView)parentView).getContents();
            if (contents instanceof IUpdatable)
            {
                ((IUpdatable)contents).update();
            }
            refreshSpreadsheets(contents);
        }
    }

    private static void refreshSpreadsheets(Component component)
    {
        if (component instanceof StandAloneSpreadsheetComponent)
        {
            ((StandAloneSpreadsheetComponent)component).refresh();
        }
        else if (component instanceof Container)
        {
            for (Component child : ((Container)component).getComponents())
            {
                refreshSpreadsheets(child);
            }
        }
    }

    /**
     * Tells the frame that what the UI's action context gives has changed.
     */
    protected void fireActionContextChanged(IActionContext.ContextChangeType type)
    {
        if (modelFrame instanceof ModelFrame)
        {
            ((ModelFrame)modelFrame).actionContextChanged(this, type);
        }
    }

    /**
     * The UI's own objects: the UI, its view and the spreadsheet's objects, or those of the
     * contents shown instead of the spreadsheet when they are an action context.
     */
    public <T> T getLocalInterface(Class<T> type)
    {
        if (type.isInstance(this))
        {
            return type.cast(this);
        }
        if (documentView != null && type.isInstance(documentView))
        {
            return type.cast(documentView);
        }
        if (parentView instanceof TabView)
        {
            JComponent contents = ((TabView)parentView).getContents();
            if (contents != splitter && contents instanceof IActionContext)
            {
                return ((IActionContext)contents).getInterface(type);
            }
        }
        return spreadsheet.getLocalInterface(type);
    }

    /**
     * The UI's own objects, then the frame's.
     */
    @Override
    public <T> T getInterface(Class<T> type)
    {
        T local = getLocalInterface(type);
        if (local == null && modelFrame != null)
        {
            return ((ModelFrame)modelFrame).getFrameInterface(type);
        }
        return local;
    }

    /**
     * Performs the operation as a named operation of the frame (which then shows the model again);
     * without a frame at once, and then the matrix is shown again.
     */
    @Override
    public <T> T perform(String name, IOperation<T> operation)
    {
        if (modelFrame != null)
        {
            return modelFrame.perform(name, operation);
        }
        try
        {
            return operation.perform();
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
        finally
        {
            refresh();
        }
    }
}
