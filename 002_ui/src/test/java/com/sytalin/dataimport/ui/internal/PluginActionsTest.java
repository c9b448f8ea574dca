package com.sytalin.dataimport.ui.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.subx.general.ui.iapi.actions.ActionRegistry;
import com.subx.general.ui.iapi.config.MenuConfiguration;
import com.subx.general.ui.iapi.config.MenuManager;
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
import com.sytalin.ui.internal.Application;
import com.sytalin.ui.internal.general.ModelFrame;
import com.sytalin.ui.internal.general.TabWindowActionRegistry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * The plug-in's start joins its actions and its tool pane to the host's menus.
 */
class PluginActionsTest
{
    private static final com.sytalin.dataimport.core.internal.Plugin core =
        new com.sytalin.dataimport.core.internal.Plugin();
    private static final Plugin ui = new Plugin();
    private static final AtomicReference<ModelFrame> frame = new AtomicReference<>();

    @BeforeAll
    static void start() throws Exception
    {
        core.start();
        ui.start();
        SwingUtilities.invokeAndWait(() -> frame.set(Application.instance().openNewDocument()));
    }

    @AfterAll
    static void stop() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> frame.get().getFrame().dispose());
        ui.stop();
        core.stop();
    }

    @Test
    void actionsAreOfferedWhereTheirJobsAre() throws Exception
    {
        assertEquals(Map.of("Ungroup", AggregationUngroupAction.class,
            "QuantizedCategoryReadOnly", QuantizedCategoryReadOnlyAction.class,
            "CategorySetDataImport", CategorySetDataImportAction.class,
            "HideItemCategory", HideItemCategoryAction.class), actionsAt("Category"));
        Map<String, Class<?>> itemActions = actionsAt("Item");
        assertEquals(ConfigureImportDescriptorAction.class, itemActions.get("ConfigureImportDescriptor"));
        assertEquals(RemoveImportDescriptorAction.class, itemActions.get("RemoveImportDescriptor"));
        assertEquals(AggregationUngroupAction.class, itemActions.get("Ungroup"));
        assertEquals(actionsAt("Item").get("ConfigureImportDescriptor"), actionsAt("ItemDescriptor").get("ConfigureImportDescriptor"));
        assertEquals(PasteToImportAction.class, actionsAt("sytalin-window/Edit").get("EditPaste"));
        List<String> tabActions = TabWindowActionRegistry.getInstance().getContextActions();
        assertTrue(tabActions.containsAll(List.of("ToggleConfigureDataMatrix", "ConvertDataLink")));
        assertEquals(ToggleConfigureDataMatrixAction.class, providerOf("ToggleConfigureDataMatrix"));
        assertEquals(ConvertDataLinkAction.class, providerOf("ConvertDataLink"));
    }

    @Test
    void viewMenuShowsTheDataBrowserPane() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            JMenu view = frame.get().getFrame().getJMenuBar().getMenu(3);
            assertEquals("View", view.getName());
            view.setSelected(true);
            JMenuItem item = view.getItem(0);
            assertEquals(ShowDataBrowserPaneAction.class, providerOf(item.getName()));
            // A new model has no sources, but may use them: the pane can be shown.
            assertTrue(item.isEnabled());
            assertFalse(frame.get().isToolPaneShowing(ShowDataBrowserPaneAction.cDataBrowserToolPane));
            item.doClick();
            assertTrue(frame.get().isToolPaneShowing(ShowDataBrowserPaneAction.cDataBrowserToolPane));
        });
    }

    private static Map<String, Class<?>> actionsAt(String path)
    {
        return MenuManager.instance().getMenuConfigurations(path).stream().filter(c -> !c.isMenu())
            .collect(Collectors.toMap(MenuConfiguration::getActionName, c -> providerOf(c.getActionName())));
    }

    private static Class<?> providerOf(String actionName)
    {
        return ActionRegistry.instance().getAction(actionName, frame.get().getActionContext()).getProvider().getClass();
    }
}
