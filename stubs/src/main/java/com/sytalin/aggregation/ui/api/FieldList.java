// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.ui.api;

import com.sytalin.aggregation.core.api.IAggregationField;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Fields dragged from a data source tree, in the order they were selected.
 */
public class FieldList extends ArrayList<IAggregationField>
{
    private static final long serialVersionUID = 1L;

    public FieldList(Collection<? extends IAggregationField> fields)
    {
        super(fields);
    }
}
