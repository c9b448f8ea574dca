/*
 * Connects a qualifier-editing UI to the qualifier of an aggregation matrix by keeping the tree in
 * flattened form: an ordered list of comparator terms and a logic string that refers to them by
 * 1-based number, such as "1 AND (2 OR 3)". Changes on the matrix arrive through a listener and go
 * to setQualifier, which clones the tree and splits it into that list and string. UI edits go
 * through addFieldTerm, removeFieldTerm or setQueryFilterLogic into validateAndSetFilter, which
 * rebuilds a tree with QualifierBuilder and writes it back through setQualifierOnMatrix. The class
 * also builds the Swing editors for a comparator term's value arguments, chosen by comparator and
 * data type.
 */
package com.sytalin.dataimport.ui.internal.qualifier;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.qualifier.AggregationQualifierComparators;
import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XGroupingTerm;
import com.sytalin.aggregation.core.api.qualifier.XLogicalQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierExpression;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.internal.qualifier.InvalidQualifier;
import com.sytalin.core.api.QModelDocument;
import com.sytalin.dataimport.ui.internal.matrix.DataImportMatrixViewUI;
import com.sytalin.dataimport.ui.internal.qualifier.widgets.PickListSelectorWidget;
import com.sytalin.dataimport.ui.internal.qualifier.widgets.ValueSelectorWidget;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.subx.general.core.api.change.ValueChange;
import com.subx.general.core.api.notification.AbstractNotifier;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.iapi.audit.AuditRecordBus;
import com.subx.general.core.iapi.change.AfterChange;
import com.subx.general.core.iapi.math.SubxDateTime;
import com.subx.general.core.iapi.util.ExceptionUtilities;
import com.subx.general.core.iapi.util.ObjectUtilities;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.qualifier.IQualifierFieldComparatorTerm;
import com.subx.general.data.core.api.qualifier.IQualifierTerm;
import com.subx.general.data.core.api.qualifier.IQualifierTermFactory;
import com.subx.general.data.core.api.qualifier.QualifierBuilder;
import com.subx.general.data.core.api.qualifier.QualifierComparator;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.widgets.DateTimeWidget;
import com.subx.general.ui.iapi.widgets.DoubleTextField;
import com.subx.general.ui.iapi.widgets.IntegerTextField;
import com.subx.general.ui.iapi.widgets.TextField;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Listeners of type IQualifierBuilderController.Listener get qualifierNeedsRebuild when the term
 * list is replaced, and qualifierUpdated when only the content or the state changed.
 */
public class AggregationQualifierBuilderController extends AbstractNotifier implements IQualifierBuilderController<IAggregationField> {

    private QAggregationMatrix matrix;
    private IQualifierTermFactory<IAggregationField> factory;
    private QualifierBuilder builder;
    private DataImportMatrixViewUI matrixViewUi;

    /**
     * The tree last taken from the matrix or last pushed to it; setQualifier deactivates and
     * activates it against the matrix when it is swapped.
     */
    private XQualifierTerm rootTerm;
    /**
     * Comparator terms in tree order; a term's position plus one is the number that stands for it
     * in qualifierLogic.
     */
    private List<XComparatorQualifierTerm> qualifierFields = new ArrayList<>();
    /**
     * Stays null until the constructor's setQualifier call sets it; after that it is "" when there
     * is no qualifier.
     */
    private String qualifierLogic;
    /**
     * True only while setQualifierTermOnMatrix writes to the matrix, so a setQualifier call made
     * during that write returns at once instead of rebuilding from the controller's own change.
     */
    private transient boolean settingQualifier = false;

