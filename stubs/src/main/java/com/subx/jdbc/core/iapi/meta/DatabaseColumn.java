// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.jdbc.core.iapi.meta;

/**
 * A column of a table or view.
 */
public class DatabaseColumn extends AbstractDatabaseObject<DatabaseObject>
{
    private final int type;
    private final boolean primaryKey;

    /**
     * @param type the SQL type, one of java.sql.Types
     */
    public DatabaseColumn(DatabaseObject table, String name, int type, boolean primaryKey)
    {
        super(table, name);
        this.type = type;
        this.primaryKey = primaryKey;
    }

    /**
     * @return the SQL type, one of java.sql.Types
     */
    public int getType()
    {
        return type;
    }

    /**
     * @return whether the column is part of the table's primary key
     */
    public boolean isPrimaryKey()
    {
        return primaryKey;
    }
}
