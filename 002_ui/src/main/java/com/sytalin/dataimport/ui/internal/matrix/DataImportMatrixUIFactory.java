/*
 * Supplies the data-import matrix view: create() returns a new DataImportMatrixViewUI and
 * getLabel() returns its localized label.
 */
package com.sytalin.dataimport.ui.internal.matrix;

import com.sytalin.ui.internal.spreadsheet.ModelingMatrixViewUIFactory;

public class DataImportMatrixUIFactory extends ModelingMatrixViewUIFactory
{

    @Override
    public DataImportMatrixViewUI create()
    {
        return new DataImportMatrixViewUI();
    }

    public String getLabel()
    {
        return Messages.getString( "DataImportMatrixUIFactory.Label" );
    }

}