    public AggregationQualifierBuilderController(DataImportMatrixViewUI opContext, IAggregatedDataSource source,
            QAggregationMatrix matrix, IQualifierTermFactory<IAggregationField> factory) {
        this.matrix = matrix;
        this.factory = factory;
        this.matrixViewUi = opContext;
        builder = new QualifierBuilder(factory);

        // The matrix's current qualifier is loaded before the listener is registered, so the
        // fields and logic are filled in from the start.
        setQualifier(matrix.getQualifier());

        matrix.addListener(new QAggregationMatrix.Listener() {
            @Override
            public void qualifierTermDidChange(QAggregationMatrix sender, XQualifierTerm oldValue,
                    XQualifierTerm newValue) {
                // Hands the matrix's new term to setQualifier through ValueChange.post with both
                // old and new values.
                ValueChange.post(oldValue, newValue, AggregationQualifierBuilderController.this::setQualifier);
            }

            @Override
            public void needsUpdateDidChange(QAggregationMatrix matrix, boolean state) {
                // A change to the needs-update state leaves the term list alone and only posts a
                // qualifierUpdated notification through AfterChange.
                AfterChange.post(AggregationQualifierBuilderController.this::notifyQualifierUpdated);
            }
        });
    }

    public DataImportMatrixViewUI getMatrixViewUi() {
        return matrixViewUi;
    }

    @Override
    public void setQualifier(IQualifierTerm term) {
        if (settingQualifier) {
            return;
        }
        // A clone is used, so the controller's tree is a separate object from the one the matrix
        // holds; a null term means no qualifier.
        XQualifierTerm xTerm = term != null ? ((XQualifierTerm) term).clone() : null;
        // If the incoming tree is equivalent to the one already held, the current fields and logic
        // are kept and listeners only refresh; otherwise everything is rebuilt.
        if (rootTerm != null && rootTerm.isEquivalentTree(xTerm)) {
            for (IQualifierBuilderController.Listener listener : getListenerArray(IQualifierBuilderController.Listener.class)) {
                listener.qualifierUpdated(this);
            }
        } else {
            if (rootTerm != null) {
                // The old root is deactivated against the matrix before it is replaced, and the
                // new one is activated against the matrix's model.
                rootTerm.deactivate(matrix);
            }
            rootTerm = xTerm;
            if (rootTerm != null) {
                rootTerm.activate(matrix.getMatrix().getModel(), matrix);
            }
            if (xTerm != null) {
                qualifierFields = getComparatorTerms(xTerm);
                // The builder writes the logic string by numbering each comparator with its
                // position in qualifierFields, so the list must be gathered first.
                qualifierLogic = builder.getLogicalExpression(xTerm, qualifierFields);
            } else {
                qualifierFields = new ArrayList<>();
                qualifierLogic = "";
            }

            // The field list is a new object now, so listeners are asked to rebuild their rows and
            // not just refresh them.
            for (IQualifierBuilderController.Listener listener : getListenerArray(IQualifierBuilderController.Listener.class)) {
                listener.qualifierNeedsRebuild(this);
            }
        }
    }

    @Override
    public IQualifierTerm getQualifier() {
        try {
            // With no comparator terms there is no qualifier, whatever the logic string holds.
            if (qualifierFields.isEmpty()) {
                return null;
            }
            return builder.composeQuery(qualifierLogic, qualifierFields);
        } catch (ParseException e) {
            // A logic string that does not parse gives an InvalidQualifier carrying the logic, the
            // fields and the parser message, so the caller never sees the exception.
            return new InvalidQualifier(qualifierLogic, qualifierFields, e.getMessage());
        }
    }

    private List<XComparatorQualifierTerm> getComparatorTerms(XQualifierTerm term) {
        List<XComparatorQualifierTerm> terms = new ArrayList<>();
        gatherComparatorTerms(terms, term);
        return terms;
    }

    /**
     * Walks the tree depth first and left to right, so list order follows reading order; the
     * contains check keeps a term reached twice to one entry, e.g. (A AND B) OR A yields [A, B].
     */
    private void gatherComparatorTerms(List<XComparatorQualifierTerm> terms, XQualifierTerm term) {
        if (term instanceof XComparatorQualifierTerm) {
            if (!terms.contains(term)) {
                terms.add((XComparatorQualifierTerm) term);
            }
        } else if (term instanceof XGroupingTerm) {
            XGroupingTerm groupTerm = (XGroupingTerm) term;
            gatherComparatorTerms(terms, groupTerm.getGroupedTerm());

        } else if (term instanceof XLogicalQualifierTerm) {
            XLogicalQualifierTerm logicalTerm = (XLogicalQualifierTerm) term;
            for (XQualifierTerm child : logicalTerm.getTerms()) {
                gatherComparatorTerms(terms, child);
            }
        } else if (term instanceof InvalidQualifier) {
            ((InvalidQualifier) term).getTerms().stream()
                    .map(XComparatorQualifierTerm.class::cast)
                    .forEach(terms::add);
        }
    }

