// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.api.qualifier;

import com.subx.general.data.core.api.IField;

/**
 * One side of a comparison in a qualifier: a field, a value, or some other expression.
 */
public interface IQualifierExpression
{
    /**
     * An expression that is a plain reference to a field.
     */
    interface Field extends IQualifierExpression
    {
        IField getField();
    }
}
