package com.sytalin.dataimport.ui.internal.matrix;

import com.sytalin.ui.iapi.spreadsheet.QInternalSpreadsheetComponent;
import com.subx.general.core.api.factory.IFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 *
 * Handles additional components that need to be installed/uninstalled inside the DataImport matrix view UI.
 * This component separates extensions from base.
 *
 */
public class DataImportMatrixUIButtonManager {

    /**
     * Shared by every manager; a manager only sees factories registered before it was constructed.
     */
    private static List<IFactory<Client>> registeredFactories = new ArrayList<>();

    public static final void registerClientFactory(IFactory<Client> clientFactory) {
        registeredFactories.add(clientFactory);
    }

    private List<Client> clients;
    private DataImportMatrixViewUI parent;

    public DataImportMatrixUIButtonManager(DataImportMatrixViewUI parent) {
        this.parent = parent;

        // One client per factory, in registration order, made once per manager; later
        // registrations don't reach this manager.
        clients = registeredFactories.stream()
                .map(IFactory::create)
                .collect(Collectors.toList());
    }

    private QInternalSpreadsheetComponent getComponent() {
        return parent.getSpreadsheetComponent();
    }

    /**
     * Installs all clients' panels.
     * 
     * @param inConfigure if true install buttons that appear in configuration mode,
     *            otherwise install buttons that appear in the spreadsheet.
     */
    public void addButtonsIfNeeded(boolean inConfigure) {
        for (Client client : clients) {
            // The component is looked up on each call, not kept from the constructor, because the
            // manager is built inside the view's constructor.
            client.installButtons(getComponent(), inConfigure);
        }
    }
    
    /**
     * Calls uninstall on all clients' panels.
     */
    public void removeButtonsIfNotNeeded(boolean inConfigure) {
        // Each client is asked to uninstall whether or not it installed anything.
        for (Client client : clients) {
            client.uninstallButtons(getComponent(), inConfigure);
        }
    }

    /**
     * A client represents something that needs to have buttons installed inside the spreadsheet component.
     */
    public interface Client {
        /** Install client buttons inside the spreadsheetComponent.
         * 
         * @param inConfigure whether to install buttons that show up within the spreadsheet ("spreadsheet mode")
         * or install buttons that show up within the configuration pane ("configuration mode")
         */
        void installButtons(QInternalSpreadsheetComponent spreadsheetComponent, boolean inConfigure);

        /** Remove client buttons inside the spreadsheetComponent.
         * 
         * @param inConfigure whether to remove buttons that show up within the spreadsheet ("spreadsheet mode")
         * or remove buttons that show up within the configuration pane ("configuration mode")
         */
        void uninstallButtons(QInternalSpreadsheetComponent spreadsheetComponent, boolean inConfigure);
    }
}
