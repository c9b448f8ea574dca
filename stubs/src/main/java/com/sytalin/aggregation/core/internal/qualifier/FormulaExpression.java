// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.qualifier;

import com.subx.general.data.core.api.DataType;
import com.sytalin.engine.api.QValue;

import java.util.Date;

/**
 * Helpers for formulas used as values in aggregation filters.
 */
public final class FormulaExpression
{
    private FormulaExpression()
    {
    }

    /**
     * @return whether a formula result can be compared with a field of the type: any value with
     *         text, numbers with numbers (whole numbers with integers), dates with dates; an empty
     *         value with anything
     */
    public static boolean isCompatibleType(DataType type, QValue value)
    {
        if (value == null || value.isEmpty())
        {
            return true;
        }
        Object object = value.getValue();
        switch (type)
        {
            case String:
                return true;
            case Integer:
                return object instanceof Number && ((Number)object).doubleValue() == Math.rint(((Number)object).doubleValue());
            case Double:
                return object instanceof Number;
            case Date:
            case DateTime:
                return object instanceof Date || object instanceof Number;
            case Boolean:
                return object instanceof Boolean;
            default:
                return false;
        }
    }
}
