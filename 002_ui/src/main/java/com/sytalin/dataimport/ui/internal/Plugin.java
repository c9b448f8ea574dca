/*
 * Plugin startup for the data import UI. start installs the two menu managers and registers data
 * source panels by type key, a matrix view factory, tree browsers for SQL and two-dimensional
 * sources, tab context actions, menu actions and the data browser tool pane. For each opened
 * document, it splits the SQL sources flagged during warmup, either at once or after a role change
 * grants permission. It also attaches one shared listener that offers to remove a data source once
 * its last query reference is gone. stop does nothing.
 */
package com.sytalin.dataimport.ui.internal;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.XTwoDimensionalDataAggregatedDataSource;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.sql.XSQLAggregatedDataSource;
import com.sytalin.aggregation.core.internal.AggregationMatrixWarmup;
import com.sytalin.aggregation.core.internal.sql.SQLAggregatedDataSource;
import com.sytalin.core.api.QModelDocument;
import com.sytalin.dataimport.ui.api.XDataSourcePanelRegistry;
import com.sytalin.dataimport.ui.iapi.source.IDataSourceTreeBrowser;
import com.sytalin.dataimport.ui.internal.actions.AggregationUngroupAction;
import com.sytalin.dataimport.ui.internal.actions.CategorySetDataImportAction;
import com.sytalin.dataimport.ui.internal.actions.ConfigureImportDescriptorAction;
import com.sytalin.dataimport.ui.internal.actions.ConvertDataLinkAction;
import com.sytalin.dataimport.ui.internal.actions.HideItemCategoryAction;
import com.sytalin.dataimport.ui.internal.actions.PasteToImportAction;
import com.sytalin.dataimport.ui.internal.actions.QuantizedCategoryReadOnlyAction;
import com.sytalin.dataimport.ui.internal.actions.RemoveImportDescriptorAction;
import com.sytalin.dataimport.ui.internal.actions.ShowDataBrowserPaneAction;
import com.sytalin.dataimport.ui.internal.actions.ToggleConfigureDataMatrixAction;
import com.sytalin.dataimport.ui.internal.matrix.DataImportMatrixUIFactory;
import com.sytalin.dataimport.ui.internal.source.jdbc.DatabaseDataSourcePanel;
import com.sytalin.dataimport.ui.internal.source.matrix.MatrixDataSourcePanel;
import com.sytalin.dataimport.ui.internal.source.text.Text2DDataSourcePanel;
import com.sytalin.dataimport.ui.internal.source.xml.XMLDataSourcePanel;
import com.sytalin.dataimport.ui.internal.sql.SQLDataSourceTreeBrowser;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.sytalin.ui.internal.Application;
import com.sytalin.ui.internal.general.TabWindowActionRegistry;
import com.sytalin.ui.internal.general.ToolPaneRegistry;
import com.sytalin.ui.internal.general.ViewUIFactoryRegistry;
import com.subx.document.ui.api.XDocumentApplicationUI;
import com.subx.document.ui.api.XDocumentFrame;
import com.subx.framework.IPlugin;
import com.subx.general.core.api.notification.WeakReferenceListener;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.iapi.factory.GenericFactory;
import com.subx.general.ui.api.swing.SOptionPane;
import com.subx.general.ui.iapi.actions.ActionConfiguration;
import com.subx.general.ui.iapi.actions.ActionRegistry;
import com.subx.general.ui.iapi.config.MenuConfiguration;
import com.subx.general.ui.iapi.config.MenuManager;
import com.subx.general.ui.iapi.progress.InvokeLaterRunner;

import java.text.MessageFormat;
import java.util.Set;

import javax.swing.JOptionPane;

