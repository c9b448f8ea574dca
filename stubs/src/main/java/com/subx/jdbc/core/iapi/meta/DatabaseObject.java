// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.jdbc.core.iapi.meta;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A table or view of a schema, holding its columns.
 */
public class DatabaseObject extends AbstractDatabaseParent<DatabaseSchema, DatabaseColumn>
{
    public DatabaseObject(DatabaseSchema schema, String name)
    {
        super(schema, name);
    }

    /**
     * @return the name qualified with the schema, where there is one, quoted where needed
     */
    @Override
    public String getQuotedName()
    {
        String schema = getParent().getSchemaName();
        String table = getDatabase().getQuotedIdentifier(getName());
        return schema == null ? table : getDatabase().getQuotedIdentifier(schema) + "." + table;
    }

    /**
     * Reads the columns in their order in the table, marking those of the primary key.
     */
    @Override
    protected List<DatabaseColumn> readChildren() throws SQLException
    {
        DatabaseMetaData meta = getDatabase().getMetaData();
        String catalog = getParent().getParent().getCatalogName();
        String schema = getParent().getSchemaName();
        Set<String> keys = new HashSet<>();
        try (ResultSet results = meta.getPrimaryKeys(catalog, schema, getName()))
        {
            while (results.next())
            {
                keys.add(results.getString("COLUMN_NAME"));
            }
        }
        List<DatabaseColumn> columns = new ArrayList<>();
        try (ResultSet results = meta.getColumns(catalog, schema, getName(), null))
        {
            while (results.next())
            {
                String name = results.getString("COLUMN_NAME");
                columns.add(new DatabaseColumn(this, name, results.getInt("DATA_TYPE"), keys.contains(name)));
            }
        }
        return columns;
    }
}