    @Override
    public List<IAggregationField> getFields() {
        // The choices are the fields the data source's table currently offers, cast to the
        // aggregation field type.
        return ObjectUtilities.cast(matrix.getDataSource().getTable().getAvailableFields());
    }

    public List<IAggregationField> getFieldsOfType(DataType type) {
        // DataType is an enum, so an identity comparison selects the fields whose type matches
        // exactly.
        return getFields().stream()
                .filter(f -> f.getType() == type)
                .collect(Collectors.toList());
    }

    @Override
    public List<? extends IQualifierFieldComparatorTerm<IAggregationField>> getFieldTerms() {
        return qualifierFields;
    }

    @Override
    public int getFieldIndex(IQualifierFieldComparatorTerm<IAggregationField> term) {
        // Gives the 1-based number used in the logic string, e.g. the third term in the list gives
        // 3; a term not in the list gives -1.
        int index = qualifierFields.indexOf(term);
        if (index >= 0) {
            return index + 1;
        }
        return -1;
    }

    @Override
    public List<QualifierComparator> getComparators(IAggregationField field) {
        return factory.getComparatorRegistry().getComparators(field);
    }

    /**
     * Finds OR in any letter case together with the closing brackets, opening brackets and
     * whitespace around it, which is enough to tell whether the logic holds an alternative at any
     * depth.
     */
    private Pattern orPattern = Pattern.compile("[\\)\\s]*OR[\\(\\s]*", Pattern.CASE_INSENSITIVE);

    @Override
    public void addFieldTerm(IQualifierFieldComparatorTerm<IAggregationField> term) {
        // The new term is appended, so its number is the new list size, which the logic string
        // below refers to.
        qualifierFields.add((XComparatorQualifierTerm) term);

        // Logic containing OR is parenthesized so the new term is ANDed with the whole expression
        String newLogic;
        if (qualifierLogic.length() > 0) {
            if (orPattern.matcher(qualifierLogic).find()) {
                // Example: with logic "1 OR 2", adding a third term gives "(1 OR 2) AND 3"; with
                // "1 AND 2" it gives "1 AND 2 AND 3".
                newLogic = "(" + qualifierLogic + ") AND " + qualifierFields.size();
            } else {
                newLogic = qualifierLogic + " AND " + qualifierFields.size();
            }
        } else {
            // With empty logic every term in the list is ANDed, e.g. two terms give "1 AND 2",
            // which also covers terms that were in the list before any logic was set.
            newLogic = IntStream.range(1, qualifierFields.size() + 1).mapToObj(Integer::toString)
                    .collect(Collectors.joining(" AND "));
        }
        setQueryFilterLogic(newLogic);
    }

    @Override
    public void removeFieldTerm(IQualifierFieldComparatorTerm<IAggregationField> filter) {
        // Removal renumbers the terms that follow, so any custom grouping is dropped and the logic
        // becomes a plain AND of all remaining terms, e.g. removing term 2 of 3 gives "1 AND 2";
        // removing the last term gives "", which clears the qualifier.
        if (qualifierFields.remove(filter)) {
            String newLogic = IntStream.range(1, qualifierFields.size() + 1).mapToObj(Integer::toString)
                    .collect(Collectors.joining(" AND "));
            setQueryFilterLogic(newLogic);
        }
    }

    protected void notifyQualifierUpdated() {
        // Tells listeners the qualifier's content changed while the term list object stays the
        // same.
        for (IQualifierBuilderController.Listener listener : getListenerArray(IQualifierBuilderController.Listener.class)) {
            listener.qualifierUpdated(this);
        }
    }

    @Override
    public String getQueryFilterLogic() {
        return qualifierLogic;
    }

