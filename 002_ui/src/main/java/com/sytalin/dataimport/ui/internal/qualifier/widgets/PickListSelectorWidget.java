/*
 * Edits a qualifier's value either as literal values of one element type or as a formula that
 * yields a value list, and shows one of two cards in cardPanel. The constructor builds a
 * PickListWidget for the VALUE card and an expression widget typed cValueList for the EXPRESSION
 * card, then binds the action and calls update. Literal values pass through setValues, which wraps
 * each one as an XQualifierExpression.Value. A formula passes through setExpression, which wraps
 * it as a one-element QFormulaExpression list. setValue goes the other way and picks the card from
 * the first element; the nested subclasses fix the element type and the pick list variant.
 */
package com.sytalin.dataimport.ui.internal.qualifier.widgets;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierExpression;
import com.sytalin.aggregation.core.internal.qualifier.FormulaExpression;
import com.sytalin.dataimport.ui.internal.qualifier.AggregationQualifierBuilderController;
import com.sytalin.engine.api.QExpression;
import com.sytalin.engine.api.QValue;
import com.sytalin.engine.api.QValueList;
import com.sytalin.engine.api.formula.FunctionParameterType;
import com.sytalin.engine.iapi.formula.FormulaUtilities;
import com.sytalin.ui.iapi.spreadsheet.ExpressionWidgetNew;
import com.subx.general.core.api.region.XCoordinate;
import com.subx.general.data.core.api.DataType;
import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.widgets.WidgetValidator;
import com.subx.general.ui.iapi.actions.ValueAction;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * E must be Comparable because PickListWidget sorts the fetched values by natural order before
 * showing them.
 */
public abstract class PickListSelectorWidget<E extends Comparable<E>> extends AbstractValueSelectorWidget<List<XQualifierExpression>> {

    protected IAggregationField field;
    /**
     * Last literal selection, kept while the EXPRESSION card is shown so that switching back to
     * VALUE can rebuild value from it.
     */
    private Collection<E> values;
    /**
     * Runtime element type, used in setValue to cast each raw Value payload back to E.
     */
    private Class<E> clazz;

    /**
     * Uses the base PickListWidget, whose default parse returns each typed piece of text unchanged
     * because clazz is String.
     */
    public static class PickStringSelectorWidget extends PickListSelectorWidget<String> {

        public PickStringSelectorWidget(AbstractInspectorAction<List<XQualifierExpression>> action, AggregationQualifierBuilderController controller, XComparatorQualifierTerm term, IAggregationField field) {
            super(action, controller, field, String.class);
        }

        @Override
        protected PickListWidget<String> createValueWidget() {
            return new PickListWidget<>(new ValueAction<Collection<String>>(this::getValues, this::setValues), field, String.class);
        }
    }

    public static class PickIntegerSelectorWidget extends PickListSelectorWidget<Integer> {

        public PickIntegerSelectorWidget(AbstractInspectorAction<List<XQualifierExpression>> action, AggregationQualifierBuilderController controller, XComparatorQualifierTerm term, IAggregationField field) {
            super(action, controller, field, Integer.class);
        }

        @Override
        protected PickListWidget<Integer> createValueWidget() {
            return new PickListWidget.PickIntegerWidget(new ValueAction<Collection<Integer>>(this::getValues, this::setValues), field);
        }
    }

    public static class PickDoubleSelectorWidget extends PickListSelectorWidget<Double> {

        public PickDoubleSelectorWidget(AbstractInspectorAction<List<XQualifierExpression>> action, AggregationQualifierBuilderController controller, XComparatorQualifierTerm term, IAggregationField field) {
            super(action, controller, field, Double.class);
        }

        @Override
        protected PickListWidget<Double> createValueWidget() {
            return new PickListWidget.PickDoubleWidget(new ValueAction<Collection<Double>>(this::getValues, this::setValues), field);
        }
    }

    /**
     * Date-and-time variant: the text uses short date plus short time, and parsed dates become
     * Timestamps; PickDateSelectorWidget below shows the date only.
     */
    public static class PickDateTimeSelectorWidget extends PickListSelectorWidget<Date> {

        public PickDateTimeSelectorWidget(AbstractInspectorAction<List<XQualifierExpression>> action, AggregationQualifierBuilderController controller, XComparatorQualifierTerm term, IAggregationField field) {
            super(action, controller, field, Date.class);
        }

        @Override
        protected PickListWidget<Date> createValueWidget() {
            return new PickListWidget.PickTimeWidget(new ValueAction<Collection<Date>>(this::getValues, this::setValues), field);
        }
    }

    public static class PickDateSelectorWidget extends PickListSelectorWidget<Date> {

        public PickDateSelectorWidget(AbstractInspectorAction<List<XQualifierExpression>> action, AggregationQualifierBuilderController controller, XComparatorQualifierTerm term, IAggregationField field) {
            super(action, controller, field, Date.class);
        }

        @Override
        protected PickListWidget<Date> createValueWidget() {
            return new PickListWidget.PickDateWidget(new ValueAction<Collection<Date>>(this::getValues, this::setValues), field);
        }
    }

