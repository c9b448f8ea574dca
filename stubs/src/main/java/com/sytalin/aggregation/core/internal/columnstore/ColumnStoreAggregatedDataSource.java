// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.columnstore;

import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.data.core.api.ITwoDimensionalDataSourceFactory;
import com.subx.general.data.core.api.TwoDimensionalDataSourceException;
import com.sytalin.aggregation.core.api.AggregatorRuntimeException;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.XTwoDimensionalDataAggregatedDataSource;
import com.sytalin.datalink.core.iapi.source.jdbc.JDBC2DDataSource;
import com.sytalin.engine.api.QModel;

import java.util.Objects;

/**
 * A source on two-dimensional data whose table is made from the columns of the data, read when
 * the table is first asked for.
 */
public class ColumnStoreAggregatedDataSource extends XTwoDimensionalDataAggregatedDataSource
{
    private final ITwoDimensionalDataSource dataSource;
    private String label;
    private ColumnStoreTable table;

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

    @Override
    public String getLabel()
    {
        return label;
    }

    @Override
    public void setLabel(String label)
    {
        this.label = label;
    }

    @Override
    public ITwoDimensionalDataSource getDataSource()
    {
        return dataSource;
    }

    @Override
    public String getDataSourceFactoryId()
    {
        ITwoDimensionalDataSourceFactory<?> factory = dataSource.getFactory();
        return factory == null ? null : factory.getRegisteredName();
    }

    /**
     * A database source resolves the expressions in its SQL against the model, so it is handed
     * the model too; a null model leaves it the one it has.
     */
    @Override
    public void setModel(QModel model)
    {
        if (model != null && dataSource instanceof JDBC2DDataSource)
        {
            ((JDBC2DDataSource)dataSource).setModel(model);
        }
    }

    @Override
    public String toString()
    {
        return label + " (" + getDataSourceFactoryId() + ")";
    }
}
