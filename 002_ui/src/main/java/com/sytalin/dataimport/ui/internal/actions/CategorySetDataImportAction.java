/*
 * Both enablement and execution need a projection category in the context, plus a matrix that has
 * no data source yet and whose aggregation may be modified, so an already bound matrix is never
 * re-pointed.
 */
package com.sytalin.dataimport.ui.internal.actions;

import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataImportCategory;
import com.sytalin.core.api.grid.range.QProjectionCategory;
import com.subx.general.ui.api.actions.AbstractContextAction;
import com.subx.general.ui.api.actions.XActionEvent;
import com.subx.general.ui.api.actions.context.IActionContext;

/**
 * Sets the matrix data source to the data source of the selected data import category.
 */
public class CategorySetDataImportAction extends AbstractContextAction {
	QProjectionCategory getCategory(final IActionContext context) {
		return context.getInterface(QProjectionCategory.class);
	}

	@Override
	public boolean isEnabled(final IActionContext context) {
		final QProjectionCategory pc = getCategory(context);

		if (pc != null) {
			final QAggregationMatrix agMatrix = pc.getProjection().getMatrix().getInterface(QAggregationMatrix.class);
			// Also requires a data import category that holds a source; for example, a matrix
			// already bound to a source stays disabled whatever category is chosen.
			if (agMatrix.getDataSource() == null && agMatrix.canModifyAggregation()) {
				final QDataImportCategory dc = pc.getCategory().getInterface(QDataImportCategory.class);
				return dc != null && dc.getDataSource() != null;
			}
		}

		return false;
	}

	@Override
	public void performAction(final IActionContext context, final XActionEvent event) {
		final QProjectionCategory pc = getCategory(context);

		if (pc != null) {
			final QAggregationMatrix agMatrix = pc.getProjection().getMatrix().getInterface(QAggregationMatrix.class);
			// The same checks are made again before assigning. Unlike isEnabled, the category's
			// source is not tested for null here.
			if (agMatrix.getDataSource() == null && agMatrix.canModifyAggregation()) {
				final QDataImportCategory dc = pc.getCategory().getInterface(QDataImportCategory.class);
				if (dc != null) {
					agMatrix.setDataSource(dc.getDataSource());
				}
			}
		}
	}
}
