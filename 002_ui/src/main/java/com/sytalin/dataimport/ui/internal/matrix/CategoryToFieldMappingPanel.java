/*
 * Modal dialog content that decides how each category of an aggregation matrix is filled from an
 * aggregated data source's table. Each category is either mapped to a table field with a quantizer
 * (MAKE_IMPORT) or pinned to one of its own items (DATA_LOCATION), and one category may be chosen
 * as the data-item category. The constructor builds a CategoriesMappingConfig, lets it discover an
 * existing setup, seeds actionsMap and the field options, then builds the widgets. Each
 * CategoryConfigPanel row reads and writes that shared configuration and actionsMap. OK checks
 * completeness with canApply, then runs CategoriesMappingConfig.apply as an async operation before
 * closing.
 */
package com.sytalin.dataimport.ui.internal.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.iapi.CategoriesMappingConfig;
import com.sytalin.aggregation.core.iapi.matrix.QImportHistoryCategory;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAggregationMatrix;
import com.sytalin.aggregation.ui.api.IAggregatorSetupPanel;
import com.sytalin.dataimport.ui.internal.Images;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.subx.general.core.api.property.IHasName;
import com.subx.general.data.core.api.DataType;
import com.subx.general.ui.api.actions.swing.AbstractSubxAction;
import com.subx.general.ui.api.actions.swing.SimpleAction;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.async.VoidAsyncTask;
import com.subx.general.ui.api.swing.SOptionPane;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.iapi.UIUtilities;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.dialogs.DialogContentPane;
import com.subx.general.ui.iapi.dialogs.SubxDialog;
import com.subx.general.ui.iapi.widgets.CheckBox;
import com.subx.general.ui.iapi.widgets.ComboBox;
import com.subx.general.ui.iapi.widgets.ExplanationWidget;

