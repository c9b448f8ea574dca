// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.operation;

/**
 * Something that runs named operations for the user, such as a document frame: each operation is
 * one transaction and, where the context keeps an undo history, one entry in it.
 */
public interface IOperationContext
{
    /**
     * Runs the operation as one named step. A failure rolls back what the operation changed and
     * comes out unchecked.
     *
     * @return what the operation gives
     */
    <T> T perform(String name, IOperation<T> operation);
}
