// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.iapi;

import com.subx.general.data.core.api.auth.AuthInfo;
import com.subx.general.data.core.api.auth.IAuthInfoContext;
import com.subx.general.data.core.api.auth.IAuthInfoManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Opens the contents of data files given by URL.
 */
public final class UrlHelper
{
    private UrlHelper()
    {
    }

    /**
     * Opens the contents of the URL. When a web server asks for credentials, those remembered for
     * the URL are sent, or else the context is asked for them.
     *
     * @param context asked for credentials when a server wants them; may be null
     * @return the contents, to be closed by the caller
     * @throws IOException when the contents cannot be opened
     */
    public static InputStream getContents(URL url, IAuthInfoContext context) throws IOException
    {
        URLConnection connection = url.openConnection();
        if (!(connection instanceof HttpURLConnection))
        {
            return connection.getInputStream();
        }
        String realm = url.toString();
        AuthInfo info = IAuthInfoManager.getInstance().getAuthInfo(realm);
        HttpURLConnection http = (HttpURLConnection)connection;
        authorize(http, info);
        if (http.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED && context != null)
        {
            http.disconnect();
            info = context.getAuthenticationInfo(realm, info);
            if (info == null)
            {
                throw new IOException("No credentials were given for " + url + ".");
            }
            http = (HttpURLConnection)url.openConnection();
            authorize(http, info);
        }
        InputStream contents = http.getInputStream();
        if (info != null)
        {
            IAuthInfoManager.getInstance().setAuthInfo(realm, info);
        }
        return contents;
    }

    private static void authorize(HttpURLConnection http, AuthInfo info)
    {
        if (info != null && info.getUser() != null)
        {
            String pair = info.getUser() + ":" + (info.getPassword() == null ? "" : info.getPassword());
            http.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
        }
    }
}
