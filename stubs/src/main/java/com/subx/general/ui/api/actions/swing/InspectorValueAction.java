// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.actions.swing;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * An inspector action made of a getter and a setter.
 */
public class InspectorValueAction<T> extends AbstractSimpleInspectorAction<T>
{
    private final Supplier<T> getter;

    private final Consumer<T> setter;

    public InspectorValueAction(Supplier<T> getter, Consumer<T> setter)
    {
        this.getter = getter;
        this.setter = setter;
    }

    @Override
    protected T getValue()
    {
        return getter.get();
    }

    @Override
    protected void setValue(T value)
    {
        setter.accept(value);
    }
}
