// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.actions;

import com.subx.general.ui.api.actions.swing.SimpleAction;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Builds a ValueAction step by step: getter() fixes the value type, then setter, enabler and
 * option provider may follow before build().
 */
public class ValueActionBuilder
{
    public <T> Typed<T> getter(Supplier<T> getter)
    {
        return new Typed<>(getter);
    }

    /** The builder once the value type is known. */
    public static class Typed<T>
    {
        private final Supplier<T> getter;

        private Consumer<T> setter = value -> {
        };

        private SimpleAction.Enabler enabler;

        private Supplier<? extends Collection<? extends T>> optionProvider;

        Typed(Supplier<T> getter)
        {
            this.getter = getter;
        }

        public Typed<T> setter(Consumer<T> setter)
        {
            this.setter = setter;
            return this;
        }

        public Typed<T> enabler(SimpleAction.Enabler enabler)
        {
            this.enabler = enabler;
            return this;
        }

        public Typed<T> optionProvider(Supplier<? extends Collection<? extends T>> optionProvider)
        {
            this.optionProvider = optionProvider;
            return this;
        }

        public ValueAction<T> build()
        {
            ValueAction<T> action = new ValueAction<>(getter, setter);
            if (enabler != null)
                action.setEnabler(enabler);
            if (optionProvider != null)
                action.setOptionsGetter(optionProvider);
            return action;
        }
    }
}
