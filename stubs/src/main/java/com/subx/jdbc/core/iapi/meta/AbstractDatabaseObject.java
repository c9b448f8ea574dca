// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.jdbc.core.iapi.meta;

import java.util.Objects;

/**
 * An object of a database's structure (catalog, schema, table, column), read from the
 * database's DatabaseMetaData. P is the type of its parent.
 */
public abstract class AbstractDatabaseObject<P extends AbstractDatabaseParent<?, ?>>
{
    private final P parent;
    private final String name;

    protected AbstractDatabaseObject(P parent, String name)
    {
        this.parent = parent;
        this.name = name;
    }

    /**
     * @return the name; placeholder catalogs and schemas are named "No Catalog" and "No Schema"
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the parent, null for the database
     */
    public P getParent()
    {
        return parent;
    }

    /**
     * @return the database the object belongs to
     */
    public Database getDatabase()
    {
        return parent.getDatabase();
    }

    /**
     * @return the name as it is written in SQL, quoted where the database needs it
     */
    public String getQuotedName()
    {
        return getDatabase().getQuotedIdentifier(name);
    }

    @Override
    public boolean equals(Object other)
    {
        if (other == null || other.getClass() != getClass())
        {
            return false;
        }
        AbstractDatabaseObject<?> object = (AbstractDatabaseObject<?>)other;
        return Objects.equals(name, object.name) && Objects.equals(parent, object.parent);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(getClass(), name, parent);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
