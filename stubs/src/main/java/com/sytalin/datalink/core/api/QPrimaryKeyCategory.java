// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.datalink.core.api;

import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QMatrix;

import java.util.List;

/**
 * A category a data table import filled from the key columns of a table, one item per key.
 */
public interface QPrimaryKeyCategory
{
    QCategory getCategory();

    /**
     * @return whether the category is a key category of the given matrix
     */
    boolean isPrimaryKeyIn(QMatrix matrix);

    /**
     * @return the key columns, one name for a simple key and several for a compound one
     */
    List<String> getPrimaryKeyColumnNames();

    /**
     * @return the column that labels the keys, or null
     */
    String getPrimaryLabelColumnName();
}
