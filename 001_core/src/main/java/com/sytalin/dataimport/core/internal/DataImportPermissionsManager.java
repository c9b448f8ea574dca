/*
 * Vetoes edits to category nodes through the platform permission hook: assertPermission returns
 * quietly for any permission other than five child-node and rename permissions, and for those five
 * it inspects the category behind the CategoryNodePermissionContext. A quantized category marked
 * read-only refuses all five, an import-history category refuses manual item creation, and an item
 * category refuses everything except renaming when one of its aggregation matrices contains it and
 * has hide-item-category set in its import options. Refusal is signalled only by throwing
 * PermissionException.
 */
package com.sytalin.dataimport.core.internal;

import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataImportCategory;
import com.sytalin.aggregation.core.api.matrix.QDataItemCategory;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.iapi.matrix.QImportHistoryCategory;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.permission.CategoryNodePermissionContext;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.subx.general.core.api.permission.IPermissionManager;
import com.subx.general.core.api.permission.PermissionException;
import com.subx.general.core.api.permission.XPermission;

import java.util.Objects;

public class DataImportPermissionsManager
    implements IPermissionManager
{
    public <S, C> void assertPermission(
        XPermission<S, C> permission, S sender, C context)
        throws PermissionException {
        if(permission == QInternalMatrix.cCanCreateChildItems
            || permission == QInternalMatrix.cCanDeleteChildNodes
            || permission == QInternalMatrix.cCanGroupChildNodes
            || permission == QInternalMatrix.cCanUngroupGroup
            || permission == QInternalMatrix.cCanSetNodeName) {
            // The cast assumes these five permissions are always checked with a
            // CategoryNodePermissionContext; any other context type fails here with a
            // ClassCastException.
            QCategory cat = ((CategoryNodePermissionContext)context).getCategoryNode().getCategory();
            QQuantizedCategory qCat = cat.getInterface(QQuantizedCategory.class);
            if(qCat != null && qCat.isReadOnly()) {
                throw new PermissionException("This category has been marked read-only");
            }

            QImportHistoryCategory hCat = cat.getInterface(QImportHistoryCategory.class);
            // History categories can still be deleted from, grouped, ungrouped and renamed; only
            // creating items is refused.
            if(permission == QInternalMatrix.cCanCreateChildItems && hCat != null) {
                throw new PermissionException("Cannot manually create history items");
            }

            // Example: deleting a child of an item category whose aggregation matrix has
            // hide-item-category set throws, while renaming it passes. Matrices with no
            // aggregation matrix are dropped by the null filter, and the cast requires the
            // item-category interface object to also be a QDataImportCategory.
            QDataItemCategory iCat = cat.getInterface(QDataItemCategory.class);
            // allow changes to a category's name even if the category is affected by a data
            // import category
            if(permission != QInternalMatrix.cCanSetNodeName && iCat != null && cat.getMatrices()
                .stream().map(QAggregationMatrix::getAggregationMatrix)
                .filter(Objects::nonNull)
                .filter(((QDataImportCategory)iCat)::isDataImportCategoryInMatrix)
                .anyMatch(m->m.getImportOptions().isHideItemCategory())) {
                throw new PermissionException("Cannot modify a hidden item category");
            }
        }
    }
}
