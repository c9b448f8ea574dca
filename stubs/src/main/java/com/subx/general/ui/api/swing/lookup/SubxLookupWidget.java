// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.swing.lookup;

import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.api.widgets.WidgetAdapter;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * A combo box that chooses one of its action's current options, shown by the lookup model's
 * text for them, and finds an option from what the user types: keys typed in quick succession make up a text, and the first option that the
 * lookup model matches with it is selected.
 */
public class SubxLookupWidget<T> extends JComboBox<T> implements IWidget<T> {

    /** Keys typed further apart than this start a new text. */
    private static final long TYPING_PAUSE_MILLIS = 1000;

    private final GenericLookupWidgetModel<T> lookupModel;
    private AbstractInspectorAction<T> action;
    private T value;
    private boolean adjusting;

    public SubxLookupWidget(AbstractInspectorAction<T> action, GenericLookupWidgetModel<T> lookupModel) {
        super(new DefaultComboBoxModel<>());
        this.lookupModel = lookupModel;
        setRenderer(new TextRenderer());
        setKeySelectionManager(new TypedTextSelection());
        addActionListener(e -> selectionChanged());
        setInspectorAction(action);
    }

    @Override
    public void setInspectorAction(AbstractInspectorAction<T> newAction) {
        WidgetAdapter.willSetAction(this, newAction);
        this.action = newAction;
        WidgetAdapter.didSetAction(this, newAction);
    }

    @Override
    public AbstractInspectorAction<T> getInspectorAction() {
        return action;
    }

    @Override
    public T getValue() {
        return value;
    }

    /**
     * Takes the action's current options and selects the value among them.
     */
    @Override
    public void setValue(T newValue) {
        value = newValue;
        List<T> options = new ArrayList<>();
        if (action != null && action.getCurrentOptions() != null) {
            options.addAll(action.getCurrentOptions());
        }
        adjusting = true;
        try {
            DefaultComboBoxModel<T> model = (DefaultComboBoxModel<T>) getModel();
            if (!sameItems(model, options)) {
                model.removeAllElements();
                options.forEach(model::addElement);
            }
            if (newValue != null && options.contains(newValue)) {
                setSelectedItem(newValue);
            } else {
                setSelectedIndex(-1);
            }
        } finally {
            adjusting = false;
        }
    }

    private static <T> boolean sameItems(ComboBoxModel<T> model, List<T> items) {
        if (model.getSize() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!Objects.equals(model.getElementAt(i), items.get(i))) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private void selectionChanged() {
        if (adjusting || getSelectedIndex() < 0) {
            return;
        }
        T selected = (T) getSelectedItem();
        if (!Objects.equals(selected, value)) {
            value = selected;
            WidgetAdapter.fireAction(this);
        }
    }

    /**
     * Shows each option with the lookup model's text for it, until another renderer is set.
     */
    private class TextRenderer extends DefaultListCellRenderer {
        @Override
        @SuppressWarnings("unchecked")
        public Component getListCellRendererComponent(JList<?> list, Object option, int index, boolean isSelected,
                boolean cellHasFocus) {
            super.getListCellRendererComponent(list, option, index, isSelected, cellHasFocus);
            String text = lookupModel.getText((T) option);
            setText(text == null || text.isEmpty() ? " " : text);
            return this;
        }
    }

    /**
     * Selects the first option matching the text typed so far.
     */
    private class TypedTextSelection implements KeySelectionManager {
        private final StringBuilder typed = new StringBuilder();
        private long lastKeyTime;

        @Override
        @SuppressWarnings("unchecked")
        public int selectionForKey(char key, ComboBoxModel<?> model) {
            long now = System.currentTimeMillis();
            if (now - lastKeyTime > TYPING_PAUSE_MILLIS) {
                typed.setLength(0);
            }
            lastKeyTime = now;
            typed.append(key);
            String text = typed.toString();
            for (int i = 0; i < model.getSize(); i++) {
                if (lookupModel.matches(text, (T) model.getElementAt(i))) {
                    return i;
                }
            }
            return -1;
        }
    }
}
