/*
 * Edits a collection of values of one comparable type using a text field and a search button. The
 * text field shows selectedValues joined by ", ". Typed text is split on commas, and each piece is
 * passed to parse; pieces that parse to null are dropped. The button opens PickListDialog, which
 * asks the field for its enumerable values through a callback. The dialog shows a busy card, then
 * a filterable check list, or a message card when the field returns null. Subclasses supply parse
 * and formatting per type. selectedValues is the shared state read by getValue, the text field and
 * the dialog.
 */
package com.sytalin.dataimport.ui.internal.qualifier.widgets;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.dataimport.ui.internal.Images;
import com.sytalin.ui.iapi.widgets.BusyIcon;
import com.subx.general.core.api.numberformat.DateTimeParser;
import com.subx.general.core.api.numberformat.LocaleResolver;
import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.actions.swing.SimpleAction;
import com.subx.general.ui.api.widgets.WidgetAdapter;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.dialogs.OKCancelDialog;
import com.subx.general.ui.iapi.swing.SearchBox;
import com.subx.general.ui.iapi.widgets.CheckList;
import com.subx.general.ui.iapi.widgets.PanelWidget;
import com.subx.general.ui.iapi.widgets.TextField;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

public class PickListWidget<E extends Comparable<E>> extends PanelWidget<Collection<E>> {

    /**
     * setValue replaces this list rather than filling it, while getValue hands out the list
     * itself.
     */
    protected ArrayList<E> selectedValues = new ArrayList<>();
    protected IAggregationField field;
    /**
     * Set by the dialog when the field returns null, and kept on the widget, so later dialogs show
     * the message card instead of fetching again.
     */
    protected boolean tooManyValues = false;
    protected Class<E> clazz;
    protected TextField<String> textField;

    public static class PickIntegerWidget extends PickListWidget<Integer> {

        public PickIntegerWidget(AbstractInspectorAction<Collection<Integer>> action, IAggregationField field) {
            super(action, field, Integer.class);
        }

        @Override
        protected Integer parse(String string)  {
            try {
                return Integer.parseInt(string);
            } catch (NumberFormatException e) {
                // parse should return null
            }
            return null;
        }
    }

    public static class PickDoubleWidget extends PickListWidget<Double> {

        /**
         * Shows at most ten fraction digits without trailing zeros: 2.50 becomes "2.5" and 3.0
         * becomes "3".
         */
        DecimalFormat format = new DecimalFormat("0.##########");

        public PickDoubleWidget(AbstractInspectorAction<Collection<Double>> action, IAggregationField field) {
            super(action, field, Double.class);
        }

        @Override
        protected Double parse(String string)  {
            try {
                return Double.parseDouble(string);
            } catch (NumberFormatException e) {
                // parse should return null
            }
            return null;
        }

        @Override
        protected String getFormattedValue(Double value) {
            if (value != null) {
                return format.format(value);
            }
            return super.getFormattedValue(value);
        }
    }

    public static class PickDateWidget extends PickListWidget<Date> {

        /**
         * Short date style in the locale given by LocaleResolver; parse reads only a date.
         */
        private DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, LocaleResolver.unassessedFormatDefault());

        public PickDateWidget(AbstractInspectorAction<Collection<Date>> action, IAggregationField field) {
            super(action, field, Date.class);
        }

        @Override
        protected String getFormattedValue(Date value) {
            return format.format(value);
        }

