// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.internal.general;

import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.IndirectNotifier;
import com.subx.general.core.api.operation.IOperation;
import com.subx.general.core.api.role.XSession;
import com.subx.general.core.api.transaction.ITransaction;
import com.subx.general.core.iapi.transaction.TransactionManager;
import com.subx.general.ui.api.actions.context.IActionContext;
import com.subx.general.ui.iapi.actions.ActionRegistry;
import com.subx.general.ui.iapi.config.ManagedMenuBar;
import com.subx.general.ui.iapi.config.MenuConfiguration;
import com.subx.general.ui.iapi.config.MenuManager;
import com.sytalin.core.api.QModelDocument;
import com.sytalin.core.api.view.QProjectedView;
import com.sytalin.core.iapi.QInternalModelDocument;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;
import com.sytalin.engine.iapi.QInternalModel;
import com.sytalin.engine.internal.Model;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.sytalin.ui.api.view.AbstractToolPane;
import com.sytalin.ui.api.view.QTabView;
import com.sytalin.ui.iapi.QInternalModelDocumentFrame;
import com.sytalin.ui.internal.Application;
import com.sytalin.ui.internal.browser.ModelBrowser;
import com.sytalin.ui.internal.spreadsheet.ModelingMatrixViewUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The window of a model document: the model browser on the left, a tab per open matrix view in
 * the middle and the tool panes on the right. Its menu bar is a managed menu bar named
 * "sytalin-window" with the menus File, Edit, Data and View.
 */
public class ModelFrame extends JFrame implements QInternalModelDocumentFrame
{
    public static final String MENU_BAR_NAME = "sytalin-window";

    private final QInternalModelDocument document;
    private final IndirectNotifier notifier = new IndirectNotifier();
    private final ManagedMenuBar menuBar = new ManagedMenuBar(MENU_BAR_NAME);
    private final JTabbedPane tabs = new JTabbedPane();
    private final JPanel toolArea = new JPanel();
    private final JSplitPane viewSplit;
    private final ModelBrowser browser;
    private final Map<QProjectedView, TabView> tabViews = new LinkedHashMap<>();
    private final Map<String, AbstractToolPane> toolPanes = new LinkedHashMap<>();
    private final Map<String, JPanel> toolPaneHolders = new LinkedHashMap<>();
    private final IActionContext actionContext = new FrameContext();
    private XSession session;
    private boolean browserFocused;
    private final AtomicBoolean refreshQueued = new AtomicBoolean();
    private final QModel.Listener modelListener = new QModel.ListenerAdapter()
    {
        @Override
        public void matrixDidRemove(QModel sender, QMatrix matrix)
        {
            if (SwingUtilities.isEventDispatchThread())
            {
                matrixRemoved(matrix);
            }
            else
            {
                SwingUtilities.invokeLater(() -> matrixRemoved(matrix));
            }
        }
    };

