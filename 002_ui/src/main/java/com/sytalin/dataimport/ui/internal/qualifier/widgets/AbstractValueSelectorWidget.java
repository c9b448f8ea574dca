package com.sytalin.dataimport.ui.internal.qualifier.widgets;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.internal.qualifier.FormulaExpression;
import com.sytalin.dataimport.ui.internal.Images;
import com.sytalin.dataimport.ui.internal.matrix.ConfigureMatrixImportPanel;
import com.sytalin.dataimport.ui.internal.matrix.DataImportMatrixViewUI;
import com.sytalin.dataimport.ui.internal.qualifier.AggregationQualifierBuilderController;
import com.sytalin.engine.api.QExpression;
import com.sytalin.engine.api.QValue;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.engine.iapi.QInternalModel;
import com.sytalin.engine.iapi.formula.FormulaUtilities;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.sytalin.ui.iapi.spreadsheet.ExpressionWidgetNew;
import com.subx.general.core.api.region.XCoordinate;
import com.subx.general.data.core.api.DataType;
import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.api.widgets.WidgetAdapter;
import com.subx.general.ui.api.widgets.WidgetValidator.ValidationLevel;
import com.subx.general.ui.api.widgets.WidgetValidator.ValidationResult;
import com.subx.general.ui.iapi.actions.ValueAction;

import java.awt.CardLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

/**
 * The AbstractValueSelectorWidget provides enables the specification of a column value as either a value, a field of the aggregation object model or a formula. <br>
 *
 */
public abstract class AbstractValueSelectorWidget<V> extends UpdatablePanel implements IWidget<V> {
    /**
     * The inspector action of this widget.
     *
     * This action provides the means to update the value in the cell and is the focus of the widget.
     */
    protected AbstractInspectorAction<V> action;

    /**
     * The current value is required as the action does not hold it.
     */
    protected V value;

    /**
     * Cached local callback
     */
    protected DataImportMatrixViewUI matrixViewUi;

    /**
     * Ability to enable one of the following Expression Choice options as a simple combo box. Some of these choices are not available for a given situation and will be
     * left out. Enumeration for the combo box for the choice widget.
     *
     */
    enum ExpressionType {
        /**
         * The default value.
         */
        VALUE(Messages.getString("ExpressionType.TypeValue")), //$NON-NLS-1$

        /**
         * The value will be populated from another field in the Sytalin Matrix.
         */
        FIELD(Messages.getString("ExpressionType.TypeField")), //$NON-NLS-1$

        /**
         * The value will be populated or available from the evaluation of a Sytalin formula.
         */
        EXPRESSION(Messages.getString("ExpressionType.TypeExpression")); //$NON-NLS-1$

        /**
         * Localized text. toString returns it, and the pulldown uses toString for its menu item
         * labels.
         */
        private final String label;

