/*
 * A Swing panel that shows an aggregated data source as a filterable tree next to the aggregation
 * matrix it feeds, and lets the user turn selected fields into data items or item descriptors
 * through the owning ConfigureMatrixImportPanel. The constructor builds a header with edit and
 * refresh actions and a max-rows widget, a search box with three type-filter toggles, the tree, a
 * hidden options panel, and a footer with auto-update, manual update, mapping and options
 * controls, then calls update() to set the initial state. activate() attaches a listener to the
 * matrix and deactivate() removes it; the listener defers panel updates or tree repaints when
 * categories or the auto-include-all-rows property change. Changes to the matrix or source run
 * through AsyncUtilities as named operations on the model frame, and max-rows calls reach the data
 * source only when it supports IHasMaxRowsSetting.
 */
package com.sytalin.dataimport.ui.internal.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.IHasMaxRowsSetting;
import com.sytalin.aggregation.core.api.XTwoDimensionalDataAggregatedDataSource;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.iapi.UpdateError;
import com.sytalin.aggregation.core.iapi.UpdateUtilities;
import com.sytalin.aggregation.core.iapi.matrix.QImportHistoryCategory;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAggregationMatrix;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAllRowsCategory;
import com.sytalin.aggregation.core.internal.matrix.AggregationMatrix;
import com.sytalin.aggregation.core.internal.matrix.AllRowsCategory;
import com.sytalin.dataimport.ui.internal.Images;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.subx.general.core.api.OperationCanceledException;
import com.subx.general.core.api.change.ValueChange;
import com.subx.general.core.api.operation.IOperationContext;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.api.property.IPropertyObject;
import com.subx.general.core.api.property.XProperty;
import com.subx.general.core.iapi.change.AfterChange;
import com.subx.general.core.iapi.change.ListenerChange;
import com.subx.general.core.iapi.logging.StaticLoggerFactory;
import com.subx.general.core.iapi.util.ColorUtilities;
import com.subx.general.core.iapi.util.ExceptionUtilities;
import com.subx.general.ui.api.actions.swing.AbstractSimpleAction;
import com.subx.general.ui.api.actions.swing.SimpleAction;
import com.subx.general.ui.api.actions.swing.VoidInspectorAction;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.async.VoidAsyncTask;
import com.subx.general.ui.api.swing.SOptionPane;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.iapi.SwingNotifyChange;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.dialogs.SubxOptionPane;
import com.subx.general.ui.iapi.swing.SearchBox;
import com.subx.general.ui.iapi.widgets.Button;
import com.subx.general.ui.iapi.widgets.CheckBox;
import com.subx.general.ui.iapi.widgets.InspectorToolBarButton;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.datatransfer.Transferable;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

/** The panel to show the source data, allowing the user to create Items and Item Descriptors.
 */
