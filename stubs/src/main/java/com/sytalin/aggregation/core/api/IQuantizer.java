// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api;

import com.subx.general.core.api.factory.IFactory;
import com.subx.general.data.core.api.DataType;

import java.util.List;

/**
 * Splits the rows of a source by the values of a field: each distinct quantized value becomes an
 * item of the category mapped to the field.
 */
public interface IQuantizer
{
    /**
     * Makes quantizers of one kind.
     */
    interface Factory<T extends IQuantizer> extends IFactory<T>
    {
    }

    /**
     * @return the type of the values this quantizer gives for the field
     */
    DataType getType(IAggregationField field);

    /**
     * @param values the field's values, one per row
     * @return the distinct quantized values, in the quantizer's order
     */
    List<Object> quantize(List<?> values);
}
