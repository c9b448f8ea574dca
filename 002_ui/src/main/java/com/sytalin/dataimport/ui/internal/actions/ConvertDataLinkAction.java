/*
 * Converts a matrix backed by a data link into an ordinary matrix in three stages. performAction
 * brings the matrix's tab forward and builds one DataLinkConverter, which every later stage
 * shares. prepareToConvert then runs the converter's analysis as an async task under the thread's
 * auth info. If that analysis returns problems, they are shown in a modal dialog. Only when the
 * list is empty, or the user confirms and no problem is an error, does performConversion run the
 * conversion as an async operation. Each stage after the first is queued on the frame with
 * invokeLater.
 */
package com.sytalin.dataimport.ui.internal.actions;

import com.sytalin.aggregation.core.api.AggregatorOperationFailedException;
import com.sytalin.core.api.problems.Problem;
import com.sytalin.core.api.view.QMatrixView;
import com.sytalin.core.iapi.QInternalModelDocument;
import com.sytalin.dataimport.core.iapi.convert.ConversionProblem;
import com.sytalin.dataimport.core.iapi.convert.DataLinkConverter;
import com.sytalin.datalink.core.api.QDataLink;
import com.sytalin.datalink.core.api.QDataLinkManager;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.sytalin.ui.api.browser.QModelBrowserUISelection;
import com.sytalin.ui.api.general.QActionUtils;
import com.sytalin.ui.api.view.QTabView;
import com.sytalin.ui.internal.general.Images;
import com.subx.general.core.api.ReturnState;
import com.subx.general.core.api.context.XThreadContext;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.data.core.api.auth.IAuthInfoContext;
import com.subx.general.ui.api.actions.AbstractContextAction;
import com.subx.general.ui.api.actions.XActionEvent;
import com.subx.general.ui.api.actions.context.IActionContext;
import com.subx.general.ui.api.actions.swing.AbstractSubxAction;
import com.subx.general.ui.api.actions.swing.SimpleAction;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.async.IAsyncTask;
import com.subx.general.ui.api.swing.XSwingUtilities;
import com.subx.general.ui.iapi.dialogs.DialogContentPane;
import com.subx.general.ui.iapi.dialogs.SubxDialog;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * This action converts a DataLink imported matrix into a normal matrix with input cells that originate from
 * the linked source data.
 */
public class ConvertDataLinkAction extends AbstractContextAction
{

    @Override
    public void performAction(IActionContext context, XActionEvent event)
    {
        // The frame is needed for the tab, the document and as owner of every later dialog and
        // progress display.
        QModelDocumentFrame frame = QActionUtils.cInstance.getModelFrame(context);
        QMatrixView view = context.getInterface(QMatrixView.class);
        // Without a matrix view nothing happens; isEnabled is also false in that case.
        if (view != null)
        {
            // Makes the tab holding the view visible before any progress or problem dialog
            // appears.
            QTabView tab = frame.findUIForView(view, true);
            tab.setVisible(true);
            QMatrix matrix = view.getProjection().getMatrix();
            QDataLink link = QDataLinkManager.cInstance.getLinkFor(matrix);
            // The converter keeps the document, matrix and link, and the same instance serves both
            // the analysis and the conversion.
            DataLinkConverter converter = DataLinkConverter.create(frame.getDocument(), matrix, link);
            // Analysis is queued with invokeLater, so performAction returns before it starts.
            XSwingUtilities.invokeLater(frame.getFrame(), () -> prepareToConvert(frame, converter));
        }
    }

    protected void prepareToConvert(QModelDocumentFrame frame, DataLinkConverter converter)
    {
        // AsyncUtilities.run shows the analysis message over the frame. The first lambda produces
        // the problem list from prepareToConvert with the thread's IAuthInfoContext, and the
        // second lambda receives that list as response.
        AsyncUtilities.run(frame.getFrame(), Messages.getString("ConvertDataLinkAction.AnalyzingProgress"),
                        IAsyncTask.create(() -> converter.prepareToConvert((IAuthInfoContext)XThreadContext.cInstance
                                        .getContextObject(IAuthInfoContext.class)), (response ->
                        {
                            // An empty list proceeds without any dialog; otherwise the dialog's
                            // answer decides. Example: one WARNING and the user presses OK gives
                            // true, while any ERROR gives false whatever is pressed.
                            boolean proceed = response.isEmpty();
                            if (!proceed)
                                proceed = showConversionProblems(frame.getFrame(), response);
                            // The conversion is queued as a separate event rather than run inside
                            // the response handler.
                            if (proceed)
                                XSwingUtilities.invokeLater(frame.getFrame(), () -> performConversion(frame, converter));
                        })));
    }

