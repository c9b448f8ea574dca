// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.permission;

/**
 * Asked by {@link XPermission#check} before a guarded change. Returning normally allows it.
 */
public interface IPermissionManager
{
    <S, C> void assertPermission(XPermission<S, C> permission, S sender, C context)
        throws PermissionException;
}
