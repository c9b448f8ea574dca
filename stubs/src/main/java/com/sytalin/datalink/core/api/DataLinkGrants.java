// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.datalink.core.api;

import com.subx.general.core.api.role.XGrant;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;

/**
 * The kinds of grant that guard data links in a model.
 */
public final class DataLinkGrants
{
    /** Updating a matrix through its data link. */
    public static final XGrant.Kind<QModel, QMatrix> cUpdateDataLinks =
        new XGrant.Kind<>("datalink-update", null);

    /** Adding, changing and removing the model's data links. */
    public static final XGrant.Kind<QModel, XGrant.NullTarget> cManageDataLinks =
        new XGrant.Kind<>("datalink-manage", null);

    private DataLinkGrants()
    {
    }
}