        @Override
        protected Date parse(String string) {
            return new DateTimeParser().parseDate(string);
        }

    }

    public static class PickTimeWidget extends PickListWidget<Date> {

        private DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, LocaleResolver.unassessedFormatDefault());

        public PickTimeWidget(AbstractInspectorAction<Collection<Date>> action, IAggregationField field) {
            super(action, field, Date.class);
        }

        @Override
        protected String getFormattedValue(Date value) {
            return format.format(value);
        }

        @Override
        protected Date parse(String string) {
            Date date = new DateTimeParser().parse(string);
            if (date != null) {
                return new Timestamp(date.getTime());
            }
            return null;
        }
    }

    public PickListWidget(AbstractInspectorAction<Collection<E>> action, IAggregationField field, Class<E> clazz) {
        super(action);
        this.field = field;
        this.clazz = clazz;
        setLayout(new BorderLayout());
        // The text field reads and writes selectedValues through these two methods, so typing
        // replaces the whole selection.
        textField = new TextField<String>(new ValueAction<String>(this::getListValuesAsString, this::setListValuesFromString));
        textField.setBorder(new EmptyBorder(2, 4, 2, 2));
        add(textField, BorderLayout.CENTER);
        // The button is enabled or disabled along with this widget through isEnabled.
        JButton button = new JButton(new SimpleAction(this::showPickList, (SimpleAction.Enabler) this::isEnabled));
        button.setIcon(Images.instance().getIcon("PickListSearch.png"));
        button.setBackground(textField.getBackground());
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setFocusable(false);
        add(button, BorderLayout.EAST);
        setBorder(LineBorder.createGrayLineBorder());
        update();
    }

    protected String getFormattedValue(E value) {
        return value != null ? value.toString() : "";
    }

    /**
     * The default parse returns text only when clazz is String. For any other type it returns
     * null, so every piece is dropped unless a subclass overrides it.
     */
    protected E parse(String string)  {
        if (String.class.isAssignableFrom(clazz)) {
            return clazz.cast(string);
        }
        return null;
    }

    private String getListValuesAsString() {
        return selectedValues.stream().map(this::getFormattedValue).collect(Collectors.joining(", "));
    }

    private void setListValuesFromString(String string) {
        setListValuesFromString(string, true);
    }

    private void setListValuesFromString(String string, boolean fireAction) {
        // Splits on commas together with the spaces around them, and split drops trailing empty
        // pieces. For Integer, "1, ,x,3" gives "1", "", "x", "3"; the empty piece is skipped and
        // "x" fails to parse, leaving [1, 3].
        String[] split = string.split("\\s*,\\s*");
        selectedValues.clear();
        for (String part: split) {
            if (part.length() > 0) {
                E val = parse(part);
                if (val != null) {
                    selectedValues.add(val);
                }
            }
        }
        if (fireAction) {
            WidgetAdapter.fireAction(this);
        }
    }

    @Override
    public Collection<E> getValue() {
        return selectedValues;
    }

    @Override
    public void setValue(Collection<E> value) {
        // Copies the incoming collection, so later changes to it do not reach selectedValues; null
        // gives an empty list. No action is fired here.
        if (value != null) {
            selectedValues = new ArrayList<E>(value);
        } else {
            selectedValues = new ArrayList<>();
        }
        update();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // textField is null until the constructor assigns it, so a call made before then skips it.
        if (textField != null) {
            textField.setEnabled(enabled);
        }
        update();
    }

    protected void showPickList() {
        // accept double comma typing
        setListValuesFromString(textField.getText(), false);
        new PickListDialog().getSelectedOptions(this).ifPresent(this::setValue);
        // Fires after the dialog closes even on cancel, because the text may have been re-parsed
        // just above.
        WidgetAdapter.fireAction(this);
    }

    protected String tooManyValuesMessage() {
        // HTML lets the JLabel show the two message parts as separate paragraphs.
        StringBuilder b = new StringBuilder("<html>");
        b.append(Messages.getString("PickListWidget.NoListMessage1"));
        b.append("<br><br>");
        b.append(Messages.getString("PickListWidget.NoListMessage2"));
        b.append("</html>");
        return b.toString();
    }

    private class PickListDialog extends OKCancelDialog implements SearchBox.SearchBoxClient {

        private static final String TOO_MANY="tooMany";
        /**
         * Empty until the field's callback reaches setList, so pressing OK before then returns no
         * selection.
         */
        protected Collection<E> pickList = Collections.emptyList();
        /**
         * Working copy of the selection, edited by the check list and copied back only through
         * getSelectedOptions.
         */
        private Collection<E> tempSelectedValues;
        private CheckList<E> listWidget;
        private BusyIcon busyIcon;
        private JPanel body;
        private CardLayout layout ;

        PickListDialog() {
            super(Messages.getString("PickListWidget.PickDialogTitle"));
            // Seeds the working copy from the current selection, including values parsed from the
            // text in showPickList.
            tempSelectedValues = new HashSet<>(selectedValues);
            fetchList();
            setPreferredSize(new Dimension(250, 300));
        }

        @Override
        protected JComponent createBody() {
            body = new JPanel();
            layout = new CardLayout();
            body.setLayout(layout);
            JPanel busyIconPanel = new JPanel(new MigLayout("fill"));
            busyIcon = new BusyIcon(UIManager.getColor("borderGrey"), body.getBackground());
            busyIcon.setPreferredSize(new Dimension(80, 80));
            busyIconPanel.add(busyIcon, "alignx 50%, aligny 50%");
            body.add(busyIconPanel,"fetching");
            JPanel listPanel = new JPanel(new MigLayout());
            SearchBox filterField = new SearchBox(this, Messages.getString("PickListWidget.SearchPrompt"));
            listPanel.add(filterField, "growx, pushx, wrap");
            ValueAction<Collection<E>> action = new ValueAction<Collection<E>>(() -> tempSelectedValues,
                    v -> tempSelectedValues = new HashSet<>(v));
            action.setCurrentOptions(Collections.singleton(pickList));
            listWidget = new CheckList.FilterableCheckList<E>(action, false, false) {
                @Override
                protected String getValueString(E value) {
                    // Null or empty-text values are labelled with the EmptyFlag message instead of
                    // a blank row.
                    if (value == null || value.toString().length() == 0) {
                        return Messages.getString("PickListWidget.EmptyFlag");
                    }
                    return getFormattedValue(value);
                }
            };
            listPanel.add(listWidget, "growx, growy, pushx, pushy");
            listWidget.update();
            body.add(listPanel, "list");
            JPanel p = new JPanel(new BorderLayout());
            JLabel label = new JLabel(tooManyValuesMessage());
            label.setFont(label.getFont().deriveFont(13f));
            p.add(label, BorderLayout.NORTH);
            body.add(p, TOO_MANY);
            return body;
        }

        protected  void fetchList() {
            // When the field already gave up once, the message card is shown directly; otherwise
            // the busy card spins until setList runs from the callback.
            if (tooManyValues) {
                layout.show(body, TOO_MANY);
            } else {
                layout.show(body,"fetching");
                busyIcon.spin();
                field.getEnumerableValues(new IAggregationField.ValuesCallback() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public  void callBack(List<?> values) {
                        setList((Collection<E>) values);
                    }
                });
            }
        }

        public void setList(Collection<E> values) {
            // A null list from the field means too many values. Otherwise nulls, values not of
            // clazz and values with empty text are dropped, and the rest is sorted: for String,
            // ["b", null, "", "a", 3] becomes ["a", "b"].
            if (values == null) {
                pickList = Collections.emptyList();
                tooManyValues = true;
            } else {
                pickList = values.stream().filter(o -> o != null && clazz.isAssignableFrom(o.getClass()) && !(o.toString().isEmpty())).sorted().collect(Collectors.toList());
                tooManyValues = false;
            }
            listWidget.setOptions(Collections.singleton(pickList));
            // intersect list with selected values
            if (!pickList.isEmpty()) {
                tempSelectedValues = tempSelectedValues.stream().filter(pickList::contains).collect(Collectors.toList());
            }
            listWidget.update();
            busyIcon.off();
            if (tooManyValues) {
                layout.show(body,TOO_MANY);
            } else {
                layout.show(body, "list");
            }
        }

        Optional<Collection<E>> getSelectedOptions(Component parent) {
            if (run(parent) && !pickList.isEmpty()) {
                // Only picks present in pickList are returned, as a set, so pickList order is not
                // kept. Cancel, or OK with no pick list (too many values, or not fetched yet),
                // returns empty and leaves the selection untouched.
                return Optional.of(tempSelectedValues.stream().filter(pickList::contains).collect(Collectors.toSet()));
            }
            return Optional.empty();
        }

        @Override
        public void update(String searchText) {
            // A null or empty search restores the full list. Otherwise options are kept whose
            // formatted text contains the search text, ignoring case; for example, "AB" keeps
            // "xab".
            if (searchText == null || searchText.length() == 0) {
                listWidget.setOptions(Collections.singletonList(pickList));
            } else {
                List<E> newList = pickList.stream().filter(v -> accept(v, searchText)).collect(Collectors.toList());
                listWidget.setOptions(Collections.singletonList(newList));
            }
        }

        private boolean accept(E value, String searchText) {
            if (value == null) {
                return false;
            }
            return getFormattedValue(value).toLowerCase().contains(searchText.toLowerCase());
        }

    }
}
