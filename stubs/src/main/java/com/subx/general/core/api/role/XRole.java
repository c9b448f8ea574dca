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
}