    @Override
    public Optional<String> setQueryFilterLogic(String logicString) {
        // Trimming first means input that differs only in outer whitespace counts as unchanged.
        logicString = logicString.trim();
        if (!Objects.equals(qualifierLogic, logicString)) {
            // The new text is stored even if it turns out to be invalid, so the user's input is
            // kept while the error is shown.
            qualifierLogic = logicString;
            Optional<String> result = validateAndSetFilter(logicString, true);
            if (result.isPresent()) {
                // On an error the message is returned and listeners are not told about an update;
                // the matrix still gets an InvalidQualifier from validateAndSetFilter.
                return result;
            }

            notifyQualifierUpdated();
            return Optional.empty();
        } else {
            // Unchanged logic is only checked again, without writing anything to the matrix.
            return validateQualifier(qualifierLogic);
        }
    }

    @Override
    public Optional<String> validateQualifier(String logic) {
        return validateAndSetFilter(logic, false);
    }

    /**
     * Three cases: non-empty logic is composed into a tree; empty logic with terms present is an
     * error; empty logic with no terms clears the qualifier. With set false nothing is written and
     * only the message is returned.
     */
    private Optional<String> validateAndSetFilter(String logic, boolean set) {
        String errorMessage = null;
        if (logic.length() > 0) {
            XQualifierTerm term;
            try {
                // Any exception from composing is caught, and the deepest cause's message becomes
                // the error shown to the user.
                term = (XQualifierTerm) builder.composeQuery(logic, qualifierFields);
            } catch (Exception e) {
                Throwable root = ExceptionUtilities.getRootCause(e);
                errorMessage = root.getMessage();

                // The failed logic is kept as an InvalidQualifier so that it and its terms can
                // still be stored on the matrix and taken apart again later.
                term = new InvalidQualifier(logic, qualifierFields, errorMessage);
            }
            if (set) {
                setQualifierOnMatrix(term);
            }
        } else if (qualifierFields.size() > 0) {
            errorMessage = Messages.getString("AggregationQualifierBuilderController.LogicErrorMessage");
            XQualifierTerm term = new InvalidQualifier(logic, qualifierFields, errorMessage);
            if (set) {
                setQualifierOnMatrix(term);
            }
        } else if (set) {
            setQualifierOnMatrix(null);
        }
        return Optional.ofNullable(errorMessage);
    }

    protected void setQualifierOnMatrix(XQualifierTerm term) {
        // rootTerm is updated before the matrix is written, so the controller already holds the
        // new tree when the matrix reports the change.
        rootTerm = term;

        XQualifierTerm qualifier = matrix.getQualifier();
        // The matrix is written only when the new tree differs from its current one, including a
        // change between null and non-null.
        if ((term == null && qualifier != null) || (term != null && !term.isEquivalentTree(qualifier))) {
            QModelDocument doc = matrixViewUi != null && matrixViewUi.getModelFrame() != null
                    ? matrixViewUi.getModelFrame().getModelDocument()
                    : null;
            // Without a model document, or while an undo operation has already begun, the write
            // happens directly; otherwise it runs as a named asynchronous operation with the audit
            // transaction as the root record.
            if (doc == null || doc.getUndoManager().isUndoStarted()) {
                setQualifierTermOnMatrix(term);
            } else {
                AsyncUtilities.runOperation(matrixViewUi.getParentComponent(),
                        Messages.getString("AggregationQualifierBuilderController.ModifyQualifierUndoName"),
                        matrixViewUi, (VoidOperation) () -> {
                            AuditRecordBus.instance().setUseTransactionAsRootRecord(true);
                            setQualifierTermOnMatrix(term);
                        });
            }
        }
    }

    protected void setQualifierTermOnMatrix(XQualifierTerm term) {
        try {
            // The flag is cleared in finally, so a failing matrix.setQualifier cannot leave
            // setQualifier blocked.
            settingQualifier = true;
            matrix.setQualifier(term);
        } finally {
            settingQualifier = false;
        }
    }

    @Override
    public Optional<String> regenerateQuery() {
        // Rebuilds the tree from the current logic and term list and pushes it to the matrix,
        // returning any error message.
        return validateAndSetFilter(qualifierLogic, true);
    }

    @Override
    public IQualifierTermFactory<IAggregationField> getQualifierFactory() {
        return factory;
    }

