// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.internal;

import com.subx.general.core.api.region.XCoordinate;
import com.sytalin.engine.api.QExpression;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QValue;
import com.sytalin.engine.api.QValueList;

import java.util.List;
import java.util.Objects;

/**
 * An expression of the stand-in host. There is no formula language, so the text is its own value
 * wherever it is evaluated.
 */
public class Expression implements QExpression
{
    private final QMatrix matrix;
    private final String text;

    public Expression(QMatrix matrix, String text)
    {
        this.matrix = matrix;
        this.text = text == null ? "" : text;
    }

    @Override
    public String getText()
    {
        return text;
    }

    @Override
    public QMatrix getMatrix()
    {
        return matrix;
    }

    @Override
    public Exception getError()
    {
        // Any text is accepted, since nothing parses it.
        return null;
    }

    @Override
    public QValue evaluate(XCoordinate coordinate)
    {
        return new Value(text.isEmpty() ? null : text);
    }

    @Override
    public QValueList evaluateValues(XCoordinate coordinate)
    {
        List<QValue> values = List.of(evaluate(coordinate));
        return new QValueList()
        {
            @Override
            public int size()
            {
                return values.size();
            }

            @Override
            public QValue get(int index)
            {
                return values.get(index);
            }
        };
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof Expression && ((Expression)other).matrix == matrix
            && ((Expression)other).text.equals(text);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(System.identityHashCode(matrix), text);
    }

    @Override
    public String toString()
    {
        return text;
    }
}
