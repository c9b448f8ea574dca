// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.role;

/**
 * What a role's grants apply to, such as a model.
 */
public interface IGrantContext
{
}
