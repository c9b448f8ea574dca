// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.jdbc.core.iapi.meta;

import com.subx.jdbc.core.api.IConnectionFactory;
import com.subx.jdbc.core.iapi.SQLUtilities;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * The structure of a database: its catalogs, their schemas, tables and columns, read from the
 * DatabaseMetaData of a connection as they are asked for. When that connection has been closed,
 * a new one is got from the connection factory.
 */
public class Database extends AbstractDatabaseParent<Database, DatabaseCatalog>
{
    private final IConnectionFactory connectionFactory;
    private final boolean showSystemObjects;
    private DatabaseMetaData metaData;
    private String quoteString = "\"";
    private String extraNameCharacters = "";
    private final Set<String> keywords = new TreeSet<>(SQLUtilities.STANDARD_KEYWORDS);
    private boolean storesUpperCase;
    private boolean storesLowerCase;

    /**
     * @param showSystemObjects whether system tables are listed
     */
    public Database(IConnectionFactory connectionFactory, DatabaseMetaData metaData, boolean showSystemObjects)
    {
        super(null, productName(metaData));
        this.connectionFactory = connectionFactory;
        this.metaData = metaData;
        this.showSystemObjects = showSystemObjects;
        try
        {
            quoteString = metaData.getIdentifierQuoteString();
            String extra = metaData.getExtraNameCharacters();
            extraNameCharacters = extra == null ? "" : extra;
            String words = metaData.getSQLKeywords();
            if (words != null)
            {
                for (String word : words.split(","))
                {
                    if (!word.trim().isEmpty())
                    {
                        keywords.add(word.trim().toUpperCase(Locale.ROOT));
                    }
                }
            }
            storesUpperCase = metaData.storesUpperCaseIdentifiers();
            storesLowerCase = metaData.storesLowerCaseIdentifiers();
        }
        catch (SQLException e)
        {
            // The standard quote and keywords stay in place.
        }
    }

    private static String productName(DatabaseMetaData metaData)
    {
        try
        {
            return metaData.getDatabaseProductName();
        }
        catch (SQLException e)
        {
            return "Database";
        }
    }

    @Override
    public Database getDatabase()
    {
        return this;
    }

    public boolean isShowingSystemObjects()
    {
        return showSystemObjects;
    }

    /**
     * @return the metadata to read from; a new connection's when the first one has been closed
     */
    public synchronized DatabaseMetaData getMetaData() throws SQLException
    {
        if (metaData.getConnection() == null || metaData.getConnection().isClosed())
        {
            if (connectionFactory == null)
            {
                throw new SQLException("The connection to the database has been closed.");
            }
            metaData = connectionFactory.getConnection(null).getMetaData();
        }
        return metaData;
    }

    /**
     * @return the string that quotes names; " " when the database does not quote them
     */
    public String getQuoteString()
    {
        return quoteString;
    }

    /**
     * @return the characters besides letters, digits and "_" that may be used in plain names
     */
    public String getValidExtraIdentifierCharacters()
    {
        return extraNameCharacters;
    }

    /**
     * @return the reserved words of standard SQL and those the database adds, in upper case
     */
    public Collection<String> getSQLKeywords()
    {
        return Collections.unmodifiableSet(keywords);
    }

    /**
     * @return the name as it must be written in SQL: as it is when it is a plain name that the
     *         database reads back unchanged, else in quotes
     */
    public String getQuotedIdentifier(String name)
    {
        if (name == null || name.isEmpty())
        {
            return name;
        }
        boolean plain = Character.isLetter(name.charAt(0)) && !keywords.contains(name.toUpperCase(Locale.ROOT));
        for (int i = 1; plain && i < name.length(); i++)
        {
            char c = name.charAt(i);
            plain = Character.isLetterOrDigit(c) || c == '_' || extraNameCharacters.indexOf(c) >= 0;
        }
        if (plain && storesUpperCase)
        {
            plain = name.equals(name.toUpperCase(Locale.ROOT));
        }
        else if (plain && storesLowerCase)
        {
            plain = name.equals(name.toLowerCase(Locale.ROOT));
        }
        return plain ? name : SQLUtilities.quote(name, quoteString);
    }

    /**
     * Reads the catalogs; a database without catalogs gets a placeholder named "No Catalog".
     */
    @Override
    protected List<DatabaseCatalog> readChildren() throws SQLException
    {
        List<DatabaseCatalog> catalogs = new ArrayList<>();
        try (ResultSet results = getMetaData().getCatalogs())
        {
            while (results.next())
            {
                catalogs.add(new DatabaseCatalog(this, results.getString("TABLE_CAT")));
            }
        }
        if (catalogs.isEmpty())
        {
            catalogs.add(new DatabaseCatalog(this, null));
        }
        return catalogs;
    }

    @Override
    public boolean equals(Object other)
    {
        return this == other;
    }

    @Override
    public int hashCode()
    {
        return System.identityHashCode(this);
    }
}
