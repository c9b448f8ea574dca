// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.api;

import com.subx.general.core.api.property.IHasName;
import com.subx.general.core.api.property.IPropertyObject;

/**
 * A node of a category: an item, a group or the category itself.
 */
public interface QNode extends IPropertyObject.Mutable, IHasName.Single
{
    @Override
    String getName();

    void setName(String name);

    QCategory getCategory();

    QParentNode getParent();

    <T> T getInterface(Class<T> type);
}
