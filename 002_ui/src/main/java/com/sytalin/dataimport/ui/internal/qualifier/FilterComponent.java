/*
 * Builds one editable row of a qualifier filter. The row holds an index label, a read-only field
 * label, a comparator combo box, a swappable value editor and a remove button, plus an error line
 * shown under the row while the term is invalid. A comparator change is written into the wrapped
 * term, a fresh value editor is then requested from the parent pane's controller, and the pane is
 * told to fire an update. The value wrapper listens to the editor's inspector actions and forwards
 * "ActionPerformed" events to the parent pane. Removing the row is also delegated to the pane.
 */
package com.sytalin.dataimport.ui.internal.qualifier;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.iapi.AggregationUtils;
import com.sytalin.dataimport.ui.internal.Images;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.subx.general.data.core.api.IField;
import com.subx.general.data.core.api.qualifier.IQualifierExpression;
import com.subx.general.data.core.api.qualifier.IQualifierFieldComparatorTerm;
import com.subx.general.data.core.api.qualifier.QualifierComparator;
import com.subx.general.ui.api.actions.IUpdatable;
import com.subx.general.ui.api.actions.swing.AbstractSimpleAction;
import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.widgets.ComboBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * One row per field comparator term. The term object is shared with the controller, so edits here
 * change the controller's qualifier directly.
 */
class FilterComponent extends UpdatablePanel {
  
  private JLabel indexLabel;
  private ComboBox<QualifierComparator> comparatorCombo;
  private ValueComponentWrapper valueComponent;
  private IQualifierFieldComparatorTerm<IField> filter;
  protected QualifierPane parentPane;
  boolean isNew = true;

  public FilterComponent(QualifierPane parentPanel, int index, IQualifierFieldComparatorTerm<IField> filterTerm, boolean isNew) {
    this.parentPane = parentPanel;
    this.filter = filterTerm;
    this.isNew = isNew;
    setOpaque(false);
    
    setLayout(new MigLayout("insets 0"));
    
    indexLabel = new JLabel(Integer.toString(index));
    String gap = "  ";
    
    // The label first shows the constructor's index, and this updatable then replaces it. A
    // controller index above zero is shown as is, while 0 or a negative result such as -1 shows
    // two blanks.
    this.addUpdatable(() -> {
      int fieldIndex = this.parentPane.getController().getFieldIndex(this.filter);
      indexLabel.setText((fieldIndex > 0) ? Integer.toString(fieldIndex) : gap);
    });
    add(indexLabel, "w 18!, h 24!, aligny top");

    // The cast requires the term's field to be an IAggregationField, otherwise construction fails
    // with a ClassCastException.
    IAggregationField fld = (IAggregationField) filter.getField();
    
    IQualifierExpression lhs = filter.getLHS();
    JLabel label = new JLabel();
    label.setBorder(new CompoundBorder(UIManager.getBorder("ComboBox.border"), new EmptyBorder(0, 4, 0, 0)));
    // The qualified field label is shown only when the left-hand side is a plain field expression.
    // Any other expression is shown through its toString.
    label.setText((lhs instanceof IQualifierExpression.Field) ? fld.getQualifiedLabel() : lhs.toString());
    label.setToolTipText(MessageFormat.format(Messages.getString("FilterComponent.fieldTipMsg"), fld.getQualifiedLabel(), fld.getTable().getLabel()));
    add(label, "w 160:160:, h 24::, aligny top");
    
    // The combo reads and writes through getComparator, setComparator and getComparatorOptions, so
    // a user selection goes through setComparator.
    this.comparatorCombo = new ComboBox<>(
        new ValueAction<>(
            this::getComparator,
            this::setComparator,
            this::getComparatorOptions
            ),
        false,
        false,
        false);
    add(comparatorCombo, "w 110!, h 24::, aligny top");
    
    // The text field is only a placeholder. updateValueField at the end of the constructor swaps
    // in the controller's editor.
    this.valueComponent = new ValueComponentWrapper(new JTextField());
    add(this.valueComponent, "w :110:, h 24::, growx, pushx, growy, aligny top");
    
    JToolBar toolbar = new JToolBar();
    toolbar.setFloatable(false);
    toolbar.setRollover(true);
    JButton removeButton = new JButton(new RemoveAction(this));
    removeButton.setFocusable(false);
    toolbar.add(removeButton);
    add(toolbar, "wrap, aligny top");
    
    JLabel errorLabel = new JLabel(Messages.getString("FilterComponent.InvalidFilterMsg"));
    errorLabel.setForeground(QualifierPane.ERROR_FOREGROUND);
    add(errorLabel, "skip, spanx 4, hidemode 2");
    // The error label scrolls itself into view only when it changes from hidden to visible.
    // Repeated updates while the term stays invalid do not scroll again.
    addUpdatable(() -> {
      if (this.filter.isValid()) {
        errorLabel.setVisible(false);
      }
      else if (!errorLabel.isVisible()) {
        errorLabel.setVisible(true);
        errorLabel.scrollRectToVisible(new Rectangle(errorLabel.getSize()));
      }
    });
    
    // The editor must be built before update(), so that the wrapper's update reaches the
    // controller-provided editor rather than the placeholder.
    updateValueField();
    
    this.update();
  }

