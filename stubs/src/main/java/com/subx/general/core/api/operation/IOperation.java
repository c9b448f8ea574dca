// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.operation;

/**
 * A piece of work that gives a result, handed to whatever runs it (a session, a transaction, an
 * undoable frame operation).
 */
@FunctionalInterface
public interface IOperation<T>
{
    T perform() throws Exception;
}
