// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.jdbc.core.iapi.meta;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A database object that holds others, read from the database the first time they are asked for.
 * P is the type of its parent, C the type of its children.
 */
public abstract class AbstractDatabaseParent<P extends AbstractDatabaseParent<?, ?>, C extends AbstractDatabaseObject<?>>
    extends AbstractDatabaseObject<P>
{
    private List<C> children;

    protected AbstractDatabaseParent(P parent, String name)
    {
        super(parent, name);
    }

    /**
     * @return the children, read from the database on the first call
     */
    public synchronized List<C> getChildren() throws SQLException
    {
        if (children == null)
        {
            children = Collections.unmodifiableList(readChildren());
        }
        return children;
    }

    /**
     * @return the child with the name, or null
     */
    public C findChild(String name) throws SQLException
    {
        for (C child : getChildren())
        {
            if (Objects.equals(child.getName(), name))
            {
                return child;
            }
        }
        return null;
    }

    /**
     * Reads the children from the database's metadata.
     */
    protected abstract List<C> readChildren() throws SQLException;
}
