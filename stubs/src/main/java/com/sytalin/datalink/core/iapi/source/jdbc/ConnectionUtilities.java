// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.datalink.core.iapi.source.jdbc;

import com.subx.jdbc.core.api.ConnectionInfo;
import com.sytalin.core.iapi.document.ExpressionString;
import com.sytalin.engine.api.QModel;

/**
 * Prepares the connection information of a data source for use in a model.
 */
public final class ConnectionUtilities
{
    private ConnectionUtilities()
    {
    }

    /**
     * Resolves the model expressions in the connection's URL against the model and puts the
     * result in the connection information. With no connection information or no model there is
     * nothing to resolve, and the information is left as it is.
     */
    public static void resolveConnection(ConnectionInfo info, QModel model)
    {
        if (info == null || model == null || info.getUrl() == null)
        {
            return;
        }
        String resolved = ExpressionString.resolveExpressions(info.getUrl(), model.getDummyTable(),
            model.getEnvironment());
        if (resolved != null && !resolved.equals(info.getUrl()))
        {
            info.setUrl(resolved);
        }
    }
}
