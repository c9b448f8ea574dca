// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.api;

import com.subx.general.core.api.region.XCoordinate;

/**
 * A formula written against a matrix. The stand-in host has no formula language: the text is the
 * value of the expression.
 */
public interface QExpression
{
    /**
     * The text the expression was made from.
     */
    String getText();

    /**
     * The matrix that the expression is resolved against.
     */
    QMatrix getMatrix();

    /**
     * @return why the text is not a valid expression, or null when it is
     */
    Exception getError();

    QValue evaluate(XCoordinate coordinate);

    QValueList evaluateValues(XCoordinate coordinate);
}
