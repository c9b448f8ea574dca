/*
 * Adds a data-import submenu to the Data menu of each model document frame when a document opens.
 * install hooks an application listener. For each opened frame that has a document, the listener
 * installs the menu from that document's data source registry. For each two-dimensional source
 * provider, and then for clipboard import, it replaces any earlier action setting and menu
 * configuration of the same name, registers new ones, and inserts a menu item. All these menu
 * configuration changes run inside one batch.
 */
package com.sytalin.dataimport.ui.internal;

import com.sytalin.dataimport.core.api.DataSourceProvider;
import com.sytalin.dataimport.core.api.QDataSourceRegistry;
import com.sytalin.dataimport.core.internal.DataSourceRegistry;
import com.sytalin.dataimport.ui.internal.actions.ImportFromClipboardAction;
import com.sytalin.dataimport.ui.internal.actions.TwoDimensionalDataSourceAction;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.sytalin.ui.internal.Application;
import com.subx.document.ui.api.XDocumentApplicationUI;
import com.subx.document.ui.api.XDocumentFrame;
import com.subx.document.ui.iapi.XInternalDocumentApplicationUI;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.ui.iapi.actions.ActionConfiguration;
import com.subx.general.ui.iapi.actions.ActionRegistry;
import com.subx.general.ui.iapi.actions.ContextActionWrapper;
import com.subx.general.ui.iapi.config.ManagedMenuBar;
import com.subx.general.ui.iapi.config.MenuConfiguration;
import com.subx.general.ui.iapi.config.MenuManager;
import com.subx.general.ui.iapi.widgets.InspectorMenuItem;

import javax.swing.JComponent;
import javax.swing.JMenu;

public class DataImportMenuManager
{
    /**
     * Path of the host's Data menu in the frame's managed menu bar.
     */
    private static final String DATA_MENU_PATH = "sytalin-window/Data";

    /**
     * Menu configuration path under which each import entry is put; the action name is appended to
     * it when an old entry is removed.
     */
    private static final String EUX_DATA_MENU_PATH = "EUX_Panels/Files & Content/Import Data from/";

    /**
     * Component name used both to find an existing submenu and to name a new one, so each Data
     * menu gets at most one.
     */
    private static final String DATA_IMPORT_MENU = "data_import_menu";

    private static DataImportMenuManager sInstance = new DataImportMenuManager();

    public static DataImportMenuManager getInstance()
    {
        return sInstance;
    }

    //-----------------------------------------------------------------------

    private class ApplicationListener extends XInternalDocumentApplicationUI.ListenerAdapter
    {
        /**
         * Assumes every opened frame is a QModelDocumentFrame; frames without a document get no
         * menu.
         */
        @Override
        public void uiApplicationDocumentOpened(XDocumentApplicationUI sender, XDocumentFrame document)
        {
            QModelDocumentFrame frame = (QModelDocumentFrame)document;

            if (frame.getDocument() != null) {
                frame.getDocument().addListener(this);
                installDataImportMenu(frame);
            }
        }
    }

    //-----------------------------------------------------------------------

    private DataImportMenuManager()
    {
    }

    public void install(Application application)
    {
        // Each call adds another listener, so repeated installs would build the menu more than
        // once per document.
        application.addListener(new ApplicationListener());
    }

    //-----------------------------------------------------------------------

    public void installDataImportMenu(QModelDocumentFrame frame)
    {
        QDataSourceRegistry      registry;

        // Each document has its own registry, so the providers listed can differ between frames.
        registry = DataSourceRegistry.getRegistry(frame.getDocument());

        // Assumes the frame's menu bar is a ManagedMenuBar.
        ManagedMenuBar menuBar = (ManagedMenuBar)frame.getFrame().getJMenuBar();

        addTwoDimensionalSourceMenuItems(frame, menuBar, registry);
    }

    private void addTwoDimensionalSourceMenuItems(QModelDocumentFrame frame, ManagedMenuBar menuBar, QDataSourceRegistry registry)
    {
        JComponent dataMenu = menuBar.getMenuFromPath(DATA_MENU_PATH);
        JComponent menu = menuBar.getMenuFromComponent(dataMenu, DATA_IMPORT_MENU, false);
        // The submenu is created only when missing and is placed at index 0, at the top of the
        // Data menu.
        if (menu == null) {
            String    label;

            label = Messages.getString("DataImportMenuManager.MenuLabel"); //$NON-NLS-1$
            menu = new JMenu(label);
            ((JMenu)menu).setMnemonic('D');
            menu.setName(DATA_IMPORT_MENU);
            dataMenu.add(menu, 0);
        }

        // Opens a batch that endBatchChanges closes once both the provider loop and the clipboard
        // entry are done.
        MenuManager.instance().beginBatchChanges();

        // Insertion index: providers take indices 0 to n-1 in registry order, and clipboard import
        // takes n. Example: 3 providers go at 0, 1 and 2, and clipboard goes at 3, ahead of any
        // items the submenu already had.
        int ct = 0;
        for (DataSourceProvider<ITwoDimensionalDataSource> provider : registry.get2DDataSourceProviders()) {
            // The provider label is also the action name, so two providers with the same label
            // share one name and the later setting replaces the earlier one.
            String    actionName = provider.getLabel();

            // Old entries are removed before new ones are put, so installing in another frame
            // replaces the registration instead of adding a second one.
            MenuManager.instance().removeMenuConfiguration(EUX_DATA_MENU_PATH + actionName);
            ActionRegistry.instance().removeSettings(actionName);

            ActionConfiguration      setting = new ActionConfiguration();
            setting.setActionClass(TwoDimensionalDataSourceAction.class);
            // The action reads its provider from this config key.
            setting.addConfigInfo(TwoDimensionalDataSourceAction.DATA_SOURCE_PROVIDER_KEY, provider);

            ActionRegistry.instance().putSettings(actionName, setting);
            MenuManager.instance().putMenuConfiguration(MenuConfiguration.createMenuItem(provider.getLabel(), actionName), EUX_DATA_MENU_PATH);
            // The action is bound to this frame's action context.
            menu.add(new InspectorMenuItem(ActionRegistry.instance().getAction(actionName, frame.getActionContext())), ct++);
        }

        // now create one for clipboard
        String actionName = ImportFromClipboardAction.label;
        MenuManager.instance().removeMenuConfiguration(EUX_DATA_MENU_PATH + actionName);
        ActionRegistry.instance().removeSettings(actionName);

        ActionConfiguration      setting = new ActionConfiguration();
        setting.setActionClass(ImportFromClipboardAction.class);
        ActionRegistry.instance().putSettings(actionName, setting);
        // The wrapped action is made before its menu configuration because the configuration uses
        // the action's name as its label.
        ContextActionWrapper<?>  wrappedAction = ActionRegistry.instance().getAction(actionName, frame.getActionContext());
        MenuConfiguration menuItem = MenuConfiguration.createMenuItem(wrappedAction.getName(), actionName);
        MenuManager.instance().putMenuConfiguration(menuItem, EUX_DATA_MENU_PATH);
        
        MenuManager.instance().endBatchChanges();
        
        // Added after the batch closes, at index ct, right below the provider items.
        menu.add(new InspectorMenuItem(wrappedAction), ct);
    }
}
