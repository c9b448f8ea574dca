// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.datalink.core.iapi.sink.olap;

import com.subx.general.core.api.numberformat.INumberFormat;

/**
 * One grouping level of an OLAP category: the column it groups by, its order and its format.
 */
public class DataSinkGroupData
{
    private final String name;
    private final String order;
    private final INumberFormat.Single format;

    /**
     * @param name the column grouped by
     * @param order the name of a sort order, or null
     * @param format the format of the group values, or null
     */
    public DataSinkGroupData(String name, String order, INumberFormat.Single format)
    {
        this.name = name;
        this.order = order;
        this.format = format;
    }

    public String getName()
    {
        return name;
    }

    public String getOrder()
    {
        return order;
    }

    public INumberFormat.Single getFormat()
    {
        return format;
    }
}
