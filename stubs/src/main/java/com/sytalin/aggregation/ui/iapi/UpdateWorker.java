// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.ui.iapi;

import com.subx.general.ui.api.swing.SOptionPane;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.iapi.UpdateError;
import com.sytalin.aggregation.core.iapi.UpdateUtilities;
import com.sytalin.ui.api.QModelDocumentFrame;

import java.util.List;
import java.util.stream.Collectors;
import javax.swing.SwingUtilities;

/**
 * Updates matrices for a frame and shows what failed.
 */
public final class UpdateWorker
{
    private UpdateWorker()
    {
    }

    /**
     * Updates the matrices; the errors are shown to the user in one message.
     *
     * @return the errors, empty when every matrix was updated
     */
    public static List<UpdateError<?>> updateMatrices(QModelDocumentFrame frame, List<QAggregationMatrix> matrices)
    {
        List<UpdateError<?>> errors = UpdateUtilities.updateMatrices(matrices);
        if (!errors.isEmpty())
        {
            String message = errors.stream().map(UpdateError::getErrorMessage).collect(Collectors.joining("\n"));
            SwingUtilities.invokeLater(() -> SOptionPane.showMessageDialog(frame == null ? null : frame.getFrame(),
                message, "Update", SOptionPane.ERROR_MESSAGE));
        }
        return errors;
    }
}
