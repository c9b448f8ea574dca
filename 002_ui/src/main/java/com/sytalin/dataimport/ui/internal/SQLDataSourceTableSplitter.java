package com.sytalin.dataimport.ui.internal;

import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.internal.AggregationMatrixWarmup;
import com.sytalin.aggregation.core.internal.sql.SQLAggregatedDataSource;
import com.sytalin.core.api.QModelDocument;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.iapi.role.CurrentSession;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.async.VoidAsyncTask;
import com.subx.general.ui.api.swing.SOptionPane;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

@SuppressWarnings("nls")
public class SQLDataSourceTableSplitter {

  /**
   * Asks once whether to split the sources recorded during warmup. The split runs as an async task
   * with the document marked dirty afterwards.
   */
  public void splitDataSources(final JFrame frame, final QModelDocument document) {
    final Set<SQLAggregatedDataSource> sources = document.get(AggregationMatrixWarmup.DATA_SOURCES_NEEDING_SPLIT);
    // A null set means no source needs splitting, so the user is not asked.
    if (sources == null) return;

    final String message = Messages.getString("SQLDataSourceTableSplitter.ConversionMessage");
    final int option = SOptionPane.showConfirmDialog(frame, message, Messages.getString("SQLDataSourceTableSplitter.ConversiontTitle"),
            JOptionPane.YES_NO_OPTION);
    if (option == JOptionPane.YES_OPTION) {
      AsyncUtilities.run(frame, Messages.getString("SQLDataSourceTableSplitter.UpdatingSources"), VoidAsyncTask.create(() -> {
        // The split runs insecurely and outside of a transaction
        CurrentSession.performInsecurelyOutsideTransaction(
            (VoidOperation)() -> SQLDataSourceTableSplitter.this.splitDataSources(document, sources));
      }));
    }
    // The key is cleared whether the answer is yes or no, so the question is not asked again. The
    // task already holds `sources`, so clearing the key does not affect a split in progress.
    document.set(AggregationMatrixWarmup.DATA_SOURCES_NEEDING_SPLIT, null);
  }

  public void splitDataSources(final QModelDocument document, final Set<SQLAggregatedDataSource> sources) {
    for (final SQLAggregatedDataSource ds : sources) {
      splitTables(ds, document.getModel());
    }
    // Marks the document modified so the re-pointed matrices and replaced sources count as unsaved
    // changes.
    document.forceDirty();
  }

  /**
   * If this source has multiple root tables, splits the source into multiple
   * sources (one for each root) and re-points all matrices using this source
   * to the new source that has their table
   *
   * @param ds the source to be split
   * @param model the model
   */
  private void splitTables(final SQLAggregatedDataSource ds, final QModel model) {

    // A null result leaves this source and every matrix using it untouched, and the old source is
    // not removed.
    Map<String, SQLAggregatedDataSource> newSources = ds.splitTables();
    if (newSources == null) {
      return;
    }

    // Then look for matrices using this source and update
    final Map<QAggregationMatrix, IAggregationTable> matricesToUpdate = new HashMap<QAggregationMatrix, IAggregationTable> ();
    // All matching matrices and their root tables are collected before any matrix is re-pointed.
    for (final QMatrix matrix : model.getMatrices()) {
      final QAggregationMatrix aggMatrix = matrix.getInterface(QAggregationMatrix.class);
      // This is an identity comparison, so only matrices bound to this exact source instance are
      // collected. A matrix without an aggregation side is passed over.
      if (aggMatrix != null && aggMatrix.getDataSource() == ds) {
        matricesToUpdate.put(aggMatrix, aggMatrix.getRootTable());
      }
    }

    boolean kept = false;
    for (final QAggregationMatrix aggMatrix : matricesToUpdate.keySet()) {
      final IAggregationTable rootTable = matricesToUpdate.get(aggMatrix);
      // Matrices without a root table are skipped and keep their current data source.
      if (rootTable == null) {
        kept = true;
        continue;
      }
      final SQLAggregatedDataSource newDs = newSources.get(rootTable.getName());
      // Matrices whose table name has no split source are skipped and keep their current data
      // source.
      if (newDs == null) {
        kept = true;
        continue;
      }
      // The matrix is given the instance returned by addDataSource, not newDs itself.
      aggMatrix.setDataSource(XAggregatedDataSourceManager.cFactory.getManager(model).addDataSource(newDs));
    }

    // get rid of the old ds, unless a skipped matrix still uses it
    if (!kept) {
      XAggregatedDataSourceManager.cFactory.getManager(model).removeDataSource(ds);
    }
  }
}
