// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.api.auth;

import java.util.Objects;

/**
 * A user name and password.
 */
public class AuthInfo
{
    private final String user;
    private final String password;

    public AuthInfo(String user, String password)
    {
        this.user = user;
        this.password = password;
    }

    public String getUser()
    {
        return user;
    }

    public String getPassword()
    {
        return password;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof AuthInfo && Objects.equals(user, ((AuthInfo)other).user)
            && Objects.equals(password, ((AuthInfo)other).password);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(user, password);
    }

    @Override
    public String toString()
    {
        return user;
    }
}
