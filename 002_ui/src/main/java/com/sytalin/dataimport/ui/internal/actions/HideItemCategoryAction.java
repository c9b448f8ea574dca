/*
 * Presents the hide-item-category flag of a matrix's ImportOptions as a boolean inspector setting
 * for the projection category in the action context. getTarget returns the options only when
 * several checks pass. The category must be a data item category with exactly one item. Its matrix
 * must be an aggregation matrix whose aggregation can be modified. The category must also be a
 * data import category in that matrix. getValue, setValue and isEnabled all go through getTarget,
 * so when a check fails the value reads false, writes are dropped and the action is disabled.
 */
package com.sytalin.dataimport.ui.internal.actions;

import com.sytalin.aggregation.core.api.matrix.ImportOptions;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataImportCategory;
import com.sytalin.aggregation.core.api.matrix.QDataItemCategory;
import com.sytalin.core.api.grid.range.QProjectionCategory;
import com.subx.general.ui.api.actions.AbstractContextInspectorAction;
import com.subx.general.ui.api.actions.context.IActionContext;

import java.util.Optional;

/**
 * An action to control hiding of an entire item category based on the {@link ImportOptions}
 */
public class HideItemCategoryAction extends AbstractContextInspectorAction<Boolean>
{
    private Optional<ImportOptions> getTarget(IActionContext context)
    {
        return Optional
            .ofNullable(context.getInterface(QProjectionCategory.class))
            .flatMap(this::getTargetMatrix)
            .filter(QAggregationMatrix::canModifyAggregation)
            .map(QAggregationMatrix::getImportOptions);
    }

    private Optional<QAggregationMatrix> getTargetMatrix(QProjectionCategory category)
    {
        QDataItemCategory itemCat = category.getCategory().getInterface(QDataItemCategory.class);
        // A category without a QDataItemCategory interface ends the lookup before the matrix is
        // touched.
        if (itemCat == null)
            return Optional.empty();

        QAggregationMatrix matrix = category.getProjection().getMatrix().getInterface(QAggregationMatrix.class);
        return Optional
            .ofNullable(matrix)
            .filter(__ -> category.getCategory().getItemCount() == 1)
            .filter(__ -> itemCat.getDataItems(matrix).size() == 1)
            .filter(((QDataImportCategory)itemCat)::isDataImportCategoryInMatrix);
    }

    @Override
    public Boolean getValue(IActionContext context)
    {
        return getTarget(context)
            .map(ImportOptions::isHideItemCategory)
            .orElse(false);
    }

    @Override
    public void setValue(IActionContext context, Boolean value)
    {
        getTarget(context)
            .ifPresent(options -> options.setHideItemCategory(value));
    }

    @Override
    protected boolean isEnabled(IActionContext context)
    {
        return getTarget(context).isPresent();
    }
}
