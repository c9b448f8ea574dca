// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.change;

import java.util.function.Consumer;

/**
 * Setting a value through a setter: the new value now and on redo, the old one on undo.
 */
public class ValueChange<T> extends Change
{
    private final T oldValue;
    private final T newValue;
    private final Consumer<? super T> setter;

    public ValueChange(T oldValue, T newValue, Consumer<? super T> setter)
    {
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.setter = setter;
    }

    public static <T> void post(T oldValue, T newValue, Consumer<? super T> setter)
    {
        new ValueChange<>(oldValue, newValue, setter).post();
    }

    @Override
    public void apply()
    {
        setter.accept(newValue);
    }

    @Override
    public void revert()
    {
        setter.accept(oldValue);
    }
}