  /**
   * The comparator is set on the term before the editor is rebuilt, because
   * createValueComponentFor builds the editor from the term's current state. The pane is notified
   * last.
   */
  protected void setComparator(QualifierComparator comparator) {
    this.filter.setComparator(comparator);
    updateValueField();
    parentPane.fireUpdate();
  }

  protected QualifierComparator getComparator() {
    return this.filter.getComparator();
  }

  
  private List<QualifierComparator> getComparatorOptions() {
    return parentPane.getController().getComparators(this.filter.getField());
  }
  
  private void updateValueField() {
    QModelDocumentFrame frame = parentPane.getModelFrame();
    JComponent newComponent = parentPane.getController().createValueComponentFor(filter, frame);
    this.valueComponent.setComponent(newComponent);
    revalidate();
    repaint();
  }
  
  protected String getStringValue() {
    return getStringValue(filter.getValue());
  }
  
  /**
   * Null becomes "". A collection is formatted element by element and joined, so an Integer field
   * holding [3, 7] gives "3, 7". The format is chosen by the field's type, not the value's class.
   * The Integer and Date cases cast the value, so it must match that type.
   */
  protected String getStringValue(Object value) {
    if (value == null)
      return "";
    else if (value instanceof Collection) {
      return ((Collection<?>) value).stream()
                                    .map(this::getStringValue)
                                    .collect(Collectors.joining(", "));
    } 
    else {
      String stringValue;
      switch (filter.getField().getType()) {
      case Double:
        stringValue = AggregationUtils.getDoubleFormat().format(value);
        break;
      case Integer:
        stringValue = Integer.toString((Integer)value);
        break;
      case Date:
        stringValue = AggregationUtils.getDateFormat().format((Date)value);
        break;
      case DateTime:
        stringValue = AggregationUtils.getDateTimeFormat().format((Date)value);
        break;
      default:
        stringValue = value.toString();
        break;
      }
      return stringValue;
    }
  }

  /**
   * The raw string is stored on the term without parsing or formatting.
   */
  protected void setStringValue(String value) {
    filter.setValue(value);
  }
  
  public IQualifierFieldComparatorTerm<IField> getFieldFilter() {
    return this.filter;
  }

  /**
   * The pane owns the list of rows and does the actual removal.
   */
  public void removeField() {
    this.parentPane.removeFilterField(this);
  }
  
  // Inner Classes //
  
  class ValueComponentWrapper extends JComponent implements IUpdatable, PropertyChangeListener {
    
    private ValueComponentWrapper(JComponent component) {
      setLayout(new BorderLayout());
      
      setComponent(component);
    }
    
    /**
     * Null is rejected before anything is removed. The listener is detached from the old editor
     * before it is dropped, so a replaced editor no longer triggers pane updates. The new editor
     * is then attached and refreshed.
     */
    void setComponent(JComponent newComponent) {
      if (newComponent == null) throw new NullPointerException();
        if (getWrapped() != null)
          removeListener(getWrapped());
        removeAll();
        add(newComponent, BorderLayout.CENTER);
        addListener(newComponent);
        update();
    }
    
    /**
     * Stops at the first IWidget on each branch, so widgets nested inside an IWidget are not
     * visited. addListener walks the tree the same way, keeping attach and detach symmetric.
     */
    private void removeListener(JComponent component) {
      if (component instanceof IWidget)
        ((IWidget<?>) component).getInspectorAction().removePropertyChangeListener(this);
      else
        for (Component c : component.getComponents())
          if (c instanceof JComponent)
            removeListener((JComponent) c);
    }

    private void addListener(JComponent component) {
      if (component instanceof IWidget)
        ((IWidget<?>) component).getInspectorAction().addPropertyChangeListener(this);
      else
        for (Component c : component.getComponents())
          if (c instanceof JComponent)
            addListener((JComponent) c);
      
    }

    /**
     * The wrapper holds at most one child, added by setComponent. This returns null only before
     * the first setComponent call.
     */
    JComponent getWrapped() {
      return (getComponentCount() > 0)? 
          (JComponent) getComponent(0)
          : null;
    }
    
    @Override
    public void update() {
      // Both checks run independently, so an editor that is both an IWidget and an IUpdatable gets
      // both refreshes.
      if (getWrapped() instanceof IWidget)
        ((IWidget<?>) getWrapped()).getInspectorAction().update();
      if (getWrapped() instanceof IUpdatable)
        ((IUpdatable) getWrapped()).update();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      // Only the "ActionPerformed" property triggers a pane update, and other inspector property
      // changes are ignored.
      if ("ActionPerformed".equals(evt.getPropertyName())) {
        parentPane.fireUpdate();
      }
    }
  }

  static class RemoveAction extends AbstractSimpleAction  {
    FilterComponent target;
    
    public RemoveAction(FilterComponent component) {
      this.target = component;
      this.setIcon(Images.instance().getIcon("TrashCan_16.png"));
      this.setTooltip(Messages.getString("FilterComponent.RemoveTooltip"));
    }
    
    @Override
    protected void updateAction() {
      super.updateAction();
    }
    
    /**
     * Removal is forwarded to the row, which hands it on to the parent pane.
     */
    protected void perform() {
      target.removeField();
    }
  }

}
