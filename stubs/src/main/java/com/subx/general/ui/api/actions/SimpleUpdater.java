// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.actions;

import com.subx.general.ui.api.actions.swing.AbstractSimpleUpdater;

import java.util.function.Supplier;

/**
 * A read-only inspector action that shows what its Supplier gives.
 */
public class SimpleUpdater<T> extends AbstractSimpleUpdater<T>
{
    private final Supplier<T> supplier;

    public SimpleUpdater(Supplier<T> supplier)
    {
        this.supplier = supplier;
    }

    @Override
    protected T getValue()
    {
        return supplier.get();
    }
}