    /**
     * @param frame
     * @param response
     * @return true if the conversion should proceed
     */
    protected boolean showConversionProblems(JFrame frame, List<ConversionProblem> response)
    {
        // One ERROR-level problem is enough to block the conversion; INFO and WARNING problems
        // leave the choice to the user.
        boolean hasFatalErrors = response.stream().anyMatch(cp -> cp.getLevel() == Problem.Level.ERROR);
        // The result is read right after setVisible returns, which depends on this dialog showing
        // modally.
        SubxDialog dialog = SubxDialog.createDialog(frame, Messages.getString("ConvertDataLinkAction.ProblemsTitle"), true);
        DialogContentPane pane = new DialogContentPane(dialog);
        JPanel innerPanel = new JPanel(new MigLayout("insets dialog, gapy 6"));
        innerPanel.add(new JLabel(Messages.getString("ConvertDataLinkAction.ProblemsLabel")), "wrap 10");

        // More than five problems get a scroller. With six, the list goes into a pane with a
        // permanent vertical scrollbar, capped by hmax 300. Five or fewer are added directly with
        // no insets.
        boolean useScroller = response.size() > 5;
        JPanel problemPanel = new JPanel(new MigLayout(useScroller ? "insets 5" : "insets 0"));

        for (ConversionProblem prob : response)
        {
            Icon icon = getIcon(prob.getLevel());
            String message = prob.getMessage();
            // With a detail, the label uses HTML so the message and the detail appear on two
            // lines; otherwise the plain message is shown.
            if (prob.getDetail() != null)
                message = "<html>" + prob.getMessage() + "<br>" + prob.getDetail() + "</html>";
            JLabel label = new JLabel(message, icon, SwingConstants.LEFT);
            label.setIconTextGap(10);
            problemPanel.add(label, "wrap 10");
        }

        if (useScroller)
            innerPanel.add(new JScrollPane(problemPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), "pushx, growx, pushy, growy, hmax 300," +
                                                                              "wrap");
        else
            innerPanel.add(problemPanel, "pushx, growx, pushy, growy, wrap");

        // The content sits in the centre and the button panel goes to the south in either branch
        // below.
        pane.add(innerPanel, BorderLayout.CENTER);

        // With errors, only a Cancel button is offered and a stop message is shown; otherwise an
        // instruction label and the default button panel are added.
        if (hasFatalErrors)
        {
            innerPanel.add(new JLabel(Messages.getString("ConvertDataLinkAction.StopConversionMessage")),
                            "gapy 10, wrap 10");

            // The button panel holds only Cancel, bound to the pane's own cancel action.
            pane.add(pane.createButtonPanel(new AbstractSubxAction[]{
                            new SimpleAction(Messages.getString("ConvertDataLinkAction.CancelLabel"), pane::performCancelAction)},
                            "cancel"), BorderLayout.SOUTH);
        }
        else
        {
            innerPanel.add(new JLabel(Messages.getString("ConvertDataLinkAction.OKInstructon")), "gapy 10, wrap 10");
            pane.add(pane.createButtonPanel(), BorderLayout.SOUTH);
        }

        dialog.setContentPane(pane);
        dialog.pack();
        dialog.centerToOwner();
        dialog.setVisible(true);

        // The dialog's OK alone is not enough: any fatal error makes the result false.
        boolean proceed = dialog.getDialogState().result == ReturnState.State.OK;
        return !hasFatalErrors && proceed;
    }

    /**
     * Maps INFO, WARNING and ERROR to their images; any other level yields null, giving a label
     * without an icon.
     */
    private Icon getIcon(Problem.Level level)
    {
        Images images = Images.instance();
        switch (level)
        {
            case INFO:
                return images.getIcon("ProblemInfo.png");
            case WARNING:
                return images.getIcon("ProblemWarning.png");
            case ERROR:
                return images.getIcon("ProblemError.png");
            default:
                return null;
        }
    }

    protected void performConversion(QModelDocumentFrame frame, DataLinkConverter converter)
    {
        // Runs converter.performConversion as an async operation with the progress message,
        // passing the frame as the operation's context.
        AsyncUtilities.runOperation(frame.getFrame(), Messages.getString("ConvertDataLinkAction.ProgressMessage"),
                        frame, (VoidOperation)() -> {converter.performConversion();});
    }

    @Override
    protected void handleException(Throwable exception)
    {
        // Any exception that reaches the action is rethrown wrapped in
        // AggregatorOperationFailedException instead of being handled here.
        throw new AggregatorOperationFailedException(exception);
    }

    @Override
    public boolean runSynchronously()
    {
        // performAction itself runs synchronously; the long steps still go through AsyncUtilities.
        return true;
    }

    @Override
    protected boolean isEnabled(IActionContext context)
    {
        boolean enable = false;
        QMatrixView view = null;
        QModelBrowserUISelection browserSelection = context.getInterface(QModelBrowserUISelection.class);
        // Selecting more than one browser node disables the action whatever view is in context.
        if (browserSelection != null && browserSelection.getSelectedNodes().size() > 1)
            return false;
        
        view = context.getInterface(QMatrixView.class);
        
        if (view != null)
        {
            // enable only if the matrix is linked to a data source and the document allows importing data
            QDataLink link = QDataLinkManager.cInstance.getLinkFor(view.getProjection().getMatrix());
            // The document is cast to reach canImportData; a null document leaves the action
            // disabled.
            QInternalModelDocument doc = (QInternalModelDocument)view.getModelDocument();
            enable = link != null && doc != null && doc.canImportData();
        }

        return enable;
    }

    @Override
    public boolean runInTransaction()
    {
        // Returns false, so the framework does not run this action inside a transaction.
        return false;
    }
}
