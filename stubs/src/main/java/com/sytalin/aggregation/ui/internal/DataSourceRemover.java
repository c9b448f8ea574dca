// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.ui.internal;

import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.ui.api.swing.SOptionPane;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.ui.api.QModelDocumentFrame;

import java.util.List;
import java.util.stream.Collectors;
import javax.swing.JOptionPane;

/**
 * Removes data sources from a model after the user agrees. The matrices that read them keep
 * their data and stop importing.
 */
public final class DataSourceRemover
{
    private DataSourceRemover()
    {
    }

    /**
     * @return whether the sources were removed; false when the user declined
     */
    public static boolean removeDataSources(QModelDocumentFrame frame, List<IAggregatedDataSource> sources)
    {
        if (sources.isEmpty())
        {
            return false;
        }
        XAggregatedDataSourceManager manager = XAggregatedDataSourceManager.cFactory.getManager(frame.getModel());
        long matrices = sources.stream().mapToLong(source -> manager.getReferences(source).size()).sum();
        String names = sources.stream().map(IAggregatedDataSource::getLabel).collect(Collectors.joining(", "));
        String message = "Remove " + names + " from the model?"
            + (matrices == 0 ? "" : "\n" + matrices + " matrix(es) will keep their data but no longer import.");
        if (SOptionPane.showConfirmDialog(frame.getFrame(), message, "Remove Data Sources",
            JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
        {
            return false;
        }
        frame.perform("Remove Data Sources", (VoidOperation)() -> {
            for (IAggregatedDataSource source : sources)
            {
                // The source leaves the model first, so that its matrices are unlinked from a
                // source that is no longer there to be asked about.
                List<QAggregationMatrix> references = manager.getReferences(source);
                manager.removeDataSource(source);
                for (QAggregationMatrix matrix : references)
                {
                    matrix.unlink();
                }
            }
        });
        return true;
    }
}
