// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.operation;

/**
 * An operation without a result, so that a statement lambda can be handed where an operation is
 * taken.
 */
@FunctionalInterface
public interface VoidOperation extends IOperation<Void>
{
    void run() throws Exception;

    @Override
    default Void perform() throws Exception
    {
        run();
        return null;
    }
}
