// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.datalink.core.iapi;

import com.subx.general.core.api.property.XAnonymousProperty;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.sytalin.datalink.core.api.ITwoDimensionalDataSink;
import com.sytalin.datalink.core.api.QDataLink;

/**
 * A data link: one source and the sink that lays its data out in a matrix.
 */
public class DataLink implements QDataLink
{
    /**
     * The link a matrix was imported through, held on the matrix.
     */
    public static final XAnonymousProperty<QDataLink> cDataLinkConfigurationProperty =
        XAnonymousProperty.cFactory.get("datalink-configuration", QDataLink.class, true, false);

    private final ITwoDimensionalDataSource source;
    private final ITwoDimensionalDataSink sink;

    public DataLink(ITwoDimensionalDataSource source, ITwoDimensionalDataSink sink)
    {
        this.source = source;
        this.sink = sink;
    }

    @Override
    public ITwoDimensionalDataSource getSource()
    {
        return source;
    }

    @Override
    public ITwoDimensionalDataSink getSink()
    {
        return sink;
    }
}