import java.awt.Component;
import java.awt.Font;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class CategoryToFieldMappingPanel extends DialogContentPane
{
   /**
    * The choice shown in each row's combo; toString returns the localized label so the combo can
    * display the value directly.
    */
   enum Action
   {
      MAKE_IMPORT(Messages.getString("CategoryToFieldMappingPanel.MakeImportLabel")), //$NON-NLS-1$
      DATA_LOCATION(Messages.getString("CategoryToFieldMappingPanel.DataLocationLabel")); //$NON-NLS-1$

      private String label;

      Action(String label)
      {
         this.label = label;
      }

      @Override
      public String toString()
      {
         return label;
      }
   }

   /**
    * Option meaning "no data-item category"; getItemCategory returns it and setItemCategory
    * compares against it by value.
    */
   private static final String cNoItemCategory = Messages.getString("CategoryToFieldMappingPanel.NoDataItemCategory"); //$NON-NLS-1$
   /**
    * Placeholder kept at index 0 of fieldOptions; selecting it in a row clears that category's
    * mapped field.
    */
   private static final String cChooseField = Messages.getString("CategoryToFieldMappingPanel.ChooseField"); //$NON-NLS-1$

   private QModelDocumentFrame frame;
   private IAggregatedDataSource source;
   private QAggregationMatrix aggMatrix;
   private CategoriesMappingConfig configuration;
   private List<QCategory> categories;

   // shows dialog. "initial" decides what default options will be selected on each combo box.
   public static void showFieldRendezvousPanel(QModelDocumentFrame frame, IAggregatedDataSource dataSource, QMatrix matrix, boolean initial)
   {
      // The panel is built before pack so the dialog sizes itself to the full content.
      SubxDialog dialog = SubxDialog.createDialog(frame.getFrame(), Messages.getString("CategoryToFieldMappingPanel.DialogTitle"), true); //$NON-NLS-1$
      CategoryToFieldMappingPanel panel = new CategoryToFieldMappingPanel(dialog, frame, dataSource, matrix, initial);
      dialog.setContentPane(panel);
      dialog.pack();
      dialog.centerToOwner();
      dialog.setVisible(true);
   }

   /**
    * Action chosen for each category in the filtered list; canApply and each row's rebuild read
    * it.
    */
   private Map<QCategory, Action> actionsMap = new HashMap<>();
   /**
    * Set once, from the discovery result: when discoverConfiguration returns true this becomes
    * false, and the data-item category combo stays disabled for the life of the dialog.
    */
   private boolean canCreateItemCategory = true;

   private UpdatablePanel categoryMappingPanel;
   /**
    * Options for every row's field combo: the placeholder followed by the table's available
    * fields, one list shared by all rows.
    */
   protected List<Object> fieldOptions;
   private boolean discoverDataItems; // passed on to the configuration when applying

   public CategoryToFieldMappingPanel(SubxDialog dialog, QModelDocumentFrame frame, IAggregatedDataSource source, QMatrix matrix, boolean initial)
   {
      super(dialog);
      setLayout(new MigLayout("insets dialog")); //$NON-NLS-1$

      this.frame = frame;
      this.source = source;
      this.discoverDataItems = initial;
      this.aggMatrix = QAggregationMatrix.getAggregationMatrix(matrix);

      this.categories = getFilteredCategories();

      configuration = new CategoriesMappingConfig();
      configuration.setKeepExistingItemCategoryItems(true);
      canCreateItemCategory = !configuration.discoverConfiguration(source, aggMatrix, categories);

      for (QCategory cat : categories)
      {
         // With initial set, every category starts as MAKE_IMPORT and is mapped to the table field
         // of the same name with that field's default quantizer; a category "Region" with a field
         // "Region" gets that field, while one with no match keeps whatever discovery left.
         if (initial)
         {
            IAggregationField fld = source.getTable().getField(cat.getName());
            if (fld != null)
               configuration.setMappedField(cat, new QuantizedField(fld, fld.getDefaultQuantizer().create()));
            actionsMap.put(cat, Action.MAKE_IMPORT);
         }
         else
         {
            // Otherwise the discovered mapping decides: a mapped category starts as MAKE_IMPORT,
            // an unmapped one as DATA_LOCATION.
            if (configuration.getMappedField(cat) != null)
               actionsMap.put(cat, Action.MAKE_IMPORT);
            else
               actionsMap.put(cat, Action.DATA_LOCATION);
         }
      }

      fieldOptions = source.getTable().getAvailableFields().stream().collect(Collectors.toList());
      // The placeholder is inserted at the front so it is the first choice and the default shown
      // for an unmapped category.
      fieldOptions.add(0, cChooseField);

      // update runs only after createContents, so every widget exists when values and enablement
      // are refreshed.
      createContents();
      update();
   }

   private void createContents()
   {
      // first component: explanatory note
      JLabel label = new JLabel(Messages.getString("CategoryToFieldMappingPanel.DataCategoryLabel")); //$NON-NLS-1$
      add(label, "split");
      String message = "<html><div>" + Messages.getString("CategoryToFieldMappingPanel.DataCategoryExplanation") + "</div>";
      ExplanationWidget ew = new ExplanationWidget(() -> message);
      add(ew, "gap after 10");

      // second component: category drop-down
      ComboBox<String> combo =
         new ComboBox<>(new ValueAction<String>(this::getItemCategory, this::setItemCategory)
            .setOptionsGetter(this::getItemCategoryOptions)
            .setEnabler(() -> canCreateItemCategory),
            false, false);
      // The item-category combo gets its options from getItemCategoryOptions and is enabled only
      // while canCreateItemCategory holds.
      combo.setRenderer(new PaddedRenderer());
      add(combo, "pushx, wrap 14");

      // third component: scrollpanel (with all result options)
      add(new JLabel(Messages.getString("CategoryToFieldMappingPanel.Label")), "wrap");
      categoryMappingPanel = new UpdatablePanel(new MigLayout("insets 8 4", "[fill]")); //$NON-NLS-1$ //$NON-NLS-2$
      // Only vertical scrolling is allowed and the height is capped at 320, so a long category
      // list scrolls instead of enlarging the dialog.
      add(new JScrollPane(categoryMappingPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), "grow, push, hmax 320, wrap");
      rebuildCategoryMappingPanel();

      // fourth and fifth components: "keep existing items" checkbox and OK/cancel buttons
      CheckBox keepBox = new CheckBox(new ValueAction<Boolean>(Messages.getString("CategoryToFieldMappingPanel.KeepExistingDataItemsCheckbox"), //$NON-NLS-1$
            configuration::isKeepExistingCategoryItems, configuration::setKeepExistingCategoryItems));
      // This checkbox reads and writes keep-existing-category-items on the configuration, which is
      // separate from the keep-existing-item-category-items flag set in the constructor.
      keepBox.setToolTipText(Messages.getString("CategoryToFieldMappingPanel.KeepExistingTip")); //$NON-NLS-1$
      add(keepBox, "wrap 20");
      // OK goes through applyAndClose, which validates before anything is applied.
      SimpleAction action = new SimpleAction("OK", this::applyAndClose); //$NON-NLS-1$

      AbstractSubxAction cancelAction = createCancelAction();
      // The cancel action is relabelled as a skip button; only applyAndClose calls apply, so
      // skipping leaves the configuration unapplied.
      cancelAction.setName(Messages.getString("CategoryToFieldMappingPanel.SkipButton")); //$NON-NLS-1$
      add(createButtonPanel(new AbstractSubxAction[] { action, cancelAction }, "ok, cancel"), "growx, pushx, alignx right"); //$NON-NLS-1$ //$NON-NLS-2$
   }

   // all categories of the matrix minus the row category and the import history category
   private List<QCategory> getFilteredCategories()
   {
      // Either excluded category may be absent; the null then matches no category, because the
      // filter compares by identity.
      QCategory rowCategory = aggMatrix.getRowCategory() != null ? aggMatrix.getRowCategory().getCategory() : null;
      QImportHistoryCategory historyCat = ((QInternalAggregationMatrix)aggMatrix).getHistoryCategory().orElse(null);
      QCategory historyCategory = historyCat != null ? historyCat.getCategory() : null;
      return aggMatrix.getMatrix().getCategories().stream().filter(c -> c != rowCategory && c != historyCategory).collect(Collectors.toList());
   }

   private void rebuildCategoryMappingPanel()
   {
      // Rows are discarded and recreated, one for each category except the current data-item
      // category, so choosing a data-item category hides its row and the previous one's row
      // returns.
      categoryMappingPanel.removeAll();
      categories.stream()
         .filter(c -> c != configuration.getDataItemCategory())
         .forEach(cat -> categoryMappingPanel.add(new CategoryConfigPanel(cat), "wrap 8"));
      update();
      revalidate();
      repaint();
   }

   /**
    * Fails only when some MAKE_IMPORT category other than the data-item category has no mapped
    * field; DATA_LOCATION categories pass even without a chosen item. Example: A as MAKE_IMPORT
    * with a field, B as DATA_LOCATION and C as MAKE_IMPORT without a field gives false; making C
    * the data-item category gives true.
    */
   private boolean canApply()
   {
      return actionsMap.entrySet().stream().allMatch(e -> {
         QCategory cat = e.getKey();
         if (configuration.getDataItemCategory() == cat) // skip over the category selected to be dataitem
            return true;
         if (e.getValue() == Action.MAKE_IMPORT) // check that each "make import" category has a field selected
            return configuration.getMappedField(cat) != null;
         return true;
      });
   }

   private void applyAndClose()
   {
      if (canApply())
      {
         // apply runs as an async task under a progress message, and the inherited OK handling
         // runs only once the task is done, so the dialog stays open during the import.
         AsyncUtilities.runInOperation(this, Messages.getString("CategoryToFieldMappingPanel.ProgressMessage"), frame, VoidAsyncTask.create(this::apply).onDone(() -> super.performOKAction())); //$NON-NLS-1$
      }
      else
      {
         // An incomplete configuration shows a warning and leaves the dialog open for correction.
         SOptionPane.showMessageDialog(this, Messages.getString("CategoryToFieldMappingPanel.IncompleteConfigurationWarning")); //$NON-NLS-1$
      }
   }

   private void apply()
   {
      // discoverDataItems carries the constructor's initial flag.
      configuration.apply(aggMatrix, source, categories, discoverDataItems);
   }

   private String getItemCategory()
   {
      QCategory itemCategory = configuration.getDataItemCategory();
      return (itemCategory != null ? itemCategory.getCategory().getName() : cNoItemCategory);
   }

   private void setItemCategory(String cat)
   {
      // Names are matched against the filtered categories; a name that matches none also clears
      // the data-item category through orElse(null). The rows are rebuilt afterwards so the
      // visible rows follow the new choice.
      if (Objects.equals(cat, cNoItemCategory))
         configuration.setDataItemCategory(null);
      else
         configuration.setDataItemCategory(categories.stream().filter(c -> Objects.equals(c.getName(), cat)).findAny().orElse(null));
      rebuildCategoryMappingPanel();
   }

   private List<String> getItemCategoryOptions()
   {
      List<String> list = new ArrayList<>();
      // The no-category option comes first, followed by category names in matrix order.
      list.add(cNoItemCategory);
      list.addAll(categories.stream().map(IHasName.Single::getName).collect(Collectors.toList()));
      return list;
   }

   /**
    * One row per category: a label, the Action combo, and a third component that is recreated
    * whenever the action changes.
    */
   private class CategoryConfigPanel extends UpdatablePanel
   {
      QCategory cat;
      private List<QItem> catItems;

      CategoryConfigPanel(QCategory cat)
      {
         super(new MigLayout("insets 0", "[fill]14[fill]14[fill]")); //$NON-NLS-1$ //$NON-NLS-2$
         this.cat = cat;

         // A copy of the category's items taken once at construction serves as the options of the
         // data-location combo.
         catItems = new ArrayList<>(cat.getItems());

         JLabel categoryLabel = new JLabel(cat.getName());
         categoryLabel.setIcon(Images.instance().getIcon("Category_20x20.png")); //$NON-NLS-1$
         categoryLabel.setToolTipText(MessageFormat.format(Messages.getString("CategoryToFieldMappingPanel.CategoryTooltip"), cat.getName())); //$NON-NLS-1$
         add(categoryLabel, "width 200!");

         ComboBox<Action> combo = new ComboBox<>(new ValueAction<Action>(this::getDataImportCategoryOption, this::setDataImportCategory)
            .setOptionsGetter(() -> Arrays.asList(Action.values())));
         combo.setRenderer(new PaddedRenderer());
         add(combo);

         rebuild();
      }

      private void rebuild()
      {
         // Keeps the label and the Action combo (components 0 and 1) and removes the previous
         // third component before adding a new one.
         while (getComponentCount() > 2)
            remove(2);

         JPanel p = new JPanel(new MigLayout("insets 0")); //$NON-NLS-1$

         if (CategoryToFieldMappingPanel.this.actionsMap.get(cat) == Action.MAKE_IMPORT)
         {
            ComboBox<Object> fieldBox = new ComboBox<>(new ValueAction<Object>(this::getCategoryField, this::setCategoryField)
               .setOptionsGetter(() -> CategoryToFieldMappingPanel.this.fieldOptions));
            fieldBox.setToolTipText(Messages.getString("CategoryToFieldMappingPanel.FieldComboTip")); //$NON-NLS-1$
            fieldBox.setRenderer(new DefaultListCellRenderer()
            {
               @Override
               public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
               {
                  Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                  // The placeholder renders in italics with no icon; a field shows its label and
                  // an icon for its data type.
                  if (Objects.equals(value, cChooseField))
                  {
                     setFont(list.getFont().deriveFont(Font.ITALIC));
                     setIcon(null);
                  }
                  else if (value instanceof IAggregationField)
                  {
                     setFont(list.getFont().deriveFont(Font.PLAIN));
                     IAggregationField field = (IAggregationField)value;
                     setText(field.getLabel());
                     setIcon(CategoryToFieldMappingPanel.getIconForType(field.getType()));
                  }
                  return c;
               }
            });
            p.add(fieldBox, "width 220!"); //$NON-NLS-1$

            ImageIcon icon = Images.instance().getIcon("Gear_20x20.png"); //$NON-NLS-1$
            // The gear button is enabled only while the category has a mapped field, because
            // setupCategory reads that field's quantizer.
            JButton button = new JButton(new SimpleAction(icon, this::setupCategory, () -> CategoryToFieldMappingPanel.this.configuration.getMappedField(cat) != null));
            UIUtilities.styleIconButton(button, icon, getBackground());
            button.setToolTipText(Messages.getString("CategoryToFieldMappingPanel.ConfigureButtonTip")); //$NON-NLS-1$
            p.add(button, "gap after 14"); //$NON-NLS-1$
         }
         else
         {
            ComboBox<QItem> itemCombo = new ComboBox<>(new ValueAction<QItem>(this::getDataLocation, this::setDataLocation)
               .setOptionsGetter(() -> catItems));
            itemCombo.setToolTipText(Messages.getString("CategoryToFieldMappingPanel.DataLocationComboTip")); //$NON-NLS-1$
            itemCombo.setRenderer(new PaddedRenderer());
            p.add(itemCombo, "width 220!, gap after 28"); //$NON-NLS-1$
         }

         add(p);
         revalidate();
         repaint();
      }

      private void setupCategory()
      {
         QuantizedField qfield = configuration.getMappedField(cat);
         qfield = IAggregatorSetupPanel.Utilities.setupQuantizer(this, qfield.getField(), qfield.getQuantizer(), false, false);
         // A null result leaves the current mapping unchanged.
         if (qfield != null)
            configuration.setMappedField(cat, qfield);
      }

      private Action getDataImportCategoryOption()
      {
         return CategoryToFieldMappingPanel.this.actionsMap.get(cat);
      }

      private void setDataImportCategory(Action option)
      {
         CategoryToFieldMappingPanel.this.actionsMap.put(cat, option);
         // Switching to DATA_LOCATION clears the mapped field so canApply and apply see no field
         // for it; switching back to MAKE_IMPORT therefore starts at the placeholder.
         if (option == Action.DATA_LOCATION)
            CategoryToFieldMappingPanel.this.configuration.setMappedField(cat, null);
         rebuild();

         // The outer panel's update refreshes the other widgets after the row changes.
         CategoryToFieldMappingPanel.this.update();
      }

      private Object getCategoryField()
      {
         // With no mapped field the combo shows the placeholder.
         return configuration.getMappedField(cat) != null ? configuration.getMappedField(cat).getField() : cChooseField;
      }

      private void setCategoryField(Object value)
      {
         if (Objects.equals(value, cChooseField))
            configuration.setMappedField(cat, null);
         else if (value instanceof IAggregationField)
         {
            IAggregationField field = (IAggregationField)value;
            @SuppressWarnings("rawtypes")
            IQuantizer q = field.getDefaultQuantizer().create();
            configuration.setMappedField(cat, new QuantizedField(field, q));
         }
      }

      private QItem getDataLocation()
      {
         return configuration.getDataLocation(cat);
      }

      private void setDataLocation(QItem item)
      {
         configuration.setDataLocation(cat, item);
      }
   }

   /**
    * Puts a spacer icon before each entry so plain entries are indented by the icon's width.
    */
   private static class PaddedRenderer extends DefaultListCellRenderer
   {
      private static final String SPACER_ICON = "spacer_4x16.png"; //$NON-NLS-1$

      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
      {
         Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
         setIcon(Images.instance().getIcon(SPACER_ICON));
         return c;
      }
   }
   
   /**
    * Integer and Double share a number icon, Date and DateTime share a date icon, and String gets
    * a text icon; any other type yields null, so the field renderer shows no icon.
    */
   public static Icon getIconForType(DataType type)
   {
      Icon icon;
		switch (type)
		{
		case Integer:
		case Double:
			icon = Images.instance().getIcon("tree/Number_16_small.png"); //$NON-NLS-1$
			break;
		case Date:
		case DateTime:
			icon = Images.instance().getIcon("tree/Date_16_small.png"); //$NON-NLS-1$
			break;
		case String:
			icon = Images.instance().getIcon("tree/Text_16_small.png"); //$NON-NLS-1$
			break;
		default:
			icon = null;
		}
		return icon;
   }
}
