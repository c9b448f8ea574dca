// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.internal.spreadsheet;

import com.subx.general.core.api.factory.IFactory;

/**
 * Makes the UI of each matrix view; registered with the ViewUIFactoryRegistry.
 */
public class ModelingMatrixViewUIFactory implements IFactory<ModelingMatrixViewUI>
{
    @Override
    public ModelingMatrixViewUI create()
    {
        return new ModelingMatrixViewUI();
    }

    @Override
    public String getLabel()
    {
        return "Modeling Matrix";
    }
}
