// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.api;

import java.util.List;

/**
 * A dimension of one or more matrices.
 */
public interface QCategory extends QParentNode
{
    /**
     * The items of the category in outline order, groups left out.
     */
    List<QItem> getItems();

    QItem getItemAt(int index);

    /**
     * @return the first item in outline order, or null when the category has none
     */
    QItem getFirstItem();

    int getItemCount();

    boolean isDataItemCategory();

    List<QMatrix> getMatrices();

    List<String> getDescriptors();

    void addDescriptor(String descriptor);
}
