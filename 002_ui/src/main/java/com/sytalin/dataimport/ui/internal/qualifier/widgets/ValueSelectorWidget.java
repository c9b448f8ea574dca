/*
 * Edits one typed operand of a qualifier, which can be a literal value, an aggregation field or a
 * formula, each shown as a card in the inherited card panel. The constructor builds the value card
 * through the subclass, adds the field combo and the expression widget only when asked, and
 * registers each card's inspector action so update() refreshes it. setValue sends an incoming
 * expression to its card and caches its parts. Switching cards rebuilds the expression from those
 * cached parts. The nested subclasses supply the editor component, data type and literal
 * extraction for String, Integer, Double, DateTime and Date.
 */
package com.sytalin.dataimport.ui.internal.qualifier.widgets;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.qualifier.XQualifierExpression;
import com.sytalin.dataimport.ui.internal.qualifier.AggregationQualifierBuilderController;
import com.sytalin.engine.api.QExpression;
import com.sytalin.ui.iapi.spreadsheet.ExpressionWidgetNew;
import com.subx.general.core.iapi.math.SubxDateTime;
import com.subx.general.data.core.api.DataType;
import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.widgets.ComboBox;
import com.subx.general.ui.iapi.widgets.DateTimeWidget;
import com.subx.general.ui.iapi.widgets.DoubleTextField;
import com.subx.general.ui.iapi.widgets.IntegerTextField;
import com.subx.general.ui.iapi.widgets.TextField;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.border.LineBorder;

public abstract class ValueSelectorWidget<E> extends AbstractValueSelectorWidget<XQualifierExpression> {
	/**
	 * Last literal loaded or typed; it is kept while another card is shown, so switching back to
	 * VALUE restores it.
	 */
	private transient E currentValue;

	protected ValueSelectorWidget(AbstractInspectorAction<XQualifierExpression> action,
			AggregationQualifierBuilderController controller, boolean withField, boolean withExpression) {
		super(controller, withField, withExpression);

		// The value component must also be an IWidget, because its inspector action is registered
		// for updates.
		JComponent valueWidget = createValueWidget();
		cardPanel.add(valueWidget, ExpressionType.VALUE.name());
		addUpdatable(((IWidget) valueWidget).getInspectorAction());

		if (withField) {
			// The options getter asks the controller for fields of this widget's data type, so the
			// combo offers only compatible fields.
			ValueAction<IAggregationField> fieldAction = new ValueAction<IAggregationField>(this::getField,
					this::setField).setOptionsGetter(() -> controller.getFieldsOfType(getDataType()));
			ComboBox<IAggregationField> fieldCombo = new ComboBox<IAggregationField>(fieldAction) {
				@Override
				protected String getValueString(IAggregationField value) {
					return value != null ? value.getLabel() : "";
				}
			};
			cardPanel.add(fieldCombo, ExpressionType.FIELD.name());
			addUpdatable(fieldAction);
		}

		if (withExpression) {
			ExpressionWidgetNew widget = createExpressionWidget(matrixViewUi.getModelFrame());
			cardPanel.add(widget, ExpressionType.EXPRESSION.name());
			addUpdatable(widget.getInspectorAction());
		}

		// The action is bound and update() runs only after every card has been added and
		// registered, so the first refresh reaches all of them.
		setInspectorAction(action);
		update();
	}

	@Override
	public void setValue(XQualifierExpression value) {
		// A null value passes the check and clears the operand; an expression whose type differs
		// from getDataType() is rejected.
		if (value != null && value.getType() != getDataType()) {
			throw new IllegalArgumentException("Cannot use ValueSelectorWidget for " + value.getType());
		}

		this.value = value;

		// newType starts as the current type, so a null value keeps the current card visible.
		ExpressionType newType = type;
		if (value instanceof XQualifierExpression.QFormulaExpression) {
			newType = ExpressionType.EXPRESSION;
			XQualifierExpression.QFormulaExpression qFormulaExpression = (XQualifierExpression.QFormulaExpression) value;
			// This changes the incoming formula itself so that it yields a single value rather
			// than a list.
			qFormulaExpression.setDesiresList(false);
			expression = qFormulaExpression.getExpression();
		} else if (value instanceof XQualifierExpression.Field) {
			newType = ExpressionType.FIELD;
			selectedField = ((XQualifierExpression.Field) value).getField();
		} else if (value instanceof XQualifierExpression.Value) {
			newType = ExpressionType.VALUE;
			// Only the cache of the matching kind is overwritten; the other caches keep earlier
			// contents for a later card switch.
			currentValue = getValueFromExpression((XQualifierExpression.Value) value);
		}
		type = newType;
		cardLayout.show(cardPanel, type.name());

		update();
	}

