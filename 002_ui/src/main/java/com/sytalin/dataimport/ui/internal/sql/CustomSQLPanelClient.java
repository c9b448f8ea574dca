/*
 * Adapts an XSQLAggregationTable, and optionally one of its existing XSQLCustomFields, to the
 * CustomSQLPanel.Client contract. With a field given, the panel edits that field's name and SQL;
 * without one, committing adds a new calculated field to the table. Failures from the SQL layer
 * come back as the SQLException message, and null means success. Strict naming is always off.
 */
package com.sytalin.dataimport.ui.internal.sql;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationTable;
import com.sytalin.aggregation.core.api.sql.XSQLCustomField;
import com.sytalin.aggregation.core.internal.sql.SQLAggregatedDataSource;
import com.subx.jdbc.core.iapi.meta.Database;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class CustomSQLPanelClient implements CustomSQLPanel.Client {

    private XSQLAggregationTable table;

    private XSQLCustomField customField;

    /**
     * Creates a new client for adding custom fields
     *
     * @param aggregationTable the table to add the field to
     */
    public CustomSQLPanelClient(XSQLAggregationTable aggregationTable) {
        this(aggregationTable, null);
    }

    /**
     * Creates a new client for editing or adding custom fields
     *
     * @param aggregationTable the table to add the field to
     * @param field the custom field to edit or null
     */
    public CustomSQLPanelClient(XSQLAggregationTable aggregationTable, XSQLCustomField field) {
        table = aggregationTable;

        customField = field;
    }

    @Override
    public boolean isUseStrictNaming() {
        return false;
    }

    @Override
    public String getOriginalFieldName() {
        return customField != null ? customField.getName() : null;
    }

    @Override
    public String getOriginalSQLString() {

        return customField != null ? customField.getRawSQL() : null;
    }

    /**
     * Only changed properties are written, the SQL before the name. If setRawSQL throws, the name
     * is left unchanged and the exception message is returned.
     */
    @Override
    public String setCustomSQLField(String name, String sql) {
        try {
            if (customField != null) {
                if (!Objects.equals(sql, customField.getRawSQL())) {
                    customField.setRawSQL(sql);
                }

                if (!Objects.equals(name, customField.getName())) {
                    customField.setName(name);
                }
            } else {
                table.addCalculatedField(name, sql);
            }
        } catch (SQLException e) {
            return e.getMessage();
        }

        return null;
    }

    @Override
    public String validateSQL(String sql) {
        try {
            // The parse result is discarded; only whether parsing throws matters for validation.
            XSQLCustomField.Util.parseSQL(sql, table);
        } catch (SQLException e) {
            return e.getMessage();
        }

        return null;

    }

    @Override
    public Database getDatabase() {
        // The cast requires the table's source to be an SQLAggregatedDataSource; any other source
        // raises ClassCastException.
        return ((SQLAggregatedDataSource)table.getSource()).getDatabaseSchema().getDatabase();
    }

    @Override
    public List<? extends IAggregationField> getAvailableFields() {
        // Removes the field being edited, compared by identity, so it is not offered for insertion
        // into its own SQL. When adding, customField is null and every non-null field stays in the
        // list.
        return table.getAvailableFields().stream().filter(field -> field != customField).collect(Collectors.toList());

    }

    @Override
    public XSQLAggregationTable getTable() {
        return table;
    }

}