    public ModelFrame(QInternalModelDocument document, String title)
    {
        super(title);
        this.document = document;
        this.session = new XSession(document.getModelerRole());
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        browser = new ModelBrowser(document, title, node -> findUIForView(node.getView(), true).setSelected(true));
        browser.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusGained(FocusEvent e)
            {
                browserFocused = true;
            }

            /**
             * The browser's selection stays the context while another window (a menu, a dialog)
             * has the focus for a while, not once a part of this frame takes it.
             */
            @Override
            public void focusLost(FocusEvent e)
            {
                browserFocused = e.isTemporary();
            }
        });
        tabs.addChangeListener(e -> updateToolPanes());
        tabs.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                maybeShowTabMenu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                maybeShowTabMenu(e);
            }
        });

        toolArea.setLayout(new BoxLayout(toolArea, BoxLayout.Y_AXIS));
        toolArea.setVisible(false);
        viewSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabs, toolArea);
        viewSplit.setResizeWeight(1.0);
        JScrollPane browserScroller = new JScrollPane(browser);
        browserScroller.setPreferredSize(new Dimension(180, 400));
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, browserScroller, viewSplit);
        getContentPane().add(split, BorderLayout.CENTER);

        buildMenuBar();
        document.getModel().addListener(modelListener);
        setJMenuBar(menuBar);

        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosed(WindowEvent e)
            {
                for (TabView tab : new ArrayList<>(tabViews.values()))
                {
                    tab.getView().unwireFromViewLayer();
                }
                Application.instance().frameClosed(ModelFrame.this);
            }
        });
        setSize(1000, 700);
    }

    private void buildMenuBar()
    {
        JMenu file = new JMenu("File");
        file.setName("File");
        file.setMnemonic('F');
        JMenuItem newDocument = new JMenuItem("New");
        newDocument.addActionListener(e -> Application.instance().openNewDocument());
        file.add(newDocument);
        JMenuItem newMatrix = new JMenuItem("New Matrix");
        newMatrix.addActionListener(e -> newMatrix());
        file.add(newMatrix);
        JMenuItem deleteMatrix = new JMenuItem("Delete Matrix");
        deleteMatrix.addActionListener(e -> deleteMatrix());
        file.add(deleteMatrix);
        file.addSeparator();
        JMenuItem close = new JMenuItem("Close");
        close.addActionListener(e -> dispose());
        file.add(close);
        menuBar.add(file);

        JMenu edit = new JMenu("Edit");
        edit.setName("Edit");
        edit.setMnemonic('E');
        JMenuItem undo = new JMenuItem("Undo");
        undo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, getToolkit().getMenuShortcutKeyMaskEx()));
        undo.addActionListener(e -> {
            document.getUndoManager().undo();
            refreshViews();
        });
        edit.add(undo);
        JMenuItem redo = new JMenuItem("Redo");
        redo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, getToolkit().getMenuShortcutKeyMaskEx()));
        redo.addActionListener(e -> {
            document.getUndoManager().redo();
            refreshViews();
        });
        edit.add(redo);
        edit.addMenuListener(new ConfiguredItems(edit, edit.getItemCount()));
        menuBar.add(edit);

        JMenu data = new JMenu("Data");
        data.setName("Data");
        data.setMnemonic('D');
        menuBar.add(data);

        JMenu view = new JMenu("View");
        view.setName("View");
        view.setMnemonic('V');
        view.addMenuListener(new ConfiguredItems(view, 0));
        menuBar.add(view);
    }

    /**
     * Fills a menu, after its fixed items, with the items configured in MenuManager under
     * "sytalin-window/" and the menu's name, each time the menu opens.
     */
    private class ConfiguredItems implements MenuListener
    {
        private final JMenu menu;
        private final int fixedItems;

        ConfiguredItems(JMenu menu, int fixedItems)
        {
            this.menu = menu;
            this.fixedItems = fixedItems;
        }

        @Override
        public void menuSelected(MenuEvent e)
        {
            while (menu.getItemCount() > fixedItems)
            {
                menu.remove(fixedItems);
            }
            for (MenuConfiguration configuration : MenuManager.instance().getMenuConfigurations("sytalin-window/" + menu.getName()))
            {
                JMenuItem item = configuration.createComponent(actionContext);
                if (item != null)
                {
                    menu.add(item);
                }
            }
        }

        @Override
        public void menuDeselected(MenuEvent e)
        {
        }

        @Override
        public void menuCanceled(MenuEvent e)
        {
        }
    }

    /**
     * Takes the matrix of the selected tab out of the model.
     */
    private void deleteMatrix()
    {
        TabView tab = getSelectedTab();
        QMatrix matrix = tab == null || tab.getView().getDocumentView() == null ? null
            : tab.getView().getDocumentView().getMatrix();
        if (matrix != null && getModel() instanceof Model)
        {
            perform("Delete Matrix", () -> {
                ((Model)getModel()).removeMatrix(matrix);
                return null;
            });
        }
    }

    /**
     * Closes the views of a matrix taken out of the model.
     */
    private void matrixRemoved(QMatrix matrix)
    {
        for (Map.Entry<QProjectedView, TabView> entry : new ArrayList<>(tabViews.entrySet()))
        {
            if (entry.getKey().getMatrix() == matrix)
            {
                tabViews.remove(entry.getKey());
                hideTab(entry.getValue());
                entry.getValue().getView().unwireFromViewLayer();
            }
        }
        browser.refresh();
    }

    private void newMatrix()
    {
        QModel model = getModel();
        if (!(model instanceof QInternalModel) || !canInsertTable())
        {
            return;
        }
        QMatrix matrix = perform("New Matrix",
            () -> ((QInternalModel)model).createEmptyMatrix("Matrix " + (model.getMatrices().size() + 1)));
        findUIForView(document.getModelingMatrixViewFor(matrix), true).setSelected(true);
    }

    /**
     * Opens a tab for each matrix of the model.
     */
    public void openViews()
    {
        for (QMatrix matrix : getModel().getMatrices())
        {
            findUIForView(document.getModelingMatrixViewFor(matrix), true);
        }
        browser.refresh();
    }

    @Override
    public QModelDocument getDocument()
    {
        return document;
    }

    @Override
    public QInternalModelDocument getModelDocument()
    {
        return document;
    }

    @Override
    public QModel getModel()
    {
        return document.getModel();
    }

    @Override
    public JFrame getFrame()
    {
        return this;
    }

    @Override
    public IActionContext getActionContext()
    {
        return actionContext;
    }

    @Override
    public XSession getSession()
    {
        return session;
    }

    /**
     * Works in another session from now on; the listeners are told that the role changed.
     */
    public void setSession(XSession session)
    {
        this.session = session;
        for (QModelDocumentFrame.Listener l : notifier.getListenerArray(QModelDocumentFrame.Listener.class))
        {
            l.roleChanged(this);
        }
        refreshViews();
    }

    /**
     * Whether a new matrix can be put into the model.
     */
    public boolean canInsertTable()
    {
        return getModel().canAddMatrix();
    }

    /**
     * Performs the operation in the frame's session as one step of the document's undo history,
     * then shows the model again.
     */
    @Override
    public <T> T perform(String name, IOperation<T> operation)
    {
        try
        {
            return session.performOperation(() -> document.getUndoManager().perform(name, operation));
        }
        finally
        {
            refreshViews();
        }
    }

    @Override
    public ITransaction beginLongTransaction(String name)
    {
        return TransactionManager.instance().begin(name);
    }

    /**
     * Lays out the open views, the browser and the tool panes again, once the events being
     * handled now are done; further calls before then are merged into one.
     */
    public void refreshViews()
    {
        if (refreshQueued.compareAndSet(false, true))
        {
            SwingUtilities.invokeLater(this::doRefreshViews);
        }
    }

    private void doRefreshViews()
    {
        refreshQueued.set(false);
        for (TabView tab : tabViews.values())
        {
            if (tab.getView() instanceof ModelingMatrixViewUI)
            {
                ((ModelingMatrixViewUI)tab.getView()).refresh();
            }
            tab.setTitle(tab.getView().getDocumentView() == null ? tab.getTitle()
                : tab.getView().getDocumentView().getFullName());
        }
        browser.refresh();
        updateToolPanes();
    }

    @Override
    public QTabView findUIForView(QProjectedView view, boolean create)
    {
        TabView tab = tabViews.get(view);
        if (tab == null && create)
        {
            ModelingMatrixViewUI ui = ViewUIFactoryRegistry.instance()
                .getFactory(ViewUIFactoryRegistry.cModelingMatrixUIFactory).create();
            tab = new TabView(this, ui, view.getFullName());
            tabViews.put(view, tab);
            ui.install(this, tab, view);
            showTab(tab);
            browser.refresh();
        }
        return tab;
    }

    /**
     * The tab selected in the frame, or null when none is open.
     */
    public TabView getSelectedTab()
    {
        for (TabView tab : tabViews.values())
        {
            if (tabs.getSelectedComponent() == tab.getComponent())
            {
                return tab;
            }
        }
        return null;
    }

    boolean isTabShowing(TabView tab)
    {
        return tabs.indexOfComponent(tab.getComponent()) >= 0;
    }

    void showTab(TabView tab)
    {
        if (!isTabShowing(tab))
        {
            tabs.addTab(tab.getTitle(), Images.cModelingMatrixIcon, tab.getComponent(), tab.getToolTipText());
        }
    }

    void hideTab(TabView tab)
    {
        int index = tabs.indexOfComponent(tab.getComponent());
        if (index >= 0)
        {
            tabs.removeTabAt(index);
        }
    }

    void selectTab(TabView tab)
    {
        int index = tabs.indexOfComponent(tab.getComponent());
        if (index >= 0)
        {
            tabs.setSelectedIndex(index);
        }
    }

    void tabChanged(TabView tab)
    {
        int index = tabs.indexOfComponent(tab.getComponent());
        if (index >= 0)
        {
            tabs.setTitleAt(index, tab.getTitle());
            tabs.setToolTipTextAt(index, tab.getToolTipText());
        }
    }

    private void maybeShowTabMenu(MouseEvent e)
    {
        if (!e.isPopupTrigger())
        {
            return;
        }
        int index = tabs.indexAtLocation(e.getX(), e.getY());
        if (index >= 0)
        {
            tabs.setSelectedIndex(index);
        }
        JPopupMenu menu = new JPopupMenu();
        for (String actionName : TabWindowActionRegistry.getInstance().getContextActions())
        {
            Action action = ActionRegistry.instance().getAction(actionName, actionContext);
            if (action != null)
            {
                menu.add(new JMenuItem(action));
            }
        }
        TabView tab = getSelectedTab();
        if (tab != null)
        {
            if (menu.getComponentCount() > 0)
            {
                menu.addSeparator();
            }
            JMenuItem close = new JMenuItem("Close Tab");
            close.addActionListener(a -> hideTab(tab));
            menu.add(close);
        }
        menu.show(e.getComponent(), e.getX(), e.getY());
    }

    @Override
    public ModelBrowser getModelBrowser()
    {
        return browser;
    }

    @Override
    public boolean isToolPaneShowing(String id)
    {
        JPanel holder = toolPaneHolders.get(id);
        return holder != null && holder.getParent() == toolArea;
    }

    /**
     * Shows or hides the tool pane registered under the id with ToolPaneRegistry. The pane is made
     * and set up when it is first shown, if it can be shown in this frame.
     */
    @Override
    public void setToolPaneShowing(boolean showing, String id)
    {
        if (showing == isToolPaneShowing(id))
        {
            return;
        }
        if (showing)
        {
            AbstractToolPane pane = toolPanes.get(id);
            if (pane == null)
            {
                pane = ToolPaneRegistry.instance().create(id);
                if (pane == null || !pane.canShow(this))
                {
                    return;
                }
                pane.setup(this);
                toolPanes.put(id, pane);
                JPanel holder = new JPanel(new BorderLayout());
                JLabel title = new JLabel(ToolPaneRegistry.instance().getTitle(id));
                title.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
                holder.add(title, BorderLayout.NORTH);
                holder.add(pane, BorderLayout.CENTER);
                toolPaneHolders.put(id, holder);
            }
            toolArea.add(toolPaneHolders.get(id));
            pane.update();
        }
        else
        {
            toolArea.remove(toolPaneHolders.get(id));
        }
        toolArea.setVisible(toolArea.getComponentCount() > 0);
        if (toolArea.isVisible() && viewSplit.getDividerLocation() > viewSplit.getWidth() - 100)
        {
            viewSplit.setDividerLocation(Math.max(100, viewSplit.getWidth() - 300));
        }
        toolArea.revalidate();
        toolArea.repaint();
    }

    private void updateToolPanes()
    {
        for (AbstractToolPane pane : toolPanes.values())
        {
            pane.update();
        }
    }

    /**
     * Told by a view UI that what its action context gives has changed.
     */
    public void actionContextChanged(ModelingMatrixViewUI source, IActionContext.ContextChangeType type)
    {
        updateToolPanes();
    }

    /**
     * The frame's own objects: the frame, its document, the model and the session.
     */
    public <T> T getFrameInterface(Class<T> type)
    {
        if (type.isInstance(this))
        {
            return type.cast(this);
        }
        if (type.isInstance(document))
        {
            return type.cast(document);
        }
        if (type.isInstance(getModel()))
        {
            return type.cast(getModel());
        }
        if (type.isInstance(session))
        {
            return type.cast(session);
        }
        if (browserFocused && type.isInstance(browser.getSelection()))
        {
            return type.cast(browser.getSelection());
        }
        return null;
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
     * The context of the frame's menus: the frame's objects, then those of the selected tab's view,
     * then the browser's selection.
     */
    private class FrameContext implements IActionContext
    {
        @Override
        public <T> T getInterface(Class<T> type)
        {
            T found = getFrameInterface(type);
            if (found == null)
            {
                TabView tab = getSelectedTab();
                if (tab != null && tab.getView() instanceof ModelingMatrixViewUI)
                {
                    found = ((ModelingMatrixViewUI)tab.getView()).getLocalInterface(type);
                }
            }
            if (found == null && type.isInstance(browser.getSelection()))
            {
                found = type.cast(browser.getSelection());
            }
            return found;
        }

        @Override
        public <T> T perform(String name, IOperation<T> operation)
        {
            return ModelFrame.this.perform(name, operation);
        }
    }
}