	protected abstract E getValueFromExpression(XQualifierExpression.Value expressionValue);

	/**
	 * The expression is rebuilt when the literal changes or when the current value is not a
	 * literal, which happens after a card switch has cleared it. Passing the same literal then
	 * still produces a Value. For types other than String a null literal clears the expression, so
	 * clearing an Integer field sets value to null. A String widget wraps null in a Value instead.
	 * An action fires only when something was rebuilt.
	 */
	protected void setCurrentValue(E newValue) {
		if (!Objects.equals(currentValue, newValue) ||
			!(value instanceof XQualifierExpression.Value)) {
			currentValue = newValue;
			if(currentValue == null && getDataType() != DataType.String) {
				value = null;
			} else {
				value = XQualifierExpression.Value.cFactory.create(currentValue);
			}
			fireAction();
		}
	}

	protected E getCurrentValue() {
		return currentValue;
	}

	@Override
	protected void setExpressionType(ExpressionType type) {
		// Clearing value first makes each setter's "not already this kind" check pass, so the
		// expression is rebuilt from the cached part of the new kind.
		if (type != this.type) {
			super.setExpressionType(type);
			value = null;
			switch (type) {
				case VALUE:
					setCurrentValue(currentValue);
					break;
				case EXPRESSION:
					setExpression(expression, true);
					break;
				case FIELD:
					setField(selectedField);
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected void setField(IAggregationField field) {
		// With a null field the selection is stored but value stays as it is and no action fires.
		// Switching to FIELD before any field is chosen therefore leaves value null.
		if (!Objects.equals(selectedField, field) ||
			!(value instanceof XQualifierExpression.Field)) {
			selectedField = field;
			if (selectedField != null) {
				value = XQualifierExpression.Field.cFactory.create(selectedField);
				fireAction();
			}
		}
	}

	@Override
	protected void setExpression(QExpression newExpression, boolean fireAction) {
		// The formula is always cached. An expression built with this widget's data type is fired
		// only when fireAction is set and the formula is non-null.
		expression = newExpression;
		if (fireAction && expression != null) {
			value = XQualifierExpression.QFormulaExpression.cFactory.create(expression, getDataType());
			fireAction();
		}
	}





	/********************************** String **********************************/
	public static class StringWidget extends ValueSelectorWidget<String> {
		public StringWidget(AbstractInspectorAction<XQualifierExpression> action,
				AggregationQualifierBuilderController controller, boolean withField, boolean withExpression) {
			super(action, controller, withField, withExpression);
		}

		@Override
		protected JComponent createValueWidget() {
			TextField<String> textField = new TextField<String>(
					new ValueAction<String>(this::getCurrentValue, this::setCurrentValue), false);
			// Keeps the text visible while the field is disabled.
			textField.setBlankOnDisable(false);
			return textField;
		}

		@Override
		protected String getValueFromExpression(XQualifierExpression.Value expressionValue) {
			// The unquoted form lets the field show the string without quotes.
			return expressionValue.getUnquotedStringRepresentation();
		}

		@Override
		protected DataType getDataType() {
			return DataType.String;
		}
	}

	/********************************** Integer **********************************/
	public static class IntegerWidget extends ValueSelectorWidget<Integer> {
		public IntegerWidget(AbstractInspectorAction<XQualifierExpression> action,
				AggregationQualifierBuilderController controller, boolean withField, boolean withExpression) {
			super(action, controller, withField, withExpression);
		}

		@Override
		protected JComponent createValueWidget() {
			IntegerTextField textField = new IntegerTextField(0,
					new ValueAction<Integer>(this::getCurrentValue, this::setCurrentValue), 0, false);
			textField.setBlankOnDisable(false);
			return textField;
		}

		@Override
		protected DataType getDataType() {
			return DataType.Integer;
		}

		@Override
		protected Integer getValueFromExpression(XQualifierExpression.Value expressionValue) {
			// The cast relies on setValue having checked that the expression type is Integer.
			return (Integer) expressionValue.getValue();
		}
	}

	/********************************** Double **********************************/
	public static class DoubleWidget extends ValueSelectorWidget<Double> {
		public DoubleWidget(AbstractInspectorAction<XQualifierExpression> action,
				AggregationQualifierBuilderController controller, boolean withField, boolean withExpression) {
			super(action, controller, withField, withExpression);
		}

		@Override
		protected JComponent createValueWidget() {
			TextField<Double> textComponent = new DoubleTextField(0.0,
					new ValueAction<Double>(this::getCurrentValue, this::setCurrentValue), 15, false) {
				// Turns off scientific notation in the double field.
				protected boolean isAllowScientficFormat() {
					return false;
				}
			};
			textComponent.setBlankOnDisable(false);
			return textComponent;
		}

		@Override
		protected DataType getDataType() {
			return DataType.Double;
		}

		@Override
		protected Double getValueFromExpression(XQualifierExpression.Value expressionValue) {
			return (Double) expressionValue.getValue();
		}
	}

	/********************************** DateTime **********************************/
	public static class DateTimeSelectorWidget extends ValueSelectorWidget<Date> {
		public DateTimeSelectorWidget(AbstractInspectorAction<XQualifierExpression> action,
				AggregationQualifierBuilderController controller, boolean withField, boolean withExpression) {
			super(action, controller, withField, withExpression);
		}

		@Override
		protected JComponent createValueWidget() {
			// DateTimeWidget works with a Double date value, so these adapters convert between it
			// and the cached Date.
			DateTimeWidget dateWidget = new DateTimeWidget(
					new ValueAction<Double>(this::getDateTimeValue, this::setDateTimeValue), true);
			dateWidget.setBorder(LineBorder.createGrayLineBorder());
			return dateWidget;
		}

		protected Double getDateTimeValue() {
			Date date = getCurrentValue();
			if (date != null) {
				// Converts epoch milliseconds to the Double date format the widget uses; null
				// stays null.
				return SubxDateTime.convertMillisToSytalinDate(date.getTime());
			}
			return null;
		}

		protected void setDateTimeValue(Double qdate) {
			if (qdate != null) {
				// Stores a Timestamp, a Date subclass, where the Date widget stores a plain Date.
				setCurrentValue(new Timestamp(SubxDateTime.convertSytalinDateToMillis(qdate)));
			} else {
				setCurrentValue(null);
			}
		}

		@Override
		protected DataType getDataType() {
			return DataType.DateTime;
		}

		@Override
		protected Date getValueFromExpression(XQualifierExpression.Value expressionValue) {
			return (Date) expressionValue.getValue();
		}
	}

	/********************************** Date **********************************/
	public static class DateSelectorWidget extends ValueSelectorWidget<Date> {
		public DateSelectorWidget(AbstractInspectorAction<XQualifierExpression> action,
				AggregationQualifierBuilderController controller, boolean withField, boolean withExpression) {
			super(action, controller, withField, withExpression);
		}

		@Override
		protected JComponent createValueWidget() {
			DateTimeWidget dateWidget = new DateTimeWidget(
					new ValueAction<Double>(this::getDateValue, this::setDateValue), false);
			dateWidget.setBorder(LineBorder.createGrayLineBorder());
			return dateWidget;
		}

		protected Double getDateValue() {
			Date date = getCurrentValue();
			if (date != null) {
				return SubxDateTime.convertMillisToSytalinDate(date.getTime());
			}
			return null;
		}

		protected void setDateValue(Double qdate) {
			if (qdate != null) {
				// Stores a plain Date built from the converted milliseconds.
				setCurrentValue(new Date(SubxDateTime.convertSytalinDateToMillis(qdate)));
			} else {
				setCurrentValue(null);
			}
		}

		@Override
		protected DataType getDataType() {
			return DataType.Date;
		}

		@Override
		protected Date getValueFromExpression(XQualifierExpression.Value expressionValue) {
			return (Date) expressionValue.getValue();
		}
	}
}
