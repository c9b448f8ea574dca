package com.sytalin.dataimport.ui.internal.source;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.XTwoDimensionalDataAggregatedDataSource;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.sql.XSQLAggregatedDataSource;
import com.sytalin.dataimport.core.internal.DatabaseDataSource;
import com.sytalin.dataimport.ui.api.AbstractDataSourcePanel;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.subx.general.core.api.OperationCanceledException;
import com.subx.general.core.api.factory.IFactory;
import com.subx.general.core.iapi.logging.StaticLoggerFactory;
import com.subx.general.core.iapi.util.ExceptionUtilities;
import com.subx.general.core.iapi.util.StringUtilities;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.data.core.api.jdbc.SQLValidationException;
import com.subx.general.data.core.iapi.jdbc.JDBC2DDataSource;
import com.subx.general.data.ui.iapi.jdbc.SQLValidationDialog;
import com.subx.general.ui.api.actions.swing.AbstractSubxAction;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.async.VoidAsyncTask;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.dialogs.DialogContentPane;
import com.subx.general.ui.iapi.dialogs.SubxOptionPane;
import com.subx.general.ui.iapi.widgets.TextField;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.IOException;
import java.text.MessageFormat;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Wrapper pane for data source configuration panels.
 */
public abstract class DataSourceConfigurationPane extends DialogContentPane
{

  /** The containing model document. */
  protected QModelDocumentFrame   modelFrame;

  /** The data configuration panel. */
  protected AbstractDataSourcePanel configPanel;

  /** The destination matrix. */
  protected QMatrix                  matrix;

  protected IAggregatedDataSource dataSource;

  protected String                   dataSourceName;

  /**
   * Only two aggregated source kinds can be unwrapped: one that already holds a 2D source, and an
   * SQL one that is converted. A null matrix is allowed and passes a null root table and model to
   * the converter.
   */
  protected static ITwoDimensionalDataSource extract2DDataSource(
      IAggregatedDataSource dataSource, QAggregationMatrix matrix)
  {
    if (dataSource instanceof XTwoDimensionalDataAggregatedDataSource)
    {
      return ((XTwoDimensionalDataAggregatedDataSource) dataSource)
          .getDataSource();
    }
    else if (dataSource instanceof XSQLAggregatedDataSource)
    {
      IAggregationTable rootTable = matrix != null ? matrix.getRootTable() : null;
      return DatabaseDataSource.convert(
          (XSQLAggregatedDataSource) dataSource, rootTable,
          matrix != null ? matrix.getMatrix().getModel() : null);
    }
    else
    {
      // Any other aggregated source type is rejected rather than producing a null source.
      throw new IllegalArgumentException("Unknown source");
    }
  }

  /**
   * Creates a new data source configuration pane.
   */
  public DataSourceConfigurationPane(QModelDocumentFrame parent,
      QMatrix matrix, IAggregatedDataSource dataSource,
      ITwoDimensionalDataSource twoDdataSource, String name)
  {
    this.modelFrame = parent;
    this.matrix = matrix;
    this.dataSource = dataSource;

    layoutComponents();

    // And now add the rest of the panel.
    add(createContents(twoDdataSource), BorderLayout.CENTER);

    // Assigned directly rather than through setDataSourceName so update() is not triggered before
    // construction finishes.
    this.dataSourceName = name;

    // Runs once both the config panel and the name are in place, because canPerformOKAction
    // depends on both.
    update();
  }

  /**
   * Layout the configuration pane components.
   */
  protected void layoutComponents()
  {
    setLayout(new BorderLayout());
    setBorder(new EmptyBorder(10, 10, 10, 10));

    JPanel southPanel = createBottomButtonPanel();
    add(southPanel, BorderLayout.SOUTH);

    // Insets are top 8, bottom 4, and PANEL_INSET on both sides.
    String constraint = "insets 8 " + AbstractDataSourcePanel.PANEL_INSET + " 4 " + AbstractDataSourcePanel.PANEL_INSET;
    JPanel namePanel = new JPanel(new MigLayout(constraint));
    JLabel fromLabel = new JLabel(Messages.getString("DataSourceConfigurationPane.ImportLabel"));
    fromLabel.setFont(fromLabel.getFont().deriveFont(Font.BOLD, 12.0f));
    namePanel.add(fromLabel, "pushx, split");
    String nameLabelTip = Messages.getString("DataSourceConfigurationPane.NameLabelTip");
    TextField<String> field = new TextField(new ValueAction<>(this::getDataSourceName, this::setDataSourceName), true);
    field.setToolTipText(nameLabelTip);
    field.removeFocusListener(field);
    namePanel.add(field, "growx, w 100:250:, wrap 8");
    
    add(namePanel,BorderLayout.NORTH);
  }

