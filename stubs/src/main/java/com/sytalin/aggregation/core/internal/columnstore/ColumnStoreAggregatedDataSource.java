// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.columnstore;

import com.subx.general.core.api.change.Change;
import com.subx.general.core.api.collection.NameValuePair;
import com.subx.general.data.core.api.ITwoDimensionalData;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.data.core.api.ITwoDimensionalDataSourceFactory;
import com.subx.general.data.core.api.TwoDimensionalDataSourceException;
import com.subx.general.data.core.api.XTwoDimensionalDataSourceConfiguration;
import com.sytalin.aggregation.core.api.AggregatorRuntimeException;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.XTwoDimensionalDataAggregatedDataSource;
import com.sytalin.aggregation.core.internal.RowReader;
import com.sytalin.datalink.core.iapi.source.jdbc.JDBC2DDataSource;
import com.sytalin.engine.api.QModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A source on two-dimensional data whose table is made from the columns of the data, read when
 * the table is first asked for.
 */
public class ColumnStoreAggregatedDataSource extends XTwoDimensionalDataAggregatedDataSource implements RowReader
{
    private ITwoDimensionalDataSource dataSource;
    private String label;
    private ColumnStoreTable table;
    private QModel model;
    private boolean suppressed;
    private boolean changedWhileSuppressed;

    /**
     * The source is labelled after the kind of its data source until a label is set.
     */
    public ColumnStoreAggregatedDataSource(ITwoDimensionalDataSource dataSource)
    {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        ITwoDimensionalDataSourceFactory<?> factory = dataSource.getFactory();
        this.label = factory == null ? null : factory.getLabel();
    }

    /**
     * Reads the data the first time.
     *
     * @throws AggregatorRuntimeException when the data cannot be read
     */
    @Override
    public synchronized IAggregationTable getTable()
    {
        if (table == null)
        {
            try
            {
                table = new ColumnStoreTable(this, dataSource.getData(null));
            }
            catch (TwoDimensionalDataSourceException e)
            {
                throw new AggregatorRuntimeException(e.getMessage(), e);
            }
        }
        return table;
    }

    /**
     * Reads the data source's records afresh, not the data the table was made from; a field's
     * column is found by the field's name.
     *
     * @throws AggregatorRuntimeException when the data cannot be read or has no column of a field
     */
    @Override
    public List<Object[]> readRows(List<? extends IAggregationField> fields)
    {
        ITwoDimensionalData data;
        try
        {
            data = getDataSource().getData(null);
        }
        catch (TwoDimensionalDataSourceException e)
        {
            throw new AggregatorRuntimeException(e.getMessage(), e);
        }
        int[] columns = new int[fields.size()];
        for (int i = 0; i < columns.length; i++)
        {
            IAggregationField field = fields.get(i);
            columns[i] = field instanceof IAggregationRowField ? -1 : findColumn(data, field.getName());
        }
        List<Object[]> rows = new ArrayList<>();
        data.rewind();
        while (data.nextRecord())
        {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
            {
                row[i] = columns[i] < 0 ? rows.size() + 1 : data.getColumn(columns[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    private int findColumn(ITwoDimensionalData data, String name)
    {
        for (int column = 0; column < data.getColumnCount(); column++)
        {
            if (name.equals(data.getColumnName(column)))
            {
                return column;
            }
        }
        throw new AggregatorRuntimeException("The data of " + label + " has no column " + name + ".");
    }

    @Override
    public String getLabel()
    {
        return label;
    }

    @Override
    public void setLabel(String label)
    {
        if (!Objects.equals(this.label, label))
        {
            this.label = label;
            changed();
        }
    }

    @Override
    public synchronized ITwoDimensionalDataSource getDataSource()
    {
        return dataSource;
    }

    /**
     * The table is read from the new data source when next asked for. The replacement is a change
     * of the open transaction, so that undo or a rollback gives the source its old data source.
     */
    @Override
    public void setDataSource(ITwoDimensionalDataSource dataSource)
    {
        Objects.requireNonNull(dataSource, "dataSource");
        ITwoDimensionalDataSource old = getDataSource();
        Change.post(() -> replaceDataSource(dataSource), () -> replaceDataSource(old));
    }

    private void replaceDataSource(ITwoDimensionalDataSource dataSource)
    {
        synchronized (this)
        {
            this.dataSource = dataSource;
            table = null;
        }
        setModel(model);
        changed();
    }

    @Override
    public String getDataSourceFactoryId()
    {
        ITwoDimensionalDataSourceFactory<?> factory = getDataSource().getFactory();
        return factory == null ? null : factory.getRegisteredName();
    }

    /**
     * The kind of the data source and its settings.
     */
    @Override
    public List<NameValuePair> getDescription()
    {
        List<NameValuePair> description = new ArrayList<>();
        ITwoDimensionalDataSourceFactory<?> factory = getDataSource().getFactory();
        if (factory != null)
        {
            description.add(new NameValuePair("Kind", factory.getLabel()));
        }
        XTwoDimensionalDataSourceConfiguration configuration = XTwoDimensionalDataSourceConfiguration.create();
        getDataSource().storeConfiguration(configuration, null);
        for (String key : configuration.keySet())
        {
            description.add(new NameValuePair(key, configuration.get(key)));
        }
        return description;
    }

    @Override
    public boolean canRefresh()
    {
        return getDataSource().canGetData();
    }

    /**
     * A source whose kind is registered can be saved.
     */
    @Override
    public boolean canExport()
    {
        return getDataSourceFactoryId() != null;
    }

    @Override
    public boolean isCancelable()
    {
        return false;
    }

    /**
     * Reads the data again at once.
     *
     * @throws AggregatorRuntimeException when the data cannot be read
     */
    @Override
    public void refresh()
    {
        synchronized (this)
        {
            table = null;
        }
        getTable();
        for (IAggregatedDataSource.Listener listener : getListeners())
        {
            listener.dataDidRefresh(this);
        }
    }

    /**
     * The listeners are told of the changes made meanwhile at the end of the first hold that asks
     * for it.
     */
    @Override
    public synchronized void setSuppressNotification(boolean suppress, boolean notify)
    {
        suppressed = suppress;
        if (!suppress && notify && changedWhileSuppressed)
        {
            changedWhileSuppressed = false;
            changed();
        }
    }

    private void changed()
    {
        synchronized (this)
        {
            if (suppressed)
            {
                changedWhileSuppressed = true;
                return;
            }
        }
        for (IAggregatedDataSource.Listener listener : getListeners())
        {
            listener.dataSourceDidChange(this);
        }
    }

    /**
     * The copy reads a copy of the data source.
     */
    @Override
    public ColumnStoreAggregatedDataSource clone()
    {
        ColumnStoreAggregatedDataSource copy = new ColumnStoreAggregatedDataSource(getDataSource().copy(null));
        copy.label = label;
        copy.setModel(model);
        return copy;
    }

    /**
     * A database source resolves the expressions in its SQL against the model, so it is handed
     * the model too; a null model leaves it the one it has.
     */
    @Override
    public void setModel(QModel model)
    {
        this.model = model;
        ITwoDimensionalDataSource source = getDataSource();
        if (model != null && source instanceof JDBC2DDataSource)
        {
            ((JDBC2DDataSource)source).setModel(model);
        }
    }

    @Override
    public String toString()
    {
        return label + " (" + getDataSourceFactoryId() + ")";
    }
}