    public PickListSelectorWidget(AbstractInspectorAction<List<XQualifierExpression>> action, AggregationQualifierBuilderController controller, IAggregationField field, Class<E> clazz) {
        super(controller, false, true);
        this.field = field;
        this.clazz = clazz;
        // field is assigned above this call because the createValueWidget overrides read it while
        // this constructor is still running.
        PickListWidget<E> valueWidget = createValueWidget();
        addUpdatable(valueWidget.getInspectorAction());
        // Cards are keyed by ExpressionType names, so cardLayout.show(cardPanel, type.name()) can
        // switch between them.
        cardPanel.add(valueWidget,ExpressionType.VALUE.name());
        ExpressionWidgetNew widget = createExpressionWidget(matrixViewUi.getModelFrame()).setDesiredType(FunctionParameterType.cValueList);
        cardPanel.add(widget, ExpressionType.EXPRESSION.name());
        addUpdatable(widget.getInspectorAction());
        setInspectorAction(action);
        update();
    }

    @Override
    protected abstract PickListWidget<E> createValueWidget();


    @Override
    protected void setExpressionType(ExpressionType type) {
        // Acts only on a real change, then re-emits the stored side: switching to VALUE with
        // values [3, 5] rebuilds value as two Value items and fires.
        if (type != this.type) {
            this.type = type;
            cardLayout.show(cardPanel, type.name());
            if (type == ExpressionType.VALUE) {
                setValues(values);
            } else if (type == ExpressionType.EXPRESSION) {
                setExpression(expression, true);
            }
        }
    }

    @Override
    protected void setExpression(QExpression newExpression, boolean fireAction) {
        // The expression is always stored, but value is replaced and the action fired only when
        // fireAction is set and the expression is non-null.
        this.expression = newExpression;
        if (fireAction && expression != null) {
            value = Collections.singletonList(XQualifierExpression.QFormulaExpression.cFactory.create(expression, getDataType(), true));
            fireAction();
        }
    }

    @Override
    protected DataType getDataType() {
        return field.getType();
    }

    protected Collection<E> getValues() {
        return values;
    }

    protected void setValues(Collection<E> newValues) {
        // A null collection yields an empty value list. The action fires on every call, even when
        // the values are unchanged.
        values = newValues;
        if (values != null) {
            value = values.stream().map(v -> XQualifierExpression.Value.cFactory.create(v, getDataType())).collect(Collectors.toList());
        } else {
            value = Collections.emptyList();
        }
        fireAction();
    }

    @Override
    public void setValue(List<XQualifierExpression> val) {
        ExpressionType newType = type;
        // A null or empty list leaves type, values, expression and the shown card as they were.
        // This method never fires the action.
        if (val != null && !val.isEmpty()) {
            XQualifierExpression first = val.get(0);
            if (first instanceof XQualifierExpression.QFormulaExpression) {
                newType = ExpressionType.EXPRESSION;
                XQualifierExpression.QFormulaExpression qFormulaExpression = ((XQualifierExpression.QFormulaExpression) first);
                // This mutates the incoming QFormulaExpression so that it is evaluated as a list.
                qFormulaExpression.setDesiresList(true);
                expression = qFormulaExpression.getExpression();
            } else if (first instanceof XQualifierExpression.Value) {
                newType = ExpressionType.VALUE;
                // Only the first element chooses the mode, but every element is cast to Value and
                // its payload to clazz, so a mixed list throws ClassCastException here.
                values = val.stream().map(item->((XQualifierExpression.Value)item).getValue()).map(clazz::cast).collect(Collectors.toList());
            } else {
                // An unrecognised first element clears both sides but keeps the previous type and
                // card.
                values = Collections.emptyList();
                expression = null;
            }
            type = newType;
            cardLayout.show(cardPanel, type.name());
        }

    }

    @Override
    protected WidgetValidator.ValidationResult validate(QExpression expression) {
        if (expression != null && expression.getError() != null) {
            return new WidgetValidator.ValidationResult(WidgetValidator.ValidationLevel.ERROR, FormulaUtilities.getHumanReadableErrorMessage(expression.getError()));
        } else if (expression != null && expression.getError() == null) {
            // Evaluates at a mutable coordinate whose size matches the arity of the expression's
            // matrix.
            QValueList eval = expression.evaluateValues( XCoordinate.cFactory.createMutable(expression.getMatrix().getArity()));
            boolean hasValidValue = false;
            for (int ct = 0; ct < eval.size(); ct++) {
                QValue value = eval.get(ct);
                if (!value.isEmpty()) {
                    if (!FormulaExpression.isCompatibleType(getDataType(), value)) {
                        return new WidgetValidator.ValidationResult(WidgetValidator.ValidationLevel.WARNING, Messages.getString("AbstractValueSelectorWidget.IncompatibleTypeWarning"));
                    } else {
                        hasValidValue = true;
                    }
                }
            }
            if (!hasValidValue) {
                return new WidgetValidator.ValidationResult(WidgetValidator.ValidationLevel.WARNING, Messages.getString("PickListSelectorWidget.AllEmptyWarning"));
            }
            return new WidgetValidator.ValidationResult(WidgetValidator.ValidationLevel.OK);
        }
        return new WidgetValidator.ValidationResult(WidgetValidator.ValidationLevel.NONE);
    }
}
