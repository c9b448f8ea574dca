// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.actions;

import com.subx.general.ui.api.actions.swing.SimpleAction;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A value action made of a getter and a setter, with an optional Enabler and, for choice widgets,
 * an options getter that each update reads.
 */
public class ValueAction<T> extends AbstractValueAction<T>
{
    private final Supplier<T> getter;

    private final Consumer<T> setter;

    private SimpleAction.Enabler enabler;

    @SuppressWarnings("rawtypes")
    private Supplier<? extends Collection> optionsGetter;

    public ValueAction(Supplier<T> getter, Consumer<T> setter)
    {
        this(null, getter, setter);
    }

    public ValueAction(String name, Supplier<T> getter, Consumer<T> setter)
    {
        super(name);
        this.getter = getter;
        this.setter = setter;
    }

    @SuppressWarnings("rawtypes")
    public ValueAction(Supplier<T> getter, Consumer<T> setter, Supplier<? extends Collection> optionsGetter)
    {
        this(null, getter, setter);
        this.optionsGetter = optionsGetter;
    }

    public ValueAction<T> setEnabler(SimpleAction.Enabler enabler)
    {
        this.enabler = enabler;
        return this;
    }

    @SuppressWarnings("rawtypes")
    public ValueAction<T> setOptionsGetter(Supplier<? extends Collection> optionsGetter)
    {
        this.optionsGetter = optionsGetter;
        return this;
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

    @Override
    protected boolean getIsEnabled()
    {
        return enabler == null || enabler.isEnabled();
    }

    /**
     * The options are read before the value, so a widget always finds its value among the options
     * it was last given.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void updateAction()
    {
        if (optionsGetter != null)
            setCurrentOptions(optionsGetter.get());
        super.updateAction();
    }
}
