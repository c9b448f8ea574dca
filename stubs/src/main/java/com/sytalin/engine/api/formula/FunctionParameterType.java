// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.api.formula;

/**
 * The kind of result an expression is expected to give.
 */
public final class FunctionParameterType
{
    /**
     * A list of values rather than a single value.
     */
    public static final FunctionParameterType cValueList = new FunctionParameterType("value-list");

    private final String name;

    private FunctionParameterType(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
