// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.jdbc.core.iapi.meta;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A schema of a catalog, holding its tables and views. A catalog without schemas has one
 * placeholder schema named "No Schema".
 */
public class DatabaseSchema extends AbstractDatabaseParent<DatabaseCatalog, DatabaseObject>
{
    public static final String NO_SCHEMA = "No Schema";

    public DatabaseSchema(DatabaseCatalog catalog, String name)
    {
        super(catalog, name == null ? NO_SCHEMA : name);
    }

    /**
     * @return the schema name to pass to DatabaseMetaData: null for the placeholder
     */
    public String getSchemaName()
    {
        return NO_SCHEMA.equals(getName()) ? null : getName();
    }

    /**
     * Reads the schema's tables and views. System tables are left out unless the database was
     * made to show them.
     */
    @Override
    protected List<DatabaseObject> readChildren() throws SQLException
    {
        List<DatabaseObject> tables = new ArrayList<>();
        try (ResultSet results = getDatabase().getMetaData().getTables(getParent().getCatalogName(), getSchemaName(),
            null, null))
        {
            while (results.next())
            {
                String type = results.getString("TABLE_TYPE");
                if (!getDatabase().isShowingSystemObjects() && type != null
                    && type.toUpperCase(Locale.ROOT).contains("SYSTEM"))
                {
                    continue;
                }
                tables.add(new DatabaseObject(this, results.getString("TABLE_NAME")));
            }
        }
        return tables;
    }
}
