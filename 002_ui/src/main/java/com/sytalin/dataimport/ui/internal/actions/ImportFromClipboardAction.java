/*
 * Imports tabular data from the system clipboard into a new clipboard-text-data source, then opens
 * the dialog that configures that source. canImportFromClipboard decides availability within the
 * frame's session. The factory must exist, the model document must allow import, and the clipboard
 * must hold XML spreadsheet, CSV or tab-delimited content. doImportFromClipboard tries XML
 * spreadsheet data first, then CSV, then tab-delimited text, setting the delimiter to match. A
 * clipboard listener re-evaluates the enabled state on every clipboard change. PasteToImportAction
 * also calls both static methods.
 */
package com.sytalin.dataimport.ui.internal.actions;

import com.sytalin.core.iapi.QInternalModelDocument;
import com.sytalin.core.iapi.clipboard.CSVDataFlavor;
import com.sytalin.core.iapi.clipboard.TabDelimitedDataFlavor;
import com.sytalin.core.iapi.clipboard.XMLSpreadsheetDataFlavor;
import com.sytalin.core.iapi.data.RawSpreadsheetData;
import com.sytalin.dataimport.ui.internal.source.CreateDataSourcePane;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.sytalin.ui.api.general.QActionUtils;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.WeakReferenceListener;
import com.subx.general.core.iapi.SoftException;
import com.subx.general.core.iapi.clipboard.SystemClipboard;
import com.subx.general.core.iapi.config.ConfigurationException;
import com.subx.general.core.iapi.data.BufferedLineReader;
import com.subx.general.core.iapi.data.RawTextData;
import com.subx.general.core.iapi.role.CurrentSession;
import com.subx.general.core.iapi.util.ExceptionUtilities;
import com.subx.general.data.core.api.ITwoDimensionalDataSourceFactory;
import com.subx.general.data.core.iapi.TwoDimensionalDataSourceRegistry;
import com.subx.general.data.core.iapi.text.XClipboardText2DDataSource;
import com.subx.general.ui.api.actions.AbstractContextAction;
import com.subx.general.ui.api.actions.XAction;
import com.subx.general.ui.api.actions.XActionEvent;
import com.subx.general.ui.api.actions.context.IActionContext;
import com.subx.general.ui.iapi.dialogs.SubxDialog;
import com.subx.general.ui.iapi.dialogs.SubxOptionPane;

import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

/**
 * This action performs an import of data that is found in the system clipboard.
 */
public class ImportFromClipboardAction extends AbstractContextAction
{
    /**
     * Public so it can be read as the action's display name; setup applies it.
     */
    public static final String label = Messages.getString("ImportFromClipboardAction.ActionName");

    /**
     * Kept in a field and registered wrapped by WeakReferenceListener. Each clipboard change calls
     * fireUpdateStateChanged so the enabled state is asked again.
     */
    private IListener clipboardListener = new SystemClipboard.Listener()
    {
        @Override
        public void clipboardChanged(SystemClipboard sender)
        {
            fireUpdateStateChanged();
        }
    };

    public ImportFromClipboardAction()
    {
        SystemClipboard.instance().addListener(WeakReferenceListener.create(clipboardListener));
    }

    @Override
    public void setup(XAction action, Map<String, Object> settings) throws ConfigurationException
    {
        action.setName(label);
        action.setTooltip(Messages.getString("ImportFromClipboardAction.ActionTooltip"));
    }

    /**
     * Shared by performAction and isEnabled; it may return null, which both callers test.
     */
    protected QModelDocumentFrame getFrame(IActionContext context)
    {
        return QActionUtils.cInstance.getModelFrame(context);
    }

    @Override
    public void performAction(IActionContext context, XActionEvent event)
    {
        QModelDocumentFrame frame = getFrame(context);
        // The clipboard check is repeated because the content can differ from when isEnabled last
        // ran.
        if (frame != null && canImportFromClipboard(frame))
            doImportFromClipboard(frame);
    }

