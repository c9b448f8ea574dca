// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.jdbc.core.iapi.meta;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;

/**
 * A catalog of a database, holding its schemas. A database without catalogs has one placeholder
 * catalog named "No Catalog".
 */
public class DatabaseCatalog extends AbstractDatabaseParent<Database, DatabaseSchema>
{
    public static final String NO_CATALOG = "No Catalog";

    public DatabaseCatalog(Database database, String name)
    {
        super(database, name == null ? NO_CATALOG : name);
    }

    /**
     * @return the catalog name to pass to DatabaseMetaData: null for the placeholder
     */
    public String getCatalogName()
    {
        return NO_CATALOG.equals(getName()) ? null : getName();
    }

    /**
     * Reads the catalog's schemas; a catalog without schemas gets a placeholder named "No Schema".
     * Drivers that cannot list the schemas of one catalog list them all, filtered here.
     */
    @Override
    protected List<DatabaseSchema> readChildren() throws SQLException
    {
        DatabaseMetaData meta = getDatabase().getMetaData();
        List<DatabaseSchema> schemas = new ArrayList<>();
        String catalog = getCatalogName();
        try (ResultSet results = meta.getSchemas(catalog, null))
        {
            while (results.next())
            {
                addSchema(schemas, results.getString("TABLE_SCHEM"));
            }
        }
        catch (SQLFeatureNotSupportedException | AbstractMethodError e)
        {
            try (ResultSet results = meta.getSchemas())
            {
                while (results.next())
                {
                    String schemaCatalog = results.getString("TABLE_CATALOG");
                    if (catalog == null || schemaCatalog == null || catalog.equals(schemaCatalog))
                    {
                        addSchema(schemas, results.getString("TABLE_SCHEM"));
                    }
                }
            }
        }
        if (schemas.isEmpty())
        {
            schemas.add(new DatabaseSchema(this, null));
        }
        return schemas;
    }

    /**
     * Adds a schema, except the standard schema of the database's own tables
     * (INFORMATION_SCHEMA) when system objects are not shown.
     */
    private void addSchema(List<DatabaseSchema> schemas, String name)
    {
        if (getDatabase().isShowingSystemObjects() || !"INFORMATION_SCHEMA".equalsIgnoreCase(name))
        {
            schemas.add(new DatabaseSchema(this, name));
        }
    }
}
