// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.internal;

import com.subx.document.ui.api.XDocumentApplicationUI;
import com.subx.document.ui.iapi.XInternalDocumentApplicationUI;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.IndirectNotifier;
import com.subx.general.ui.iapi.actions.ActionConfiguration;
import com.subx.general.ui.iapi.actions.ActionRegistry;
import com.subx.general.ui.iapi.config.MenuConfiguration;
import com.subx.general.ui.iapi.config.MenuManager;
import com.subx.general.ui.internal.actions.EditPasteAction;
import com.sytalin.aggregation.core.internal.AggregationMatrixWarmup;
import com.sytalin.aggregation.ui.internal.UpdateDataAction;
import com.sytalin.core.api.QModelDocument;
import com.sytalin.core.iapi.QInternalModelDocument;
import com.sytalin.core.internal.ModelDocument;
import com.sytalin.engine.api.QModel;
import com.sytalin.ui.api.QApplicationUI;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.sytalin.ui.internal.actions.NodeEditAction;
import com.sytalin.ui.internal.actions.NodeRemoveGroupAction;
import com.sytalin.ui.internal.general.ModelFrame;
import com.sytalin.ui.internal.general.TabWindowActionRegistry;
import com.sytalin.ui.internal.grid.MatrixGridComponent;

import java.awt.Color;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The modelling application: it opens each document in a {@link ModelFrame} and tells its
 * listeners (uiApplicationDocumentOpened) once the frame is shown.
 */
public final class Application implements XInternalDocumentApplicationUI, QApplicationUI
{
    private static final Application sInstance = new Application();

    private final IndirectNotifier notifier = new IndirectNotifier();
    private final Map<QModelDocument, ModelFrame> frames = new LinkedHashMap<>();
    private int untitled;

    /**
     * Registers the host's own actions: Edit > Paste; Ungroup, New Item, Group, Delete and Rename in
     * the item context menu; New Category in the tab menu; the aggregation's Update, which the tab
     * menu shows once a plug-in registers it there. Error texts of labels are red, as the host's
     * look and feel has them.
     */
    private Application()
    {
        UIManager.put("Label.errorForeground", Color.RED);
        registerAction("EditPaste", EditPasteAction.class, "Paste", "sytalin-window/Edit");
        registerAction("Ungroup", NodeRemoveGroupAction.class, "Ungroup", MatrixGridComponent.ITEM_MENU_PATH);
        registerAction("NewItem", NodeEditAction.NewItem.class, "New Item", MatrixGridComponent.ITEM_MENU_PATH);
        registerAction("Group", NodeEditAction.NewGroup.class, "Group", MatrixGridComponent.ITEM_MENU_PATH);
        registerAction("Delete", NodeEditAction.Delete.class, "Delete", MatrixGridComponent.ITEM_MENU_PATH);
        registerAction("Rename", NodeEditAction.Rename.class, "Rename...", MatrixGridComponent.ITEM_MENU_PATH);
        registerAction("NewCategory", NodeEditAction.NewCategory.class, "New Category", null);
        TabWindowActionRegistry.getInstance().registerContextAction("NewCategory");
        registerAction("com.sytalin.aggregation.ui.UpdateData", UpdateDataAction.class, "Update", null);
    }

    private static void registerAction(String actionName, Class<?> actionClass, String label, String menuPath)
    {
        ActionConfiguration setting = new ActionConfiguration();
        setting.setActionClass(actionClass);
        setting.addConfigInfo("label", label);
        ActionRegistry.instance().putSettings(actionName, setting);
        if (menuPath != null)
        {
            MenuManager.instance().putMenuConfiguration(MenuConfiguration.createMenuItem(label, actionName), menuPath);
        }
    }

    public static Application instance()
    {
        return sInstance;
    }

    @Override
    public boolean addListener(IListener listener)
    {
        return notifier.addListener(listener);
    }

    @Override
    public boolean removeListener(IListener listener)
    {
        return notifier.removeListener(listener);
    }

    /**
     * Opens a new, empty document in a new frame.
     */
    public ModelFrame openNewDocument()
    {
        String name;
        synchronized (this)
        {
            untitled++;
            name = untitled == 1 ? "Untitled" : "Untitled " + untitled;
        }
        return openDocument(new ModelDocument(name));
    }

    /**
     * Shows the document in a new frame, with a tab for each of its matrices; a document that is
     * open already gets its frame brought to the front.
     */
    public ModelFrame openDocument(QInternalModelDocument document)
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            AtomicReference<ModelFrame> result = new AtomicReference<>();
            try
            {
                SwingUtilities.invokeAndWait(() -> result.set(openDocument(document)));
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
            catch (InvocationTargetException e)
            {
                Throwable cause = e.getCause();
                throw cause instanceof RuntimeException ? (RuntimeException)cause : new IllegalStateException(cause);
            }
            return result.get();
        }
        ModelFrame frame;
        synchronized (this)
        {
            frame = frames.get(document);
        }
        if (frame != null)
        {
            frame.toFront();
            return frame;
        }
        String title = document instanceof ModelDocument ? ((ModelDocument)document).getName() : "Model";
        frame = new ModelFrame(document, title);
        synchronized (this)
        {
            frames.put(document, frame);
        }
        // The engine readies the document's matrices before the listeners hear of it.
        AggregationMatrixWarmup.warmUp(document);
        frame.openViews();
        frame.setLocationByPlatform(true);
        frame.setVisible(true);
        for (XDocumentApplicationUI.Listener l : notifier.getListenerArray(XDocumentApplicationUI.Listener.class))
        {
            l.uiApplicationDocumentOpened(this, frame);
        }
        return frame;
    }

    /**
     * Forgets a frame that has been closed.
     */
    public synchronized void frameClosed(ModelFrame frame)
    {
        frames.values().remove(frame);
    }

    public synchronized List<ModelFrame> getFrames()
    {
        return new ArrayList<>(frames.values());
    }

    /**
     * @return the open document whose model it is, or null
     */
    public synchronized QModelDocument getDocumentForModel(QModel model)
    {
        for (QModelDocument document : frames.keySet())
        {
            if (document.getModel() == model)
            {
                return document;
            }
        }
        return null;
    }

    /**
     * @param create whether to open the document in a frame when it has none
     * @return the document's frame, or null when it has none and create is false
     */
    public QModelDocumentFrame getUIForDocument(QModelDocument document, boolean create)
    {
        ModelFrame frame;
        synchronized (this)
        {
            frame = frames.get(document);
        }
        if (frame == null && create && document instanceof QInternalModelDocument)
        {
            frame = openDocument((QInternalModelDocument)document);
        }
        return frame;
    }

    @Override
    public Optional<QModelDocumentFrame> getUIForDocument(QModelDocument document)
    {
        return Optional.ofNullable(getUIForDocument(document, false));
    }
}
