// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.actionable;

/**
 * A selection that the copy and paste commands work on. An action context gives it by this type.
 */
public interface ICanCopyPaste
{
}
