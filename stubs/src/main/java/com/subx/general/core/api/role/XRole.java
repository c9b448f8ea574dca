// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.role;

/**
 * A role that users of a document act in; what it may do is given by its grants.
 */
public interface XRole
{
    String getName();

    /**
     * True when the role holds the grant or a grant that covers it.
     */
    boolean can(XGrant<?, ?> grant);

    /**
     * @return what the role's grants apply to, or null for a role of no document
     */
    IGrantContext getContext();

    /**
     * @param password the password given, or null for none
     * @return a session in this role, or null when the password does not let the user in
     */
    XSession login(String password);
}
