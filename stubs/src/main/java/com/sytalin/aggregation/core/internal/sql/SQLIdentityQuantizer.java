// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.sql;

import com.subx.general.core.api.numberformat.INumberFormat;
import com.subx.general.data.core.api.Sort;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.AllValues;

/**
 * The identity quantizer of SQL sources, which the database applies by grouping by the field:
 * every distinct value is an item of its own.
 */
public class SQLIdentityQuantizer extends AllValues
{
    public static final IQuantizer.Factory<SQLIdentityQuantizer> cFactory = SQLIdentityQuantizer::new;

    public SQLIdentityQuantizer()
    {
        super();
    }

    public SQLIdentityQuantizer(Sort sort, INumberFormat.Single format)
    {
        super(sort, format);
    }
}
