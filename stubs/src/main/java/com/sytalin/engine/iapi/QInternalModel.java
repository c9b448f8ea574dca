// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.iapi;

import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;

public interface QInternalModel extends QModel
{
    /**
     * Creates a matrix with no categories and adds it to the model.
     */
    QMatrix createEmptyMatrix(String name);

    @Override
    QInternalMatrix getDummyTable();
}