    @Override
    public JComponent createValueComponentFor(IQualifierFieldComparatorTerm<IAggregationField> fieldTerm,
            QModelDocumentFrame frame) {
        // Chooses the editor from the comparator: BETWEEN forms get two editors for arguments 1
        // and 2, null tests get none, IN forms get a pick list, LIKE forms a value editor that
        // does not offer fields, and all others a single editor for argument 1.
        XComparatorQualifierTerm term = (XComparatorQualifierTerm) fieldTerm;
        IAggregationField field = term.getField();
        DataType type = term.getLHS().getType();

        QualifierComparator comparator = term.getComparator();
        if (comparator == AggregationQualifierComparators.BETWEEN || comparator == AggregationQualifierComparators.NOT_BETWEEN) {
            final JComponent comp = new UpdatablePanel(new MigLayout("insets 0"));
            comp.add(createComponentForDataType(term, type, 1, true, true, frame),
                    "w 50%, growx 50, growy, pushy, aligny top");
            comp.add(new JLabel(Messages.getString("AggregationQualifierBuilderController.And")),
                    "h 22!,aligny top");
            comp.add(createComponentForDataType(term, type, 2, true, true, frame),
                    "w 50%, growx 50, growy, pushy, aligny top");
            return comp;
        } else if (comparator == AggregationQualifierComparators.IS_NULL
                || comparator == AggregationQualifierComparators.IS_NOT_NULL) {
            // An empty label stands in for the editor because IS NULL and IS NOT NULL take no
            // value.
            return new JLabel("");
        } else if (comparator == AggregationQualifierComparators.IN || comparator == AggregationQualifierComparators.NOT_IN) {
            // The pick list reads every argument after the first, which is the left-hand side, and
            // writes back through replaceRHS.
            ValueAction<List<XQualifierExpression>> action = new ValueAction<List<XQualifierExpression>>(
                    () -> term.getArguments().subList(1, term.getArguments().size()),
                    term::replaceRHS);

            PickListSelectorWidget<?> pickList;
            // The type comes from the left-hand side; any type not listed uses the string pick
            // list.
            switch (type) {
                case Integer:
                    pickList = new PickListSelectorWidget.PickIntegerSelectorWidget(action, this, term, field);
                    break;
                case Double:
                    pickList = new PickListSelectorWidget.PickDoubleSelectorWidget(action, this, term, field);
                    break;
                case Date:
                    pickList = new PickListSelectorWidget.PickDateSelectorWidget(action, this, term, field);
                    break;
                case DateTime:
                    pickList = new PickListSelectorWidget.PickDateTimeSelectorWidget(action, this, term, field);
                    break;
                default:
                    pickList = new PickListSelectorWidget.PickStringSelectorWidget(action, this, term, field);
                    break;
            }
            return pickList;
        } else if (comparator == AggregationQualifierComparators.LIKE
                || comparator == AggregationQualifierComparators.NOT_LIKE) {
            return createComponentForDataType(term, type, 1, false, true, frame);
        } else {
            return createComponentForDataType(term, type, 1, true, true, frame);
        }
    }

