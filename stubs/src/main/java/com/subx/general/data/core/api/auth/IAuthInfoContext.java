// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.api.auth;

/**
 * Carries the credentials a data source may need while it is read. Passed through to the source
 * as it is; null when there is none.
 */
public interface IAuthInfoContext
{
}