public class DataImportTreeComponent extends UpdatablePanel
  implements SearchBox.SearchBoxClient, IHasMaxRowsSetting
{
  /**
   * Gear icon used by the options toggle for both its normal and selected states.
   */
  private static Icon CONFIGURE_ICON= Images.instance().getIcon("Gear_20x20.png");
  /**
   * Icon for the footer button that opens the category-to-field mapping dialog.
   */
  private static Icon sMappingIcon = Images.instance().getIcon( "DataMapping_20.png");

  protected DataSourceTree dataTree;
  protected JLabel nameLabel;
  protected OptionsPanel optionsPanel;
  protected JToggleButton configureButton;
  /**
   * The current source, which may be null after setDataSource(null); the name-label updatable
   * guards against null, but most other methods read it without a check.
   */
  protected IAggregatedDataSource dataSource;
  protected QModelDocumentFrame modelFrame;
  /**
   * Owning panel; it supplies the aggregation matrix, performs edit, refresh and the add-item
   * actions, and also serves as this panel's operation context.
   */
  protected ConfigureMatrixImportPanel parent;

  /**
   * Each callback defers its work with AfterChange.postInsignificantChange instead of touching
   * Swing state inside the matrix notification.
   */
  private class MatrixListener extends QMatrix.StructureListenerAdapter implements IPropertyObject.Mutable.Listener
  {
    @Override
    public void categoryDidAdd(QMatrix sender, QCategory category, int axis)
    {
      // Adding or removing a category can change whether the mapping button and the auto-update
      // checkbox are enabled, so the whole panel is updated.
      AfterChange.postInsignificantChange( DataImportTreeComponent.this::update);
    }

    @Override
    public void categoryDidRemove(QMatrix sender, QCategory category, int axis)
    {
      AfterChange.postInsignificantChange( DataImportTreeComponent.this::update);
    }

    @Override
    public <T extends IPropertyObject.Mutable, V>
    void propertyDidChange(T object, XProperty<? super T,V> property, V oldValue, V newValue)
    {
      // Only the auto-include-all-rows flag is handled here, and it leads only to a tree repaint
      // rather than a full panel update.
      if(property == AggregationMatrix.AUTO_INCLUDE_ALL_ROWS_PROPERTY)
        AfterChange.postInsignificantChange( dataTree::repaint);
    }
  }

  /**
   * A single instance is kept so the same object can be removed in deactivate and toggled by the
   * ListenerChange in setDataSource.
   */
  private MatrixListener matrixListener= new MatrixListener();

  public DataImportTreeComponent(IAggregatedDataSource dataSource, ConfigureMatrixImportPanel parent,
                                 QModelDocumentFrame frame)
  {
    super();

    setLayout( new MigLayout("insets panel"));

    this.parent= parent;
    modelFrame= frame;
    this.dataSource= dataSource;

    JPanel topPanel= new JPanel(new MigLayout("insets 0"));
    // The text set here is replaced on each update by the updatable below, which shows an empty
    // string if the source has become null.
    nameLabel= new JLabel( dataSource.getLabel());
    nameLabel.setToolTipText( dataSource.getLabel());
    nameLabel.setFont( nameLabel.getFont().deriveFont( Font.BOLD, 12));
    addUpdatable( ()-> {
      nameLabel.setText( this.dataSource == null ? "" : this.dataSource.getLabel());
    });
    // The label's width is at least 100, prefers 200 and has no upper bound, so it takes the free
    // space left of the toolbar.
    topPanel.add( nameLabel, "pushx, growx, w 100:200:");

    JToolBar sourceToolBar= new JToolBar( "datasource_bar");
    sourceToolBar.setFloatable( false);
    // Enablement of the edit and refresh actions comes from canEdit and canRefresh, which both ask
    // the parent panel.
    SimpleAction editAction= new SimpleAction( Images.instance().getIcon( "EditDatasource_20x20.png"), this::edit, this::canEdit);
    editAction.setTooltip( Messages.getString("DataImportTreeComponent.EditTooltip")); //$NON-NLS-1$
    sourceToolBar.add( editAction);
    SimpleAction refreshAction= new SimpleAction( Images.instance().getIcon( "RefreshDatasource_20x20.png"),
                                                  this::refresh, this::canRefresh);
    refreshAction.setTooltip( Messages.getString("DataImportTreeComponent.RefreshTooltip")); //$NON-NLS-1$
    sourceToolBar.add( refreshAction);
    sourceToolBar.setRollover( true);
    topPanel.add( sourceToolBar, "gapright 2, wrap");
    // The widget receives this panel as its IHasMaxRowsSetting, so its reads and writes go through
    // the forwarding methods at the end of the class.
    topPanel.add( new MaxRowsWidget( this));
    add( topPanel, "pushx, growx, wrap");

    JPanel filterPanel= new JPanel(new MigLayout("insets 0"));
    // The search box calls back update(String) with the typed text, since this panel is its
    // SearchBoxClient.
    filterPanel.add( new SearchBox( this, Messages.getString("DataImportTreeComponent.SearchPrompt")), "growx, pushx, wmin 150"); //$NON-NLS-1$

    JToolBar filterToolBar= new JToolBar( "filter_bar");
    filterToolBar.setFloatable( false);
    filterPanel.add( filterToolBar);

    // Each filter button shows as selected while the tree's filter equals its kind; clicking calls
    // toggleFilter, so with NUMBERS active a click on the numbers button returns to ALL, while a
    // click on the text button switches to TEXT.
    InspectorToolBarButton filterButton= new InspectorToolBarButton( new ValueAction( ()-> getFilter() == DataSourceTree.FieldFilter.NUMBERS,
      __-> toggleFilter(DataSourceTree.FieldFilter.NUMBERS)), true);
    filterButton.setToolTipText( Messages.getString("DataImportTreeComponent.NumberFilterTip")); //$NON-NLS-1$
    filterButton.setIcon( Images.instance().getIcon("tree/Number_20.png") ); //$NON-NLS-1$
    filterToolBar.add( filterButton);

    filterButton= new InspectorToolBarButton( new ValueAction( ()-> getFilter() == DataSourceTree.FieldFilter.TEXT,
      __-> toggleFilter(DataSourceTree.FieldFilter.TEXT)), true);
    filterButton.setToolTipText( Messages.getString("DataImportTreeComponent.TextFilterTip")); //$NON-NLS-1$
    filterButton.setIcon( Images.instance().getIcon("tree/Text_20.png")); //$NON-NLS-1$
    filterToolBar.add( filterButton);

    filterButton= new InspectorToolBarButton( new ValueAction( ()-> getFilter() == DataSourceTree.FieldFilter.DATES,
      __-> toggleFilter(DataSourceTree.FieldFilter.DATES)), true);
    filterButton.setToolTipText( Messages.getString("DataImportTreeComponent.DateFilterTip")); //$NON-NLS-1$
    filterButton.setIcon( Images.instance().getIcon("tree/Date_20.png") ); //$NON-NLS-1$
    filterToolBar.add( filterButton);

    add( filterPanel, "pushx, growx, wrap");

    dataTree= new DataSourceTree( dataSource, this);
    // The double-click action is enabled for any field node, row fields included, but
    // performAction skips row fields, so double-clicking one does nothing.
    dataTree.setDoubleClickAction( new DataSourceTree.ITreeAction()
    {
      @Override
      public boolean isEnabled( TreePath path)
      {
        Object obj= path.getLastPathComponent();
        return obj instanceof IAggregationField;
      }
      
      @Override
      public void performAction( TreePath path)
      {
        Object obj= path.getLastPathComponent();
        if( obj instanceof IAggregationField && !(obj instanceof IAggregationRowField))
          makeDataItem( Collections.singletonList( (IAggregationField)obj));
      }
    });

    JScrollPane scrollPane= new JScrollPane(dataTree);
    add( scrollPane, "pushx, growx, pushy, growy, wrap");

    // Footer holding the auto-update checkbox, the update button and the mapping and options
    // buttons.
    JPanel updatePanel= new UpdatablePanel(new MigLayout("insets 0"));

    // The matrix is read once here for the options panel, checkbox and update button; other
    // methods fetch it again from the parent each time.
    QInternalAggregationMatrix matrix= parent.getAggregationMatrix();

    optionsPanel= new OptionsPanel(modelFrame, matrix);
    // With hidemode 2 the options panel takes no space while hidden; the configure toggle shows
    // it.
    add( optionsPanel, "growx, growy, pushy, wrap, hidemode 2");
    optionsPanel.setVisible( false);

    // The checkbox reads the matrix's auto-update flag, writes it through setAutoUpdate as a named
    // operation, and is enabled only when canUseAutoUpdate allows it.
    CheckBox checkBox= new CheckBox( new ValueAction<>(Messages.getString("DataImportTreeComponent.AutoUpdateLabel"),
      matrix::isAutoUpdate, this::setAutoUpdate).setEnabler(this::canUseAutoUpdate));
    
    addUpdatable( ()->{
      // The tooltip switches to a different message when the import options lack a valid data
      // location.
      checkBox.setToolTipText( parent.getAggregationMatrix().getImportOptions().hasValidDataLocation() ?
        Messages.getString("DataImportTreeComponent.AutoUpdateTip") :
        Messages.getString("DataImportTreeComponent_LiveUpdateTooltipForBrokenLocation"));
    });
    updatePanel.add( checkBox);

    // The update button runs updateMatrix and is enabled by matrix.canUpdate; the overridden
    // updateAction also hides it whenever auto-update is on, re-checked each time the action state
    // is refreshed.
    Button<Void> updateButton= new Button<>( new VoidInspectorAction(Messages.getString("DataImportTreeComponent.UpdateButton"),
        this::updateMatrix, matrix::canUpdate)
    {
      @Override
      protected void updateAction()
      {
        super.updateAction();
        setVisible(!matrix.isAutoUpdate());
      }
    });
    updateButton.setToolTipText( Messages.getString("DataImportTreeComponent.UpdateButtonTip")); //$NON-NLS-1$
    updatePanel.add( updateButton, "alignx right, pushx");

    // Opens the mapping panel for the current source and matrix; enabled only when
    // canShowMappingDialog finds a category to map.
    JButton confButton= new JButton( new SimpleAction(sMappingIcon,
      ()-> CategoryToFieldMappingPanel.showFieldRendezvousPanel( modelFrame, getDataSource(),
                                                                 getAggregationMatrix().getMatrix(), false),
                                                            this::canShowMappingDialog));
    confButton.setIcon( sMappingIcon);
    confButton.setMargin( new Insets(0,0,0,0));
    confButton.setBorder( new EmptyBorder(1,1,1,1));
    confButton.setToolTipText( Messages.getString("DataImportTreeComponent.ConfigureCategoryTooltip")); //$NON-NLS-1$
    confButton.setBackground( getBackground());
    confButton.setFocusable( false);
    // The rollover colour blends the panel background with light gray at a factor of 0.25.
    confButton.putClientProperty( "Button.rolloverBackground", //$NON-NLS-1$
      ColorUtilities.soverColor( getBackground(), Color.LIGHT_GRAY, 0.25f));
    updatePanel.add( confButton, "pushx, alignx right");

    configureButton= new JToggleButton( CONFIGURE_ICON, false);
    // The toggle's action shows the options panel exactly while the toggle is selected.
    configureButton.setAction( new SimpleAction( ()-> optionsPanel.setVisible(configureButton.getModel().isSelected()),
                                                 this::canConfigureOptions));
    configureButton.setIcon( CONFIGURE_ICON);
    configureButton.setSelectedIcon( CONFIGURE_ICON);
    configureButton.setBorder( new EmptyBorder(1,1,1,1));
    configureButton.setToolTipText( Messages.getString("DataImportTreeComponent.ImportOptionsTip")); //$NON-NLS-1$
    configureButton.setBackground( getBackground());
    configureButton.setFocusable( false);
    configureButton.putClientProperty( "Button.rolloverBackground", //$NON-NLS-1$
                                        ColorUtilities.soverColor( getBackground(), Color.LIGHT_GRAY, 0.25f));
    updatePanel.add( configureButton, "");

    add( updatePanel, "pushx,growx");

    // Initial pass so updatables, enablers and the update button's visibility reflect the starting
    // state.
    update();
  }

  /**
   * True when the matrix has at least one category that is neither the all-rows row category nor
   * the history category, compared by identity; with only a row category it is false, and with a
   * row category plus one other category it is true. An absent row or history category becomes
   * null and so never matches.
   */
  protected boolean canShowMappingDialog()
  {
    QInternalAllRowsCategory row= parent.getAggregationMatrix().getRowCategory();
    QCategory rowCat= row != null ? row.getCategory(): null;
    QImportHistoryCategory hist= parent.getAggregationMatrix().getHistoryCategory().orElse( null);
    QCategory histCat= hist != null ? hist.getCategory() : null;
    return parent.getAggregationMatrix().getMatrix().getCategories().stream()
                 .anyMatch( c-> c != rowCat && c != histCat);
  }

  /**
   * Options are disabled only for two-dimensional sources whose factory id is
   * "clipboard-text-data"; every other source allows them.
   */
  protected boolean canConfigureOptions()
  {
    return !(dataSource instanceof XTwoDimensionalDataAggregatedDataSource) ||
           !"clipboard-text-data".equals( ((XTwoDimensionalDataAggregatedDataSource)dataSource).getDataSourceFactoryId());
  }

  /**
   * Requires a valid configuration; then, without a row category, auto-update is allowed only when
   * there is no history category, and with one, only when that category does not append rows. The
   * cast assumes the row category is an AllRowsCategory.
   */
  protected boolean canUseAutoUpdate()
  {
    if(!parent.getAggregationMatrix().hasValidConfiguration())
      return false;
    QInternalAllRowsCategory rowCategory= parent.getAggregationMatrix().getRowCategory();
    return rowCategory == null ? !parent.getAggregationMatrix().getHistoryCategory().isPresent() :
                                 !((AllRowsCategory)rowCategory).isAppendRows();
  }

  /**
   * Must be balanced by deactivate, which removes the same listener and deactivates the options
   * panel.
   */
  public void activate()
  {
    parent.getAggregationMatrix().getMatrix().addListener( matrixListener);
    optionsPanel.activate();
  }

  public void deactivate()
  {
    parent.getAggregationMatrix().getMatrix().removeListener( matrixListener);
    optionsPanel.deactivate();
  }

  /**
   * Runs the update as a named operation on the model frame; if errors come back, only the first
   * one's message is shown.
   */
  protected void updateMatrix()
  {
    AsyncUtilities.runOperation( this, Messages.getString("DataImportTreeComponent_UpdateUndoName"), modelFrame,
      (VoidOperation)()->{
      List<UpdateError<?>> errors= UpdateUtilities.updateMatrices( Collections.singleton( parent.getAggregationMatrix()));
      if(!errors.isEmpty())
      {
        SOptionPane.showMessageDialog( this, errors.get(0).getErrorMessage(),
          Messages.getString("DataImportTreeComponent.UpdateErrorTitle"),
          JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
      }
    }, true);
  }

  /**
   * Wraps the flag change in a named operation so it goes through the model frame like the other
   * edits.
   */
  protected void setAutoUpdate( boolean auto)
  {
    AsyncUtilities.runOperation( this, Messages.getString("DataImportTreeComponent_LivePreviewUndoName"),
      modelFrame, (VoidOperation)()-> DataImportTreeComponent.this._setAutoUpdate( auto));
  }

  private void _setAutoUpdate( boolean auto)
  {
    parent.getAggregationMatrix().setAutoUpdate( auto);
    // The panel update is posted through SwingNotifyChange rather than called directly from inside
    // the operation body.
    SwingNotifyChange.post( this::update);
  }

  protected boolean canEdit()
  {
    return parent.canEdit();
  }

  protected void edit()
  {
    parent.edit();
  }

  /**
   * The new value is posted through ValueChange; the matrix listener is attached for a non-null
   * source and detached for null, and the tree and label refresh is deferred until after the
   * change.
   */
  public void setDataSource( IAggregatedDataSource dataSource)
  {
    ValueChange.post( this.dataSource, dataSource, ds-> this.dataSource= ds);
    ListenerChange.post( parent.getAggregationMatrix().getMatrix(), matrixListener, dataSource != null);
    AfterChange.postInsignificantChange( this::updateFromSource);
  }

  public IAggregatedDataSource getDataSource()
  {
    return dataSource;
  }

  /**
   * Does nothing for a null source; the label and full update happen only while the component is
   * valid in Swing's layout sense, otherwise just the tree gets the new source.
   */
  protected void updateFromSource()
  {
    if(dataSource != null)
    {
      dataTree.setDataSource( dataSource);
      if(isValid())
      {
        nameLabel.setText( dataSource.getLabel());
        nameLabel.setToolTipText( dataSource.getLabel());
        update();
      }
    }
  }

  protected boolean canRefresh()
  {
    return parent.canRefresh();
  }

  /**
   * Refreshes the source and then notifies the tree in a cancelable background task whose errors
   * go to handle; the update() after it runs as soon as the task is started, not when it finishes.
   */
  protected void refresh()
  {
    if( canRefresh())
    {
      AsyncUtilities.run( this, Messages.getString("DataImportTreeComponent.RefreshProgress"),  //$NON-NLS-1$
        VoidAsyncTask.create( ()->{
          dataSource.refresh();
          dataTree.fetchCompleted();
        }).cancelable().handle( this::handle));
      update();
    }
  }

  protected DataSourceTree.FieldFilter getFilter()
  {
    return dataTree.getFilter();
  }

  /**
   * Clicking the active filter again resets to ALL, so at most one type filter is on at a time.
   */
  protected void toggleFilter( DataSourceTree.FieldFilter filter)
  {
    if( dataTree.getFilter() == filter)
      filter= DataSourceTree.FieldFilter.ALL;
    dataTree.setFilter( filter);
    update();
  }
 
  /**
   * Search text from the search box becomes the tree's filter pattern.
   */
  public void update( String searchText)
  {
    dataTree.setFilterPattern( searchText);
  }

  /**
   * Uses the root cause so that a cancellation wrapped in other exceptions is still recognised and
   * ignored; anything else is logged and shown with the root cause's message as details.
   */
  private void handle( Exception e)
  {
    Throwable t= ExceptionUtilities.getRootCause( e);
    if(!(t instanceof OperationCanceledException))
    {
      StaticLoggerFactory.getLogger( DataImportTreeComponent.class).error( "Error refreshing the data source.", t); //$NON-NLS-1$
      SubxOptionPane.showNotifyWithDetailsDialog( this, Messages.getString("DataImportTreeComponent.RefreshErrorMessage"), //$NON-NLS-1$
        Messages.getString("DataImportTreeComponent.RefreshErrorTitle"), //$NON-NLS-1$
        t.getMessage(), false);
    }
  }

  /**
   * Returns null for an empty selection, for a table node without browser actions, and for any
   * first node that is neither a table nor a field; for a field node the menu is returned even if
   * it ends up empty.
   */
  protected JPopupMenu getContextMenu( List<Object> selectedNodes)
  {
    if( !selectedNodes.isEmpty())
    {
      Object obj= selectedNodes.get(0);
      JPopupMenu popupMenu= new JPopupMenu();
      // Browser actions for the current source come first, whatever the selected node types are.
      List<AbstractSimpleAction> actions= dataTree.getBrowser(dataSource).getActions( selectedNodes, modelFrame);
      for( AbstractSimpleAction action: actions)
      {
        popupMenu.add( action);
      }
      if( obj instanceof IAggregationTable)
      {
        if(popupMenu.getComponentCount() > 0)
          return popupMenu;
      }
      else if( obj instanceof IAggregationField)
      {
        // The first selected node decides the branch, and the selected fields are then offered.
        List<IAggregationField> fields= selectedNodes.stream()
          .filter(IAggregationField.class::isInstance)
          .map(IAggregationField.class::cast)
          .collect( Collectors.toList());
        // Only field nodes reach these checks, so a selection of two fields and one table yields a
        // list of two fields.
        if(this.parent.canAddDataItems( fields))
        {
          popupMenu.add( new SimpleAction( Messages.getString("DataImportTreeComponent.MakeDataItemLabel"),
                         ()-> makeDataItem(fields)));
        }

        if(this.parent.canAddItemDescriptor( fields))
        {
          popupMenu.add( new SimpleAction( Messages.getString("DataImportTreeComponent.DescriptorMsg"),
                                           ()-> makeItemDescriptor(fields)));
        }
        return popupMenu;
      }
    }
    return null;
  }

  /**
   * Drag start and end callbacks are passed straight to the tree.
   */
  public void setDragCallbacks( Consumer<Transferable> onStart, Runnable onEnd)
  {
    dataTree.setDragCallbacks( onStart, onEnd);
  }

  private void makeDataItem( List<IAggregationField> fields)
  {
    parent.addDataItems( fields);
  }

  private void makeItemDescriptor( List<IAggregationField> fields)
  {
    parent.makeItemDescriptor( fields);
  }

  public QAggregationMatrix getAggregationMatrix()
  {
    return parent.getAggregationMatrix();
  }
  
  public IOperationContext getOperationContext()
  {
    return parent;
  }

  /**
   * Sets the toggle and shows the panel separately, since setSelected on a JToggleButton does not
   * fire its action.
   */
  public void openOptionsPanel()
  {
    configureButton.setSelected( true);
    optionsPanel.setVisible( true);
  }

  @Override
  public boolean hasUnknownLimitSyntax()
  {
    // False for any source that does not implement IHasMaxRowsSetting.
    return dataSource instanceof IHasMaxRowsSetting &&
           ((IHasMaxRowsSetting)dataSource).hasUnknownLimitSyntax();
  }

  @Override
  public boolean canSetMaxRows()
  {
    return dataSource instanceof IHasMaxRowsSetting &&
           ((IHasMaxRowsSetting)dataSource).canSetMaxRows();
  }

  @Override
  public boolean isMaxRowsEnabled()
  {
    // canSetMaxRows runs first, so the cast is reached only for sources that implement the
    // interface.
    return canSetMaxRows() && ((IHasMaxRowsSetting)dataSource).isMaxRowsEnabled();
  }

  @Override
  public void setMaxRowsEnabled( boolean b)
  {
    // Silently ignored when the source cannot set max rows; otherwise the change runs as a named
    // operation.
    if( canSetMaxRows())
    {
      AsyncUtilities.runOperation( this,
        Messages.getString("DataImportTreeComponent_EnableMaxRowsOperationName"),
        modelFrame,
        (VoidOperation)()->((IHasMaxRowsSetting)dataSource).setMaxRowsEnabled( b));
    }
  }

  @Override
  public int getMaxRowsValue()
  {
    // Reports a fixed 1000 when the source cannot set max rows.
    return canSetMaxRows() ? ((IHasMaxRowsSetting)dataSource).getMaxRowsValue() : 1000;
  }

  @Override
  public void setMaxRowsValue( int value)
  {
    // Same guard as setMaxRowsEnabled: unsupported sources ignore the value, others get it through
    // a named operation.
    if( canSetMaxRows())
    {
      AsyncUtilities.runOperation( this,
        Messages.getString("DataImportTreeComponent_SetMaxRowsValueOperationName"),
        modelFrame,
        (VoidOperation)()->((IHasMaxRowsSetting)dataSource).setMaxRowsValue( value));
    }
  }
}