        private ExpressionType(String lbl) {
            this.label = lbl;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * The Value, Field or Formula choice.
     */
    protected ExpressionType type = ExpressionType.VALUE;
    /**
     * The card panel containing the card switching widgets.
     */
    protected JPanel cardPanel = new JPanel();

    /**
     * The cardPanel CardLayout
     */
    protected CardLayout cardLayout = new CardLayout();

    /**
     * Transient reference for Aggregation Field selection behaviour as Sytalin Objects are not serializable.
     */
    protected transient IAggregationField selectedField;

    /**
     * Transient reference for QExpression behaviour as Sytalin Objects are not serializable.
     */
    protected transient QExpression expression;

    /**
     * Constructor for AbstractValueSelectorWidget.
     *
     * @param controller
     *            provides the matrix view UI.
     * @param canUseField
     *            indicates whether a desired data model object attribute can be enabled.
     * @param canUseExpression
     *            indicates whether an expression can be enabled.
     */
    public AbstractValueSelectorWidget(AggregationQualifierBuilderController controller, boolean canUseField, boolean canUseExpression) {
        // No insets around the content.
        super(new MigLayout("insets 0"));// No insets around the content

        this.matrixViewUi = controller.getMatrixViewUi();

        // Create the combo box choices list with Value always included.
        List<ExpressionType> types = new ArrayList<>();
        // Options always start with VALUE, then FIELD and EXPRESSION only when enabled. The same
        // list backs the options getter and the pulldown.
        types.add(ExpressionType.VALUE);
        if (canUseField) {
            types.add(ExpressionType.FIELD);
        }
        if (canUseExpression) {
            types.add(ExpressionType.EXPRESSION);
        }

        // This local action drives only the type pulldown. It is not the inspector action held in
        // the field of the same name.
        ValueAction<ExpressionType> action = new ValueAction<>(this::getExpressionType, this::setExpressionType).setOptionsGetter(() -> types);
        // Icons are registered for all three types, even ones not offered. The pulldown lists only
        // the types in the options list.
        Map<ExpressionType, Icon> valueToIconMap = new EnumMap<>(ExpressionType.class);
        valueToIconMap.put(ExpressionType.VALUE, Images.instance().getIcon("UseValue_20x20.png")); //$NON-NLS-1$
        valueToIconMap.put(ExpressionType.FIELD, Images.instance().getIcon("UseField_20x20.png")); //$NON-NLS-1$
        valueToIconMap.put(ExpressionType.EXPRESSION, Images.instance().getIcon("UseExpression_20x20.png")); //$NON-NLS-1$

        IconPulldownButton<ExpressionType> typeCombo = new IconPulldownButton<>(action, types, valueToIconMap);

        add(typeCombo, "aligny top"); //$NON-NLS-1$
        // setExpressionType shows cards by enum name, so subclasses must add their cards under
        // "VALUE", "FIELD" and "EXPRESSION". type starts as VALUE and an unchanged type is
        // ignored, so the VALUE card appears only through CardLayout showing the first card added;
        // add it first.
        cardPanel.setLayout(cardLayout);
        add(cardPanel, "pushx, growx,growy"); //$NON-NLS-1$
    }

    /**
     * Method createExpressionWidget
     *
     * @param modelFrame
     * @return ExpressionWidgetNew
     */
    protected ExpressionWidgetNew createExpressionWidget(QModelDocumentFrame modelFrame) {
        // Edits in progress arrive with isPersistent false. endEditing sends the final value with
        // true.
        ValueAction<QExpression> action = new ValueAction<>(this::getExpression, e -> setExpression(e, false));
        // Expressions are built and evaluated against the model's dummy table, not a real matrix.
        QInternalMatrix dummyTable = ((QInternalModel) modelFrame.getModel()).getDummyTable();
        ExpressionWidgetNew widget = new ExpressionWidgetNew(modelFrame, dummyTable, action);
        // Start and end must pair up: start registers the editor as the "CurrentEditor" client
        // property, and end clears it.
        widget.setEditingCallbacks(() -> startEditing(widget), c -> endEditing(widget, c));
        widget.setValidator(o -> validate((QExpression) o));
        return widget;
    }

    /**
     * Method createValueWidget
     *
     * @return JComponent
     */
    protected abstract JComponent createValueWidget();

    /**
     * Method getDataType
     *
     * @return DataType
     */
    protected abstract DataType getDataType();

    /*
     * (non-Javadoc)
     * @see com.subx.general.ui.api.widgets.IWidget#setInspectorAction(com.subx.general.ui.api.actions.swing.AbstractInspectorAction)
     */
    @Override
    public void setInspectorAction(AbstractInspectorAction<V> action) {
        // The will/did calls bracket the assignment, so the adapter sees both the old and the new
        // action.
        WidgetAdapter.willSetAction(this, action);
        this.action = action;
        WidgetAdapter.didSetAction(this, action);
    }

    /*
     * (non-Javadoc)
     * @see com.subx.general.ui.api.widgets.IWidget#getInspectorAction()
     */
    @Override
    public AbstractInspectorAction<V> getInspectorAction() {
        return action;
    }

    /**
     * Method fireAction
     */
    protected void fireAction() {
        WidgetAdapter.fireAction(this);
    }

    /*
     * (non-Javadoc)
     * @see com.subx.general.ui.api.widgets.IWidget#getValue()
     */
    @Override
    public V getValue() {
        return value;
    }

    /**
     * Sets the expression type and shows the card of the same name in the card layout panel.
     *
     * @param type
     */

    protected void setExpressionType(ExpressionType type) {
        // No-op for the same type, so re-selecting does not call the card layout.
        if (type != this.type) {
            this.type = type;
            cardLayout.show(cardPanel, type.name());
        }
    }

    /**
     * For showing the selected expression type. The expression type must be an observable (ValueAction property) for this to work correctly.
     *
     * @return the current expression type
     */
    protected ExpressionType getExpressionType() {
        return type;
    }

    /**
     * Gets the currently selected field source for the selected field widget.
     *
     * @return the selected field
     */
    protected IAggregationField getField() {
        return selectedField;
    }

    /**
     * Set the field as the source.
     *
     * @param field
     */
    protected void setField(IAggregationField field) {
        if (!Objects.equals(selectedField, field)) {
            selectedField = field;
        }
    }

    /**
     * Getter for the expression value in the expression widget. The expression may or may not be valid.
     *
     * @return the current expression
     */
    protected QExpression getExpression() {
        return expression;
    }

    /**
     * Set the Expression state of this widget. The expression could be syntactically invalid.
     *
     * @param newExpression
     *            the new expression.
     * @param isPersistent
     *            true when the expression comes from the end of an edit.
     */
    protected abstract void setExpression(QExpression newExpression, boolean isPersistent);

    /**
     * Method validate
     *
     * @param expression
     * @return ValidationResult
     */
    protected ValidationResult validate(QExpression expression) {
        // Null gives NONE. A parse error gives ERROR with a readable message. Otherwise the
        // expression is evaluated: a type mismatch gives WARNING, and anything else gives OK.
        if (expression != null && expression.getError() != null) {
            return new ValidationResult(ValidationLevel.ERROR, FormulaUtilities.getHumanReadableErrorMessage(expression.getError()));
        }
        else if (expression != null && expression.getError() == null) {
            // Evaluates at a fresh coordinate sized to the matrix's arity, on every validation.
            QValue eval = expression.evaluate(XCoordinate.cFactory.createMutable(expression.getMatrix().getArity()));
            if (!FormulaExpression.isCompatibleType(getDataType(), eval)) {
                return new ValidationResult(ValidationLevel.WARNING, Messages.getString("AbstractValueSelectorWidget.IncompatibleTypeWarning")); //$NON-NLS-1$
            }
            return new ValidationResult(ValidationLevel.OK);
        }

        return new ValidationResult(ValidationLevel.NONE);
    }

    /**
     * Method startEditing
     *
     * @param editor
     */
    protected void startEditing(ExpressionWidgetNew editor) {
        editor.getEditor().setBorder(createBorder(Color.decode("#5555ac")));
        // The key must match the one cleared in endEditing.
        matrixViewUi.getComponent().putClientProperty(ConfigureMatrixImportPanel.CURRENT_EDITOR, editor);

    }

    /**
     * Method endEditing
     *
     * @param editor
     * @param cancel
     */
    protected void endEditing(ExpressionWidgetNew editor, boolean cancel) {
        // Cleared before the value is committed, whether or not the edit was cancelled.
        matrixViewUi.getComponent().putClientProperty(ConfigureMatrixImportPanel.CURRENT_EDITOR, null);
        editor.getEditor().setBorder(createBorder(UIManager.getColor("borderGrey"))); //$NON-NLS-1$
        // On cancel the expression keeps whatever was last set during the edit.
        if (!cancel) {
            setExpression(editor.getValue(), true);
        }
        update();
    }

    /**
     * Method createBorder
     *
     * @param color
     * @return Border
     */
    private Border createBorder(Color color) {
        // A 1-pixel line plus padding of 4 top, 4 left, 2 bottom and 2 right gives insets of 5, 5,
        // 3, 3.
        return new CompoundBorder(new LineBorder(color), new EmptyBorder(4, 4, 2, 2));// Editor widget has a literal border so this has to as well.
    }
}
