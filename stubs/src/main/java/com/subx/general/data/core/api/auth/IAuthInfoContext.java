// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.api.auth;

/**
 * Supplies the credentials a data source needs while it is read, for example by asking the user.
 * Passed through to the source as it is; null when there is none.
 */
public interface IAuthInfoContext
{
    /**
     * @param realm what the credentials are for, such as a database URL
     * @param currentInfo the credentials known so far, or null
     * @return the credentials to use, or null when none are given (the user canceled)
     */
    AuthInfo getAuthenticationInfo(String realm, AuthInfo currentInfo);

    /**
     * @return whether the credentials are asked for before the first attempt, instead of only
     *         after an attempt without them failed
     */
    default boolean isPreemptive()
    {
        return false;
    }
}