    protected JComponent createComponentForDataType(XComparatorQualifierTerm term, DataType type, int argIndex,
            boolean allowFields, boolean allowExpressions, QModelDocumentFrame frame) {
        // Binds the editor to one argument slot of the term; argIndex picks the slot, e.g. 2 for
        // the upper bound of BETWEEN.
        ValueAction<XQualifierExpression> exprAction = new ValueAction<>(
                () -> term.getArgument(argIndex),
                arg -> term.setArgument(argIndex, arg));

        switch (type) {
            case Integer:
                // When fields or expressions are allowed, a selector widget edits the whole
                // expression; otherwise a plain typed field edits only a literal value.
                if (allowFields || allowExpressions) {
                    return new ValueSelectorWidget.IntegerWidget(exprAction, this, allowFields, allowExpressions);
                } else {
                    Integer initialValue = (Integer) getValue(term.getArgument(argIndex));
                    ValueAction<Integer> intAction = new ValueAction<>(
                            () -> (Integer) getValue(term.getArgument(argIndex)),
                            v -> term.setArgument(argIndex, XQualifierExpression.Value.cFactory.create(v, type)));
                    // An empty or non-value argument shows as 0.
                    return createIntegerField(term, intAction, initialValue != null ? initialValue : 0);
                }
            case Double:
                if (allowFields || allowExpressions) {
                    return new ValueSelectorWidget.DoubleWidget(exprAction, this, allowFields, allowExpressions);
                } else {
                    Double initialDValue = (Double) getValue(term.getArgument(argIndex));
                    ValueAction<Double> doubleAction = new ValueAction<>(
                            () -> (Double) getValue(term.getArgument(argIndex)),
                            v -> term.setArgument(argIndex, XQualifierExpression.Value.cFactory.create(v, type)));
                    // An empty or non-value argument shows as 0.
                    return createDoubleField(term, doubleAction, initialDValue != null ? initialDValue : 0);
                }
            case Date:
            case DateTime:
                if (allowFields || allowExpressions) {
                    if (type == DataType.Date) {
                        return new ValueSelectorWidget.DateSelectorWidget(exprAction, this, allowFields,
                                allowExpressions);
                    } else {
                        return new ValueSelectorWidget.DateTimeSelectorWidget(exprAction, this, allowFields,
                                allowExpressions);
                    }
                } else {
                    // The date widget works on a double date value: the getter turns a stored Date
                    // into it through its millisecond time, and anything that is not a Date reads
                    // as null.
                    ValueAction<Double> action = new ValueAction<>(
                            () -> {
                                Object val = getValue(term.getArgument(argIndex));
                                if (val instanceof Date) {
                                    return SubxDateTime.convertMillisToSytalinDate(((Date) val).getTime());
                                }
                                return null;
                            },
                            d -> term.setArgument(argIndex, XQualifierExpression.Value.cFactory.create(
                                    d == null ? null
                                            : new java.sql.Date(SubxDateTime.convertSytalinDateToMillis(d)),
                                    type)));
                    // The time part is shown only for DateTime, not for Date.
                    return createDateTimeWidget(term, action, type == DataType.DateTime);
                }
            default:
                if (allowFields || allowExpressions) {
                    return new ValueSelectorWidget.StringWidget(exprAction, this, allowFields, allowExpressions);
                } else {
                    ValueAction<String> stringAction = new ValueAction<>(
                            () -> (String) getValue(term.getArgument(argIndex)),
                            v -> term.setArgument(argIndex, XQualifierExpression.Value.cFactory.create(v, type)));
                    return createTextField(term, stringAction);
                }
        }
    }

    /**
     * A literal gives its stored value and a field reference gives the field object itself; any
     * other expression gives null.
     */
    private Object getValue(XQualifierExpression xExpression) {
        if (xExpression instanceof XQualifierExpression.Value) {
            return ((XQualifierExpression.Value) xExpression).getValue();
        } else if (xExpression instanceof XQualifierExpression.Field) {
            return ((XQualifierExpression.Field) xExpression).getField();
        }
        return null;
    }

    protected JComponent createDateTimeWidget(XComparatorQualifierTerm term, ValueAction<Double> action,
            boolean showTime) {
        // The widget gets a grey line border.
        DateTimeWidget dateWidget = new DateTimeWidget(action, showTime);
        dateWidget.setBorder(LineBorder.createGrayLineBorder());
        return dateWidget;
    }

    protected static JComponent createTextField(XComparatorQualifierTerm term, ValueAction<String> action) {
        // A text field bound to the action that reads and writes the term's string argument.
        TextField<String> textComponent = new TextField<String>(action, false);
        textComponent.setBlankOnDisable(false);
        return textComponent;
    }

    protected static JComponent createIntegerField(XComparatorQualifierTerm term, ValueAction<Integer> action,
            int initValue) {
        // The integer field starts at initValue and reads and writes through the action.
        TextField<Integer> textComponent = new IntegerTextField(initValue, action, 0, false);
        textComponent.setBlankOnDisable(false);
        return textComponent;
    }

    protected static JComponent createDoubleField(XComparatorQualifierTerm term, ValueAction<Double> action,
            double initValue) {
        // The double field starts at initValue and reads and writes through the action.
        TextField<Double> textComponent = new DoubleTextField(initValue, action, 2, false);
        textComponent.setBlankOnDisable(false);
        return textComponent;
    }
}
