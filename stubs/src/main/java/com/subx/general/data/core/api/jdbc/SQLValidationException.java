// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.api.jdbc;

import java.sql.SQLException;

/**
 * An SQL text was refused by the SQL check before it was run.
 */
public class SQLValidationException extends SQLException
{
    private static final long serialVersionUID = 1L;

    public SQLValidationException(String reason)
    {
        super(reason);
    }
}
