// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.ui.internal;

import com.subx.general.ui.api.actions.AbstractContextAction;
import com.subx.general.ui.api.actions.XActionEvent;
import com.subx.general.ui.api.actions.context.IActionContext;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.ui.iapi.UpdateWorker;
import com.sytalin.core.api.view.QMatrixView;
import com.sytalin.ui.api.QModelDocumentFrame;

import java.util.List;

/**
 * Updates the matrix of the view from its data source; what fails is shown to the user.
 */
public class UpdateDataAction extends AbstractContextAction
{
    /**
     * @return the aggregation side of the view's matrix when it has a data source, else null
     */
    private static QAggregationMatrix getMatrix(IActionContext context)
    {
        QMatrixView view = context.getInterface(QMatrixView.class);
        QAggregationMatrix matrix = view == null ? null : QAggregationMatrix.getAggregationMatrix(view.getMatrix());
        return matrix == null || matrix.getDataSource() == null ? null : matrix;
    }

    @Override
    protected boolean isEnabled(IActionContext context)
    {
        return getMatrix(context) != null;
    }

    @Override
    public void performAction(IActionContext context, XActionEvent event)
    {
        QAggregationMatrix matrix = getMatrix(context);
        if (matrix != null)
        {
            UpdateWorker.updateMatrices(context.getInterface(QModelDocumentFrame.class), List.of(matrix));
        }
    }
}
