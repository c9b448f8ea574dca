// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.change;

/**
 * A change between two states, such as showing one panel or the other. A change made with done
 * false goes forward when posted; one made with done true goes back, and its undo goes forward.
 */
public abstract class ForwardBackChange extends Change
{
    private final boolean done;

    protected ForwardBackChange(boolean done)
    {
        this.done = done;
    }

    protected abstract void forward();

    protected abstract void back();

    @Override
    public final void apply()
    {
        if (done)
        {
            back();
        }
        else
        {
            forward();
        }
    }

    @Override
    public final void revert()
    {
        if (done)
        {
            forward();
        }
        else
        {
            back();
        }
    }
}