    /** 
     * Creates the clipboard text datasource and tries to pull data from the clipboard and place it therein.
     * Then, this method brings up the dialog for further configuring the datasource.
     * 
     * @param frame the frame to associate the operation with
     */
    public static void doImportFromClipboard(QModelDocumentFrame frame)
    {
        // Uses the same factory id that canImportFromClipboard checks for non-null.
        ITwoDimensionalDataSourceFactory<?> factory =
            TwoDimensionalDataSourceRegistry.instance().findFactory("clipboard-text-data");
        XClipboardText2DDataSource source = (XClipboardText2DDataSource)factory.create();
        RawTextData data = null;

        try
        {
            // First try to get an XML spreadsheet on the clipboard.
            data = RawSpreadsheetData.rawTextDataFromXMLSpreadsheetClipboard();
        }
        catch (Throwable t)
        {
            // Any failure reading XML data is reported with the root cause's message, both as a
            // SoftException and in a notify dialog. The import then stops without opening the
            // configuration dialog.
            Throwable rootCause = ExceptionUtilities.getRootCause(t);
            SoftException.raise(ImportFromClipboardAction.class, rootCause.getMessage(), rootCause);
            SubxOptionPane.showNotifyWithDetailsDialog(frame.getFrame(),
                Messages.getString("ImportFromClipboardAction.ErrorMessage"),
                Messages.getString("ImportFromClipboardAction.ErrorTitle"), rootCause.getMessage(), false);
            return;
        }

        // A null result means no XML spreadsheet was found, so delimited text is tried next.
        if (data != null)
        {
            // Set the XML spreadsheet data (as delimited text) on the datasource.
            source.setData(data);
        }
        else
        {
            BufferedLineReader reader = null;

            try
            {
                // Make a reader for an input stream on the non-XML data on the clipboard.
                if (CSVDataFlavor.clipboardContainsCSV())
                {
                    // CSV is checked before tab-delimited text, so content offering both is read
                    // as CSV with a comma delimiter.
                    reader = new BufferedLineReader(new InputStreamReader((InputStream)SystemClipboard.instance()
                        .getData(CSVDataFlavor.cCSVDataFlavor)));
                    source.setDelimiters(",");
                }
                else if (TabDelimitedDataFlavor.clipboardContainsTabDelimitedValues())
                {
                    // Tab-delimited text is read through the best text flavor's reader on the
                    // clipboard contents, with a tab delimiter.
                    reader = new BufferedLineReader(TabDelimitedDataFlavor.getBestTextFlavor()
                        .getReaderForText(SystemClipboard.instance().getContents()));
                    source.setDelimiters("\t");
                }
            }
            catch (UnsupportedFlavorException | IOException ufe)
            {
                // Flavor or I/O failures are rethrown unchecked with a localized message; unlike
                // the XML branch, no dialog is shown here.
                throw new RuntimeException(Messages.getString("ImportFromClipboardAction.ErrorMessage1"), ufe);
            }

            // Set the reader on the delimited text data on the datasource.
            source.setData(reader);
        }

        // The dialog is created on the frame and passed to CreateDataSourcePane with the frame,
        // the filled source and the factory's name.
        SubxDialog dialog = SubxDialog.createDialog(frame.getFrame(),
            Messages.getString("ImportFromClipboardAction.DialogTitle"), true);
        CreateDataSourcePane.showDataSourceConfigurationPane(dialog, frame, source, factory.getName());
    }

    @Override
    protected boolean isEnabled(IActionContext context)
    {
        QModelDocumentFrame frame = getFrame(context);
        return frame != null && canImportFromClipboard(frame);
    }
    
    public static boolean canImportFromClipboard(QModelDocumentFrame frame)
    {
        // The checks run inside the frame's session. Because && short-circuits, the clipboard is
        // probed only when the factory exists and the document allows import.
        return CurrentSession.performWithSession(frame.getSession(), () -> 
        {
            return TwoDimensionalDataSourceRegistry.instance().findFactory("clipboard-text-data") != null && 
                (frame.getModelDocument() != null && ((QInternalModelDocument)frame.getModelDocument()).canImportData()) && 
                    (XMLSpreadsheetDataFlavor.clipboardContainsXMLSpreadsheet() || CSVDataFlavor.clipboardContainsCSV() ||
                    TabDelimitedDataFlavor.clipboardContainsTabDelimitedValues());
        });
    }

    @Override
    public boolean runInTransaction()
    {
        // Returns false, so the framework does not run this action inside a transaction.
        return false;
    }

    @Override
    public boolean runSynchronously()
    {
        // Returns true; the configuration dialog opens within performAction.
        return true;
    }

}
