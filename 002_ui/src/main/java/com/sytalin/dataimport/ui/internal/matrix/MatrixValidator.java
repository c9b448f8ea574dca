/*
 * Watches aggregated data sources and, on each change or refresh, checks every matrix that
 * references the source. If there are errors, it asks the user through MatrixMisconfigurationPane
 * and reapplies the source to those matrices as one undoable operation. Each frame has one
 * validator, created on first request and cached on that frame's root pane. Each data source to be
 * watched must be passed to register.
 */
package com.sytalin.dataimport.ui.internal.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.ValidationError;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.dataimport.ui.internal.matrix.MatrixMisconfigurationPane.Option;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.subx.general.core.api.OperationCanceledException;
import com.subx.general.core.api.operation.VoidOperation;

import java.util.ArrayList;
import java.util.List;

public class MatrixValidator extends IAggregatedDataSource.ListenerAdapter {

    /**
     * The client-property key under which a frame's validator is cached.
     */
    private static Object KEY = "MatrixValidator"; //$NON-NLS-1$

    /**
     * Reuses the validator stored on the frame's root pane, or creates one and stores it there.
     */
    public static MatrixValidator getMatrixValidator(QModelDocumentFrame modelFrame) {
        MatrixValidator validator = (MatrixValidator) modelFrame.getFrame().getRootPane().getClientProperty(KEY);
        if (validator == null) {
            validator = new MatrixValidator(modelFrame);
            modelFrame.getFrame().getRootPane().putClientProperty(KEY, validator);
        }

        return validator;
    }

    private QModelDocumentFrame modelFrame;

    private MatrixValidator(QModelDocumentFrame frame) {
        modelFrame = frame;
    }

    public void register(IAggregatedDataSource dataSource) {
        dataSource.addListener(this);
    }

    @Override
    public void dataSourceDidChange(IAggregatedDataSource source) {
        validateAndSetIfNeeded(source);
    }

    @Override
    public void dataDidRefresh(IAggregatedDataSource source) {
        validateAndSetIfNeeded(source);
    }

    private void validateAndSetIfNeeded(IAggregatedDataSource dataSource) {
        // The same source is passed as both old and new, so the matrices that reference it are
        // checked against its changed state.
        Option option = validate(dataSource, dataSource);
        if (option == Option.CANCEL) {
            // Throws out of the listener callback to abort the change that the user cancelled.
            throw new OperationCanceledException();
        }

        // A result other than NONE means errors were shown and the user chose to continue. Each
        // referencing matrix then gets the source again, with the flag set to true only for
        // REMOVE. For example, choosing CONVERT calls setDataSource(dataSource, false).
        if (option != Option.NONE) {
            modelFrame.perform(Messages.getString("MatrixValidator.UndoMessage"), (VoidOperation) () ->
            {
                XAggregatedDataSourceManager manager = XAggregatedDataSourceManager.cFactory.getManager(modelFrame.getModel());
                manager.performWithSuppressedUpdatesForDataSource(dataSource, () -> {
                    for (QAggregationMatrix aggMatrix : manager.getReferences(dataSource)) {
                        aggMatrix.setDataSource(dataSource, (option == Option.REMOVE));
                    }
                });
            }
                                                                                 );
        }
    }

    /**
     * A matrix with no current source is not validated and gives NONE. With onlyMatrix set, only
     * this matrix is checked. Otherwise every matrix that references the old source is checked
     * against the new one.
     */
    public Option validateNewDataSource(QAggregationMatrix aggMatrix, IAggregatedDataSource newDataSource, boolean onlyMatrix) {
        IAggregatedDataSource oldSource = aggMatrix.getDataSource();
        if (oldSource != null) {
            if (onlyMatrix) {
                return processValidation(aggMatrix.validateDataSource(newDataSource));
            } else {
                return validate(oldSource, newDataSource);
            }
        }
        return Option.NONE;
    }

    /**
     * Gathers the errors from all the matrices that reference oldSource, so the user sees one
     * combined dialog, or gets NONE when the list is empty.
     */
    public Option validate(IAggregatedDataSource oldSource, IAggregatedDataSource newSource) {
        XAggregatedDataSourceManager manager = XAggregatedDataSourceManager.cFactory.getManager(modelFrame.getModel());
        List<ValidationError> validation;

        validation = new ArrayList<>();
        List<QAggregationMatrix> references = manager.getReferences(oldSource);
        for (QAggregationMatrix am : references) {
            validation.addAll(am.validateDataSource(newSource));
        }
        return processValidation(validation);
    }

    /**
     * Shows the misconfiguration dialog if there are validation errors.
     * 
     * @return the option chosen by the user, or {@link Option#NONE} if there were no errors
     */
    protected Option processValidation(List<ValidationError> validation) {
        if (!validation.isEmpty()) {
            return MatrixMisconfigurationPane.showMatrixMisconfigurationPane(modelFrame.getFrame(), validation);
        }
        return Option.NONE;
    }
}
