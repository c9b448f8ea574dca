// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.api;

import com.subx.general.core.api.property.IPropertyObject;

import java.util.List;

/**
 * A matrix of the model, spanned by its categories.
 */
public interface QMatrix extends IPropertyObject.Mutable
{
    String getName();

    QModel getModel();

    List<QCategory> getCategories();

    void addCategory(QCategory category);

    <T> T getInterface(Class<T> type);
}
