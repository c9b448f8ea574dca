// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.api.auth;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers, for the running session, the credentials that worked for each realm, so that the
 * user is not asked again.
 */
public interface IAuthInfoManager
{
    static IAuthInfoManager getInstance()
    {
        return SessionAuthInfoManager.cInstance;
    }

    /**
     * @return the credentials remembered for the realm, or null
     */
    AuthInfo getAuthInfo(String realm);

    /**
     * Remembers credentials for the realm; null forgets them.
     */
    void setAuthInfo(String realm, AuthInfo info);

    /**
     * Keeps the credentials in memory only.
     */
    final class SessionAuthInfoManager implements IAuthInfoManager
    {
        static final SessionAuthInfoManager cInstance = new SessionAuthInfoManager();

        private final Map<String, AuthInfo> infos = new HashMap<>();

        private SessionAuthInfoManager()
        {
        }

        @Override
        public synchronized AuthInfo getAuthInfo(String realm)
        {
            return infos.get(realm);
        }

        @Override
        public synchronized void setAuthInfo(String realm, AuthInfo info)
        {
            if (info == null)
            {
                infos.remove(realm);
            }
            else
            {
                infos.put(realm, info);
            }
        }
    }
}
