// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.iapi;

import com.sytalin.engine.api.QCategory;

public interface QInternalCategory extends QCategory
{
    void setAsDataItemCategory(boolean dataItemCategory);
}