  /**
   * Creates the bottom button panel.
   * 
   * @return the panel instance.
   */
  protected JPanel createBottomButtonPanel()
  {
    AbstractSubxAction actionOK = createOKAction();
    AbstractSubxAction actionCancel = createCancelAction();
    return createButtonPanel(new AbstractSubxAction[] {
        actionOK, actionCancel
      }, "ok, cancel, help2");
  }

  /**
   * Calls update() so OK enablement follows the name. A null or empty name disables OK.
   */
  public void setDataSourceName(String name)
  {
    this.dataSourceName = name;
    update();
  }

  public String getDataSourceName()
  {
    return this.dataSourceName;
  }

  /**
   * Creates the content panel from one of the registered custom panels.
   * 
   * @param dataSource the data source to wrap.
   * @return the content pane created.
   */
  protected JComponent createContents(ITwoDimensionalDataSource dataSource)
  {
    // Panels are looked up by the factory's registered name. With no match, configPanel stays
    // null, so OK can never be enabled and getDataSource() returns null.
    IFactory<? extends AbstractDataSourcePanel> factory = DataSourcePanelRegistry.getInstance().getFactory(
        dataSource.getFactory().getRegisteredName());
    if (factory == null)
    {
      JLabel unsupported = new JLabel(MessageFormat.format(
          "The data source {0} configuration panel is not supported",
          dataSource.getFactory().getLabel()));
      unsupported.setFont(unsupported.getFont().deriveFont(22.0f));
      unsupported.setBorder(new EmptyBorder(10, 10, 10, 10));
      return unsupported;
    }

    configPanel = factory.create();
    configPanel.setup(dataSource, matrix, modelFrame);
    return configPanel;
 }

  /**
   * OK action logic - runs the OK work asynchronously, then finishes or
   * reports the error.
   */
  @Override
  public void performOKAction()
  {
    // performOKAsync runs as an async task with a progress message. afterOK runs only on success
    // and handleError only on failure.
    AsyncUtilities.run(this, getProgressMessage(),
      VoidAsyncTask.create(this::performOKAsync, this::afterOK).handle(this::handleError));
  }

  protected abstract String getProgressMessage();

  protected abstract void performOKAsync() throws IOException;

  @Override
  public void performCancelAction()
  {
    // shutdown data source if there is one
    if (getDataSource() != null)
    {
      getDataSource().shutdown();
    }
    super.performCancelAction();
  }

  /**
   * Invoked after the successful conclusion of the okAsync method.
   */
  protected void afterOK()
  {
    // Relies on configPanel being present, which canPerformOKAction guarantees before OK can run.
    getDataSource().shutdown();
    super.performOKAction();
  }

  /**
   * Invoked after execution throws an exception
   * 
   * @param ex The exception thrown from okAsync
   */
  protected void handleError(Exception ex)
  {
    Throwable rootCause = ExceptionUtilities.getRootCause(ex);
    // A cancellation anywhere in the cause chain shows no dialog and only refreshes the pane.
    if (!(rootCause instanceof OperationCanceledException))
    {
      // Truncate the number of message lines to be displayed to 10.
      String fullErrorMessage = StringUtilities.truncateLines(rootCause.getMessage(), 10);
      // Examine the root cause.

      if (rootCause instanceof SQLValidationException)
      {
        // Display the error. Error details are handled by the dialog
        SQLValidationException sqlValidationException = (SQLValidationException) rootCause;
        // Assumes an SQL validation failure only arises when the panel's source is a
        // JDBC2DDataSource.
        SQLValidationDialog.showSQLValidationError(this,
          (JDBC2DDataSource) getDataSource(), sqlValidationException);
      }
      else
      {
        // Otherwise log the error and notify the user.
        StaticLoggerFactory.getLogger(DataSourceConfigurationPane.class).
            error("Error instantiating the data source.", rootCause);
        SubxOptionPane.showNotifyWithDetailsDialog(this,
          Messages.getString("DataSourceConfigurationPane.ErrorMessage"),
          Messages.getString("DataSourceConfigurationPane.ErrorTitle"),
          fullErrorMessage,
        false);
      }

    }
    // Runs on every path, including cancellation, so the pane state is refreshed after a failed
    // OK.
    update();
  }

  /**
   * Gets the data source to import.
   * 
   * @return the data source
   */
  protected ITwoDimensionalDataSource getDataSource()
  {
    return configPanel != null ? configPanel.getDataSource() : null;
  }

  /**
   * Checks whether the user can accept or not, by calling the canProceed method
   * of the enclosed panel.
   */
  public boolean canPerformOKAction()
  {
    // OK needs a panel that reports it can proceed and a non-empty name.
    return (configPanel != null && configPanel.canProceed()) &&
           (dataSourceName != null && dataSourceName.length() > 0);
    
  }
}
