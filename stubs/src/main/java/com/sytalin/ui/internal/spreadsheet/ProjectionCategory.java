// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.internal.spreadsheet;

import com.sytalin.core.api.grid.QFullProjection;
import com.sytalin.core.api.grid.range.QProjectionCategory;
import com.sytalin.engine.api.QCategory;

/**
 * A category selected in a spreadsheet, with the projection it was selected in.
 */
class ProjectionCategory implements QProjectionCategory
{
    private final QCategory category;
    private final QFullProjection projection;

    ProjectionCategory(QCategory category, QFullProjection projection)
    {
        this.category = category;
        this.projection = projection;
    }

    @Override
    public QCategory getCategory()
    {
        return category;
    }

    @Override
    public QFullProjection getProjection()
    {
        return projection;
    }
}