public class Plugin implements IPlugin
{
    /**
     * One instance, held in the static field below, serves all documents. Both model events and
     * manager events lead to checkForLastRemoval.
     */
    private static class QueryRemovalListener
        extends       QModel.ListenerAdapter
        implements    XAggregatedDataSourceManager.Listener
    {
        @Override
        public void queryUnlinked(XAggregatedDataSourceManager manager, QAggregationMatrix query, IAggregatedDataSource source)
        {
            checkForLastRemoval(manager, source);
        }

        @Override
        public void matrixDidRemove(QModel sender, QMatrix matrix)
        {
            // Finds the manager of the sending model and the source of the removed matrix's
            // aggregation matrix.
            checkForLastRemoval(XAggregatedDataSourceManager.cFactory.getManager(sender), QAggregationMatrix.getAggregationMatrix(matrix).getSource());
        }

        private void checkForLastRemoval(XAggregatedDataSourceManager manager, IAggregatedDataSource source)
        {
            // Asks only when the source exists, the manager still holds an equivalent one, and no
            // references remain. Example: with two queries on a source, unlinking the first leaves
            // one reference and nothing happens; unlinking the second leaves none and the user is
            // asked.
            if (source != null && manager.hasEquivalentDataSource(source) && manager.getReferences(source).isEmpty()) {
                QModelDocument doc = Application.instance().getDocumentForModel(manager.getModel());
                QModelDocumentFrame frame = Application.instance().getUIForDocument(doc, true);

                // The confirmation is posted for later instead of being shown inside the change
                // notification.
                InvokeLaterRunner.invokeLater(frame.getFrame(), () -> {
                    if (SOptionPane.showConfirmDialog(frame.getFrame(),
                                                      MessageFormat.format(Messages.getString("Plugin.RemovedLastSourceMsg"), source.getLabel()), //$NON-NLS-1$
                                                      Messages.getString("Plugin.RemoveQuestion"), //$NON-NLS-1$
                                                      JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        // The removal runs through frame.perform under the undo name from the
                        // messages.
                        frame.perform(Messages.getString("Plugin.RemoveSourceUndoName"), (VoidOperation)() -> manager.removeDataSource(source)); //$NON-NLS-1$
                    }
                });
            }
        }
    }

    //-------------------------------------------------------------------

    static XAggregatedDataSourceManager.Listener QUERY_REMOVAL_LISTENER = new QueryRemovalListener();

    //-------------------------------------------------------------------


    @Override
    public void start() throws Exception
    {
        // Each manager adds its own application listener.
        DataImportMenuManager.getInstance().install(Application.instance());
        SummarizerMenuManager.getInstance().install(Application.instance());


        // initialize the data source panel registry
        XDataSourcePanelRegistry.getInstance().register("text-data-source", GenericFactory.create(Text2DDataSourcePanel.class)); //$NON-NLS-1$
        // The fixed-width and clipboard text keys reuse the text panel class, each with its own
        // factory.
        XDataSourcePanelRegistry.getInstance().register("fixed-width-data-source", GenericFactory.create(Text2DDataSourcePanel.class)); //$NON-NLS-1$
        XDataSourcePanelRegistry.getInstance().register("clipboard-text-data", GenericFactory.create(Text2DDataSourcePanel.class)); //$NON-NLS-1$
        XDataSourcePanelRegistry.getInstance().register("jdbc-data-source", GenericFactory.create(DatabaseDataSourcePanel.class)); //$NON-NLS-1$
        XDataSourcePanelRegistry.getInstance().register("matrix-data-source", GenericFactory.create(MatrixDataSourcePanel.class)); //$NON-NLS-1$        
        XDataSourcePanelRegistry.getInstance().register("xml-data-source", GenericFactory.create(XMLDataSourcePanel.class)); //$NON-NLS-1$  
              
        // register a matrix view factory
        ViewUIFactoryRegistry.instance().register("com.sytalin.ui.ModelingMatrixUIFactory", new DataImportMatrixUIFactory ()); //$NON-NLS-1$
        
        // Aggregation browsers for document view
        IDataSourceTreeBrowser.cRegistry.register(XSQLAggregatedDataSource.class, SQLDataSourceTreeBrowser.class);
        // Two-dimensional aggregated sources are shown with the column store browser.
        IDataSourceTreeBrowser.cRegistry.register(XTwoDimensionalDataAggregatedDataSource.class,
                                                  ColumnStoreDataSourceTreeBrowser.class);
        // Runs once for each document opened after start.
        Application.instance().addListener(new XDocumentApplicationUI.ListenerAdapter() {
            @Override
            public void uiApplicationDocumentOpened(XDocumentApplicationUI sender, XDocumentFrame document)
            {
                QModelDocument doc = (QModelDocument)document.getDocument();
                // The warmup puts this set on the document; a null or empty set means there is
                // nothing to split.
                Set<SQLAggregatedDataSource> sources = doc.get(AggregationMatrixWarmup.DATA_SOURCES_NEEDING_SPLIT);


                if (sources != null && !sources.isEmpty()) {
                    // Permission is checked only against the first source in the set.
                    if (IAggregatedDataSource.cCanModifyDataSource.checkPermission(sources.iterator().next(), null)) {
                        new SQLDataSourceTableSplitter().splitDataSources (document.getFrame(), doc);
                    }
                    else {
                        // Without permission, the split waits for a role change that grants it;
                        // then this listener is done.
                        document.addListener(new QModelDocumentFrame.ListenerAdapter() {
                            @Override
                            public void roleChanged(QModelDocumentFrame sender)
                            {
                                // The listener removes itself before splitting, so the split runs
                                // at most once. While permission is still missing, it stays
                                // registered.
                                if (IAggregatedDataSource.cCanModifyDataSource.checkPermission(sources.iterator().next(), null)) {
                                    sender.removeListener(this);
                                    checkAgain(sender);
                                }
                            }
                        });
                    }
                }

                // The same listener is attached, through weak reference wrappers, to both the
                // model (matrix removal) and its data source manager (query unlinking), whether or
                // not a split was needed.
                doc.getModel().addListener(WeakReferenceListener.create(QUERY_REMOVAL_LISTENER));
                XAggregatedDataSourceManager.cFactory.getManager(doc.getModel()).addListener(WeakReferenceListener.create(QUERY_REMOVAL_LISTENER));
            }

            // retries the split once the frame's role has changed
            void checkAgain(QModelDocumentFrame documentFrame)
            {
                // Reads the document again from the frame passed to roleChanged.
                QModelDocument doc = documentFrame.getDocument();

                new SQLDataSourceTableSplitter().splitDataSources(documentFrame.getFrame(), doc);
            }

        });

        // Marks these action names as context actions of tab windows.
        TabWindowActionRegistry.getInstance().registerContextAction("com.sytalin.aggregation.ui.UpdateData");
        TabWindowActionRegistry.getInstance().registerContextAction("ToggleConfigureDataMatrix");
        TabWindowActionRegistry.getInstance().registerContextAction("ConvertDataLink");

        // The actions of import matrices, offered in the menus where their jobs are. "Ungroup" and
        // "EditPaste" replace the host's own actions of those names.
        registerAction("ToggleConfigureDataMatrix", ToggleConfigureDataMatrixAction.class);
        // With no menu paths, only the action setting is registered and no menu item is added.
        registerAction("ConvertDataLink", ConvertDataLinkAction.class);
        registerAction("EditPaste", PasteToImportAction.class);
        // Category/ puts these actions among the category commands.
        registerAction("Ungroup", AggregationUngroupAction.class, "Category/");
        registerAction("QuantizedCategoryReadOnly", QuantizedCategoryReadOnlyAction.class, "Category/");
        registerAction("CategorySetDataImport", CategorySetDataImportAction.class, "Category/");
        registerAction("HideItemCategory", HideItemCategoryAction.class, "Category/");
        // Two paths give this action a menu item in both the Item and ItemDescriptor menus.
        registerAction("ConfigureImportDescriptor", ConfigureImportDescriptorAction.class, "Item/", "ItemDescriptor/");
        registerAction("RemoveImportDescriptor", RemoveImportDescriptorAction.class, "Item/", "ItemDescriptor/");
        registerAction("ShowDataBrowserPane", ShowDataBrowserPaneAction.class, "sytalin-window/View/");
        // The tool pane gets a localized title and a factory that creates a DataBrowserPane.
        ToolPaneRegistry.instance().register(ShowDataBrowserPaneAction.cDataBrowserToolPane,
            Messages.getString("Plugin.ShowDataBrowserPane"), GenericFactory.create(DataBrowserPane.class));
    }

    /**
     * Puts the action's settings, with its label, under its name and a menu item for it at each
     * menu path, as DataImportMenuManager does for the import actions.
     */
    private static void registerAction(String actionName, Class<?> actionClass, String... menuPaths)
    {
        // The message key is "Plugin." plus the action name, for example "Plugin.Ungroup". The
        // label is stored under "label" and is also used as the menu item text.
        String label = Messages.getString("Plugin." + actionName);
        ActionConfiguration setting = new ActionConfiguration();
        setting.setActionClass(actionClass);
        setting.addConfigInfo("label", label);
        ActionRegistry.instance().putSettings(actionName, setting);
        // If menuPaths is empty, the loop is skipped.
        for (String menuPath : menuPaths) {
            MenuManager.instance().putMenuConfiguration(MenuConfiguration.createMenuItem(label, actionName), menuPath);
        }
    }

    //-------------------------------------------------------------------

    @Override
    public void stop() throws Exception
    {
    }

    //-------------------------------------------------------------------

    @Override
    public String getId()
    {
        return "com.sytalin.dataimport.ui"; //$NON-NLS-1$
    }
}
