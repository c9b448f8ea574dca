// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.iapi.spreadsheet;

import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.api.widgets.WidgetAdapter;
import com.subx.general.ui.api.widgets.WidgetValidator;
import com.sytalin.engine.api.QExpression;
import com.sytalin.engine.api.formula.FunctionParameterType;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.engine.internal.Expression;
import com.sytalin.ui.api.QModelDocumentFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Edits an expression written against a table as text. While the text is edited, each change
 * fires the action with the expression so far; Enter or leaving the field ends the edit, Escape
 * cancels it. The validator's verdict on the expression is shown beside the field.
 */
public class ExpressionWidgetNew extends JPanel implements IWidget<QExpression>
{
    private final QModelDocumentFrame modelFrame;
    private final QInternalMatrix table;
    private final JTextField editor = new JTextField();
    private final JLabel verdict = new JLabel();
    private AbstractInspectorAction<QExpression> action;
    private QExpression value;
    private QExpression valueBeforeEdit;
    private Runnable onStartEditing;
    private Consumer<Boolean> onEndEditing;
    private WidgetValidator validator;
    private FunctionParameterType desiredType;
    private boolean editing;
    private boolean showingValue;

    public ExpressionWidgetNew(QModelDocumentFrame modelFrame, QInternalMatrix table,
        AbstractInspectorAction<QExpression> action)
    {
        super(new BorderLayout(4, 0));
        this.modelFrame = modelFrame;
        this.table = table;
        add(editor, BorderLayout.CENTER);
        add(verdict, BorderLayout.EAST);
        verdict.setVisible(false);

        editor.addFocusListener(new FocusListener()
        {
            @Override
            public void focusGained(FocusEvent e)
            {
                startEditing();
            }

            @Override
            public void focusLost(FocusEvent e)
            {
                if (!e.isTemporary())
                {
                    endEditing(false);
                }
            }
        });
        editor.addActionListener(e -> endEditing(false));
        editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel-expression-edit");
        editor.getActionMap().put("cancel-expression-edit", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                endEditing(true);
            }
        });
        editor.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                textEdited();
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                textEdited();
            }

            @Override
            public void changedUpdate(DocumentEvent e)
            {
            }
        });
        setInspectorAction(action);
    }

    public QModelDocumentFrame getModelFrame()
    {
        return modelFrame;
    }

    /**
     * The field the expression is typed in.
     */
    public JComponent getEditor()
    {
        return editor;
    }

    /**
     * @param onStart run when an edit starts
     * @param onEnd run when it ends, with true when it was cancelled
     */
    public void setEditingCallbacks(Runnable onStart, Consumer<Boolean> onEnd)
    {
        this.onStartEditing = onStart;
        this.onEndEditing = onEnd;
    }

    public void setValidator(WidgetValidator validator)
    {
        this.validator = validator;
        showVerdict();
    }

    /**
     * Sets the kind of result the expression should give.
     */
    public ExpressionWidgetNew setDesiredType(FunctionParameterType desiredType)
    {
        this.desiredType = desiredType;
        return this;
    }

    public FunctionParameterType getDesiredType()
    {
        return desiredType;
    }

    @Override
    public void setInspectorAction(AbstractInspectorAction<QExpression> newAction)
    {
        WidgetAdapter.willSetAction(this, newAction);
        this.action = newAction;
        WidgetAdapter.didSetAction(this, newAction);
    }

    @Override
    public AbstractInspectorAction<QExpression> getInspectorAction()
    {
        return action;
    }

    @Override
    public QExpression getValue()
    {
        return value;
    }

    /**
     * Shows the expression, unless the user is editing it.
     */
    @Override
    public void setValue(QExpression newValue)
    {
        value = newValue;
        if (!editing)
        {
            showValue();
        }
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        editor.setEnabled(enabled);
    }

    private void showValue()
    {
        String text = value == null ? "" : value.getText();
        if (!Objects.equals(text, editor.getText()))
        {
            showingValue = true;
            try
            {
                editor.setText(text);
            }
            finally
            {
                showingValue = false;
            }
        }
        showVerdict();
    }

    private void startEditing()
    {
        if (editing)
        {
            return;
        }
        editing = true;
        valueBeforeEdit = value;
        if (onStartEditing != null)
        {
            onStartEditing.run();
        }
    }

    private void textEdited()
    {
        if (showingValue)
        {
            return;
        }
        startEditing();
        String text = editor.getText();
        value = text.isEmpty() ? null : new Expression(table, text);
        showVerdict();
        WidgetAdapter.fireAction(this);
    }

    private void endEditing(boolean cancel)
    {
        if (!editing)
        {
            return;
        }
        editing = false;
        if (cancel)
        {
            value = valueBeforeEdit;
            showValue();
        }
        if (onEndEditing != null)
        {
            onEndEditing.accept(cancel);
        }
    }

    private void showVerdict()
    {
        WidgetValidator.ValidationResult result = validator == null || value == null ? null : validator.validate(value);
        WidgetValidator.ValidationLevel level = result == null ? WidgetValidator.ValidationLevel.NONE : result.getLevel();
        switch (level)
        {
            case ERROR:
                verdict.setText("!");
                verdict.setForeground(new Color(0xD0, 0x20, 0x20));
                break;
            case WARNING:
                verdict.setText("!");
                verdict.setForeground(new Color(0xE8, 0x90, 0x10));
                break;
            default:
                verdict.setText("");
                break;
        }
        verdict.setToolTipText(result == null ? null : result.getMessage());
        verdict.setVisible(!verdict.getText().isEmpty());
        editor.setToolTipText(result == null ? null : result.getMessage());
    }
}
