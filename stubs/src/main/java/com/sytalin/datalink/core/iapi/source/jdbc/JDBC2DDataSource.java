// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.datalink.core.iapi.source.jdbc;

import com.sytalin.engine.api.QModel;

/**
 * A JDBC data source of a data link: the general JDBC source, tied to the model whose
 * expressions its SQL and connection are resolved against.
 */
public abstract class JDBC2DDataSource extends com.subx.general.data.core.iapi.jdbc.JDBC2DDataSource
{
    private QModel model;

    protected JDBC2DDataSource(JDBC2DDataSourceFactory factory)
    {
        super(factory);
    }

    /**
     * @return the model the source belongs to, or null
     */
    public QModel getModel()
    {
        return model;
    }

    public void setModel(QModel model)
    {
        this.model = model;
    }

    /**
     * The copy belongs to the model given as context, or else to this source's model.
     */
    @Override
    public JDBC2DDataSource copy(Object context)
    {
        JDBC2DDataSource copy = (JDBC2DDataSource)super.copy(context);
        copy.model = context instanceof QModel ? (QModel)context : model;
        return copy;
    }
}
