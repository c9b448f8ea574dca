/*
 * Builds a panel for a matrix's import options: cell-edit permission, dirty-cell indicators, the
 * data location, and the update behaviour. For the update behaviour, a card layout shows an
 * all-rows card (replace or append) when the matrix has a row category, and otherwise an OLAP card
 * (history category) together with the update-behaviour widget. Most edits go through perform,
 * which runs them as operations under an undo name and then posts update. Listeners on the
 * ImportOptions and its data location also post update. update re-binds those listeners when the
 * matrix returns a different ImportOptions object. activate and deactivate add and remove the
 * options listener and are meant to be called as a pair.
 */
package com.sytalin.dataimport.ui.internal.matrix;

import com.sytalin.aggregation.core.api.matrix.ImportOptions;
import com.sytalin.aggregation.core.api.matrix.QImportLocation;
import com.sytalin.aggregation.core.api.matrix.UpdateBehavior;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAggregationMatrix;
import com.sytalin.aggregation.core.internal.matrix.AggregationMatrix;
import com.sytalin.aggregation.core.internal.matrix.ImportLocation;
import com.sytalin.aggregation.ui.iapi.UpdateBehaviorWidget;
import com.sytalin.dirtycells.core.api.IHasTrackedCells;
import com.sytalin.engine.api.QCategory;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.subx.general.core.api.ReturnState;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.WeakReferenceListener;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.iapi.SoftException;
import com.subx.general.core.iapi.change.ListenerChange;
import com.subx.general.ui.api.actions.SimpleUpdater;
import com.subx.general.ui.api.actions.swing.InspectorValueAction;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.swing.SOptionPane;
import com.subx.general.ui.api.widgets.DialogState;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.iapi.SwingNotifyChange;
import com.subx.general.ui.iapi.UIUtilities;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.dialogs.DialogContentPane;
import com.subx.general.ui.iapi.dialogs.SubxDialog;
import com.subx.general.ui.iapi.widgets.ButtonFactory;
import com.subx.general.ui.iapi.widgets.CheckBox;
import com.subx.general.ui.iapi.widgets.ComboBox;
import com.subx.general.ui.iapi.widgets.ExplanationWidget;
import com.subx.general.ui.iapi.widgets.RadioButton;
import com.subx.general.ui.iapi.widgets.TextArea;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.text.MessageFormat;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.View;

import net.miginfocom.swing.MigLayout;

public class OptionsPanel extends UpdatablePanel {

	/**
	 * HTML pattern with two blocks: argument {0} is the explanation text and {1} is a bold note.
	 * It is used by the history and all-rows explanations.
	 */
	private static final String EXPLANATION_PATTERN = "<html><div>{0}</div><div><b>{1}</b></div>"; //$NON-NLS-1$

	/**
	 * The matrix whose import options are configured here.
	 */
	private QInternalAggregationMatrix matrix;
	/**
	 * Owner frame for the operations run by perform and the parent window for the clear-data
	 * confirmation.
	 */
	protected QModelDocumentFrame modelFrame;
	/**
	 * Holds the "ALL" and "OLAP" cards; update chooses which card cardLayout shows.
	 */
	private JPanel updatePanel;
	private CardLayout cardLayout;
	private UpdateBehaviorWidget updateSubPanel;
	/**
	 * Cached options object; update compares it by identity with matrix.getImportOptions() to
	 * detect a replacement and move the listeners.
	 */
	private ImportOptions options;

	/**
	 * This field holds the listener itself, while registrations use wrappers made by
	 * WeakReferenceListener.create. A rename of the location posts update so the coordinate label
	 * is redrawn.
	 */
	private QImportLocation.Listener locationListener = new QImportLocation.Listener( ) {

		public void nameChanged( QImportLocation sender ) {
			SwingNotifyChange.post( OptionsPanel.this::update );
		}
	};

	private ImportOptions.Listener optionsListener = new ImportOptions.Listener( ) {

		// The needsUpdate flag is ignored; every option change posts a full update.
		public void importOptionChanged( ImportOptions sender, boolean needsUpdate ) {
			SwingNotifyChange.post( OptionsPanel.this::update );
		}
	};

	/**
	 * Highlight painter that draws a red line under the highlighted range instead of filling it.
	 * It is used to mark invalid parts of the data location text.
	 */
	private static class RedUnderliner extends DefaultHighlighter.DefaultHighlightPainter {

		public RedUnderliner( ) {

			super( Color.RED );
		}

		/* (non-Javadoc)
		 * @see javax.swing.text.DefaultHighlighter.DefaultHighlightPainter#paintLayer(java.awt.Graphics, int, int, java.awt.Shape, javax.swing.text.JTextComponent, javax.swing.text.View)
		 */
		@Override
		public Shape paintLayer( Graphics g, int offs0, int offs1, Shape bounds, JTextComponent c, View view ) {
			try {
				g.setColor( Color.RED );

				// Asks the view for the shape covering offs0 to offs1; if the shape is not a
				// Rectangle, its bounding box is used instead.
				Shape shape = view.modelToView( offs0, Position.Bias.Forward, offs1, Position.Bias.Backward, bounds );
				Rectangle r = shape instanceof Rectangle ? (Rectangle) shape : shape.getBounds( );
				// The line sits on the last pixel row inside the bounds. For example, with r.y =
				// 10 and r.height = 16 it runs along y = 25 from r.x to r.x + r.width.
				g.drawLine( r.x, r.y + r.height - 1, r.x + r.width, r.y + r.height - 1 );

				return r;
			} catch ( BadLocationException e ) {
				// For offsets outside the document, the exception is reported through
				// SoftException and null is returned, so nothing is marked as painted.
				SoftException.raise( OptionsPanel.class, e );
			}

			return null;
		}
	}

	/**
	 * One painter instance is shared by every panel; its only state is its colour.
	 */
	private static final RedUnderliner INVALID_HIGHLIGHTER = new RedUnderliner( );

	public OptionsPanel( QModelDocumentFrame modelFrame, QInternalAggregationMatrix aggMatrix ) {

		this.modelFrame = modelFrame;
		this.matrix = aggMatrix;
		this.options = matrix.getImportOptions( );
		// The location listener is attached here, at construction time. update only re-attaches it
		// when the ImportOptions object is replaced.
		options.getDataLocation( ).addListener( WeakReferenceListener.create( locationListener ) );

		setLayout( new MigLayout( "insets dialog" ) );
		setBorder( new LineBorder( UIManager.getColor( "Border.color" ), 1 ) );

		// Apply edit cell checkbox and warning
		CheckBox allowCellEditCheckbox = new CheckBox( new ValueAction<>(
				Messages.getString( "OptionsPanel_EditImportedCellsLabel" ),
				options::isAllowImportCellEdit,
				options::setAllowImportCellEdit ) );
		ExplanationWidget allowCellEditExplanation = new ExplanationWidget( ( ) -> MessageFormat.format(
				"<html>{0}</html>",
				Messages.getString( "OptionsPanel_EditImportedCellsExplanation" ) ) );
		add( allowCellEditCheckbox, "split 2, pushx, growx" );
		add( allowCellEditExplanation, "wrap" );
		
		// Show dirty cells checkbox and warning
		IHasTrackedCells cellTracker = matrix.getMatrix().getInterface(IHasTrackedCells.class);
		
		// The tracker's getter and setter are bound directly, so this setting, like cell editing
		// above, bypasses perform.
		CheckBox showTrackCellsCheckbox = new CheckBox( new ValueAction<>(
				 Messages.getString ("OptionsPanel.ShowDirtyCellsCheckbox"), 
				 cellTracker::isShowDirtyCellIndicators, 
				 cellTracker::setShowDirtyCellIndicators ) );
		ExplanationWidget showTrackCellsExplanation = new ExplanationWidget( ( ) -> MessageFormat.format(
				 "<html>{0}</html>",
				 Messages.getString ("OptionsPanel.ShowDirtyCellsExplanation")) );
		add ( showTrackCellsCheckbox, "gapbottom 5, split 2, pushx, growx" );
		add (showTrackCellsExplanation, "wrap" );

		// Apply by subheader
		JLabel label = new JLabel( Messages.getString( "OptionsPanel.OnUpdateLabel" ) );
		Font boldFont = label.getFont( ).deriveFont( Font.BOLD );
		label.setFont( boldFont );
		add( label, "gapbottom 5, spanx, wrap" );

		// Apply row coordinates box and warnings
		add( new JLabel( Messages.getString( "OptionsPanel_DataLocationLabel" ) ), "split 2, pushx, growx" );
		ExplanationWidget dataLocationExplanation = new ExplanationWidget( this::getDataLocationExplanation );
		add( dataLocationExplanation, "wrap" );

		
		// Shows the location's label joined with the list delimiter, or an empty string when no
		// location is set.
		TextArea dataCoordinateDisplay = new TextArea( new SimpleUpdater( ( ) -> {
			return options.getDataLocation( ) == null ? "" : options.getDataLocation( ).getLabel( getListDelimiter( ) ); //$NON-NLS-1$
		} ), false );
		UpdatablePanel dataCoordinatePanel = new UpdatablePanel( );
		dataCoordinatePanel.setLayout( new MigLayout( "insets 0" ) );
		// The width is capped at 75% so the edit button beside the text keeps its room.
		dataCoordinatePanel.add( dataCoordinateDisplay, "gapbefore 5, pushx, growx, wmax 75%" );
		// The button opens the location selector and is enabled only while canSetDataCoordinate
		// finds at least one non-import category.
		JButton editButton = ButtonFactory.createIconButton( 
				Images.instance().getIcon("EditPencil_20x20.png"), 
				this::showDataLocationSelector,
				this::canSetDataCoordinate );
		editButton.setBorder( BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) );
		editButton.setToolTipText( Messages.getString( "OptionsPanel_DataLocationTooltip" ) );
		dataCoordinatePanel.add(editButton);

		add( dataCoordinatePanel, "gapbottom 5, pushx, growx, spanx, wrap" );

		Border validBorder = BorderFactory.createLineBorder( Color.LIGHT_GRAY );
		Border invalidBorder = BorderFactory.createLineBorder( Color.RED );
		// Runs on every update. Old highlights are cleared first, so a location that has become
		// valid loses its stale underlines. When the location is invalid, each (x, y) range from
		// getInvalidIndices is underlined, and the tooltip and border colour are refreshed. With
		// no location set, nothing here changes.
		addUpdatable( ( ) -> {
			if ( options.getDataLocation( ) != null ) {
				boolean valid = options.getDataLocation( ).isValid( );

				dataCoordinateDisplay.getHighlighter( ).removeAllHighlights( );

				if ( !valid ) {
					// Uses the same delimiter as the label text, so the reported offsets line up
					// with the displayed characters.
					options.getDataLocation( ).getInvalidIndices( getListDelimiter( ), ( x, y ) -> {
						try {
							dataCoordinateDisplay.getHighlighter( ).addHighlight( x, y, INVALID_HIGHLIGHTER );
						} catch ( BadLocationException ble ) {
							SoftException.raise( OptionsPanel.class, ble );
						}

					} );
				}

				dataCoordinateDisplay.setToolTipText( options.getDataLocation( ).getTooltip( ) );
				dataCoordinatePanel.setBorder( valid ? validBorder : invalidBorder );
			}
		} );

		// Apply All Rows
		JPanel allRowsPanel = new JPanel( new MigLayout( "insets 0" ) );
		JLabel allRowsLabel = new JLabel( Messages.getString( "OptionsPanel_AllRowsOptionsLabel" ) );
		// The setter ignores the incoming value and always writes its own fixed choice (false for
		// Replace, true for Append), so each button selects exactly its option. Both buttons are
		// enabled only in all-rows mode.
		RadioButton replaceButton = new RadioButton( new ValueAction(
				Messages.getString( "OptionsPanel_ReplaceButton" ),
				( ) -> !isAppendDataOnUpdate( ),
				( __ ) -> setAppendDataOnUpdate( false ) ).setEnabler( this::isUseAllRows ) );
		RadioButton appendButton = new RadioButton( new ValueAction(
				Messages.getString( "OptionsPanel_AppendButton" ),
				this::isAppendDataOnUpdate,
				( __ ) -> setAppendDataOnUpdate( true ) ).setEnabler( this::isUseAllRows ) );
		ExplanationWidget appendReplaceExplanation = new ExplanationWidget(
				( ) -> getAllRowsAppendReplaceExplanation( ) );
		allRowsPanel.add( allRowsLabel, "" ); //$NON-NLS-1$
		allRowsPanel.add( replaceButton, "gapx 10" ); //$NON-NLS-1$
		allRowsPanel.add( appendButton, "gapx 10, pushx, growx" ); //$NON-NLS-1$
		allRowsPanel.add( appendReplaceExplanation, "wrap" ); //$NON-NLS-1$

		// Apply OLAP options
		JPanel olapPanel = new JPanel( new MigLayout( "insets 0" ) );
		// Reads the flag from the options but writes it through matrix.setUseHistoryCategory,
		// wrapped in perform.
		CheckBox historyCheckbox = new CheckBox( new ValueAction<>(
				Messages.getString( "OptionsPanel_UseHistoryCheckbox" ),
				this::isUseHistoryCategory,
				this::setUseHistoryCategory ) );
		ExplanationWidget historyExplanation = new ExplanationWidget( ( ) -> getHistoryCategoryExplanation( ) );
		olapPanel.add( historyCheckbox, "split 2, pushx, growx" ); //$NON-NLS-1$
		olapPanel.add( historyExplanation, "wrap" ); //$NON-NLS-1$

		// Apply update options
		updateSubPanel = new UpdateBehaviorWidget( new InspectorValueAction<>( options::getUpdateBehavior, this::setUpdateBehavior ) );

		cardLayout = new CardLayout( );
		updatePanel = new JPanel( cardLayout );
		// The card names "ALL" and "OLAP" must match the strings used in update.
		updatePanel.add( allRowsPanel, "ALL" ); //$NON-NLS-1$
		updatePanel.add( olapPanel, "OLAP" ); //$NON-NLS-1$
		add( updatePanel, "growx, pushx, growy, wrap" ); //$NON-NLS-1$
		add( updateSubPanel, "growx, pushx, growy, wrap" ); //$NON-NLS-1$

		// Always do an update
		update( );
	}

	public void activate( ) {

		this.options.addListener( optionsListener );
	}

	public void deactivate( ) {

		this.options.removeListener( optionsListener );
	}

	/**
	 * Refreshes when the panel joins a component hierarchy, because the options may have changed
	 * while it was detached.
	 */
	@Override
	public void addNotify( ) {

		super.addNotify( );

		update( );
	}

	@Override
	public void update( ) {

		ImportOptions matrixOptions = this.matrix.getImportOptions( );
		// When the matrix has swapped in a new ImportOptions, the options and location listeners
		// are moved from the old object to the new one before the cached reference changes.
		if ( this.options != matrixOptions ) {
			this.options.removeListener( optionsListener );
			if ( this.options.getDataLocation( ) != null ) {
				this.options.getDataLocation( ).removeListener( WeakReferenceListener.create( locationListener ) );
			}

			this.options = matrixOptions;

			this.options.addListener( optionsListener );
			if ( this.options.getDataLocation( ) != null ) {
				this.options.getDataLocation( ).addListener( WeakReferenceListener.create( locationListener ) );
			}
		}

		// A matrix with a row category shows the all-rows card and hides the update-behaviour
		// widget; without one it shows the OLAP card and the widget.
		cardLayout.show( updatePanel, isUseAllRows( ) ? "ALL" : "OLAP" ); //$NON-NLS-1$ //$NON-NLS-2$
		updateSubPanel.setVisible( !isUseAllRows( ) );

		// super.update runs last, so the registered updatables, such as the highlight refresh, see
		// the options chosen above.
		super.update( );
	}

	/**
	 * Edits a clone of the current data location, so closing without OK leaves the options
	 * untouched. It shows one combo box per non-import category. Its constructor dereferences
	 * options.getDataLocation() without a null check, so a location must exist.
	 */
	private class LocationSelectorPanel extends UpdatablePanel {

		@SuppressWarnings("hiding")
		private ImportLocation coord;

		public LocationSelectorPanel() {
			coord = (ImportLocation) options.getDataLocation().clone();
			setLayout( new MigLayout() );

			getNonImportCategories()
					.forEach( cat -> {

						add( new JLabel( cat.getName( ) + ":" ), "gapafter 50" );
						// A category with no item is filled with its first item, so every combo
						// box opens with a selection.
						if ( coord.getItemForCategory( cat ) == null ) {
							coord.setItem(cat.getFirstItem(), false);
						}
						add( new ComboBox( new ValueAction<>( () -> coord.getItemForCategory( cat ),
								v -> coord.setItem( v, false ),
								cat::getItems ) ), "pushx, growx, wmax 200, wmin 50, wrap" ) ;
					} );

			final JTextArea userDataWarning = UIUtilities.createNonInteractiveTextArea( this,  Messages.getString( "OptionsPanel_OverwriteDataWarning" ) );

			add( userDataWarning, "gaptop 10, growx, spanx, wmin 125, alignx center, wrap" );
			// The overwrite warning is shown only while willOverwriteUserData holds.
			addUpdatable(  ( ) -> userDataWarning.setVisible( willOverwriteUserData( ) ) );

			update();
		}

		/**
		 * True only when the edited coordinate differs from the current location and the matrix
		 * reports that it would clear user data there. The cast requires the matrix to be an
		 * AggregationMatrix.
		 */
		private boolean willOverwriteUserData() {
			return !coord.isSameAs( options.getDataLocation( ) )
					&&  ((AggregationMatrix)matrix).wouldClearUserDataIn( coord.getCoordinate() );
		}

		public QImportLocation getImportLocation() {
			return coord;
		}


	}

	/**
	 * The delimiter comes from the message bundle; both the label text and the invalid-index
	 * lookup use it.
	 */
	private static String getListDelimiter() {
		return Messages.getString( "OptionsPanel_ListDelimiter" ); //$NON-NLS-1$
	}

	/**
	 * Runs the given operation under the given undo name and then refreshes the panel.
	 *
	 * @param undoName
	 *            The undo name of the operation.
	 * @param operation
	 *            The operation to run.
	 */
	protected void perform( String undoName, Runnable operation ) {

		// The given operation runs inside a VoidOperation under undoName with modelFrame. The
		// panel update is posted only after the operation body finishes.
		AsyncUtilities.runOperation( this, undoName, modelFrame, ( VoidOperation ) ( ( ) -> {
			operation.run( );

			SwingNotifyChange.post( this::update );
		} ) );
	}

	/**
	 * Builds the selector dialog around a fresh LocationSelectorPanel. After setVisible returns,
	 * the edited location is applied only when the dialog's result state is OK.
	 */
	protected void showDataLocationSelector() {
		SubxDialog dialog = SubxDialog.createDialog( this, Messages.getString( "OptionsPanel_DataLocationDialogTitle" ), true );
		dialog.setDialogState( new DialogState( null ) );

		LocationSelectorPanel panel = new LocationSelectorPanel( );
		DialogContentPane pane = new DialogContentPane( dialog, new MigLayout( "insets dialog, gapy 6" ) );
		pane.add( panel, "grow, push, wrap" );
		pane.add( pane.createButtonPanel( ), "alignx right, aligny bottom, spanx, pushx, growx, pushy 1, gaptop 10" );

		dialog.setContentPane( pane );
		dialog.pack( );
		dialog.centerToOwner( );
		dialog.setMinimumSize( dialog.getSize( ) );
		dialog.setVisible( true );

		if ( dialog.getDialogState( ).result == ReturnState.State.OK ) {
			setDataCoordinate( panel.getImportLocation( ) );
		}
	}

	protected Stream<? extends QCategory> getNonImportCategories( ) {

		return this.matrix.getNonImportCategories( );
	}

	/**
	 * True when the matrix has at least one non-import category, since the selector offers one
	 * combo box per such category.
	 */
	protected boolean canSetDataCoordinate( ) {

		return getNonImportCategories( ).findAny( ).isPresent( );
	}

	/**
	 * Does nothing when the new location is the same as the current one. If the change would clear
	 * user data and the user does not confirm, it returns without any change. Otherwise it posts
	 * listener changes so the rename listener follows the new location, then sets the location
	 * through perform.
	 */
	protected void setDataCoordinate( QImportLocation location ) {
		QImportLocation currentLocation = this.options.getDataLocation();
		if (!location.isSameAs(currentLocation)) {

			if ( ((AggregationMatrix) this.matrix).wouldClearUserDataIn(location.getCoordinate())
					&& SOptionPane.showConfirmDialog(this.modelFrame.getFrame(),
					Messages.getString("OptionsPanel_ClearDataWarning"),
					Messages.getString("OptionsPanel_ClearDataWarningDialogTitle"), JOptionPane.OK_CANCEL_OPTION)
					!= JOptionPane.OK_OPTION) {
				return;
			}

			IListener wrappedListener = WeakReferenceListener.create(this.locationListener);
			// Posts a change with false for the old location and true for the new one, each using
			// the same wrapped listener.
			ListenerChange.post(currentLocation, wrappedListener, false);
			ListenerChange.post(location, wrappedListener, true);

			this.perform(Messages.getString("OptionsPanel_SetDataLocationUndoName"),
					() -> this.options.setDataLocation(location));
		}
	}

	protected boolean isAppendDataOnUpdate( ) {

		return this.options.isAppendRows( );
	}

	protected void setAppendDataOnUpdate( boolean append ) {

		perform( Messages.getString( "OptionsPanel_SetAppendDataUndoName" ), ( ) -> this.options.setAppendRows( append ) ); //$NON-NLS-1$
	}

	/**
	 * The presence of a row category is the single switch between all-rows mode and OLAP mode,
	 * used both by update and by the radio buttons' enablers.
	 */
	protected boolean isUseAllRows( ) {

		return matrix.getRowCategory( ) != null;
	}

	protected boolean isUseHistoryCategory( ) {

		return this.options.isUseHistoryCategory( );
	}

	protected void setUseHistoryCategory( boolean useHistory ) {

		perform( Messages.getString( "OptionsPanel_SetUseHistoryCategoryUndoName" ), ( ) -> matrix.setUseHistoryCategory( useHistory ) ); //$NON-NLS-1$
	}

	/**
	 * Sets update behavior option.
	 * 
	 * @param option Update behavior to adopt.
	 */
	protected void setUpdateBehavior(UpdateBehavior option) {

		perform(Messages.getString("OptionsPanel.SetUpdateBehaviorUndoName"), () -> this.options.setUpdateBehavior(option));
	}
	
	protected String getDataLocationExplanation( ) {

		return MessageFormat.format( "<html>{0}</html>", Messages.getString( "OptionsPanel_DataLocationExplanation" ) ); //$NON-NLS-1$
	}

	/**
	 * Adds the note about all-rows exclusion in bold beneath the history explanation.
	 */
	protected String getHistoryCategoryExplanation( ) {

		return MessageFormat.format(
			EXPLANATION_PATTERN,
			Messages.getString( "OptionsPanel_HistoryCategoryExplanation" ), //$NON-NLS-1$
			Messages.getString( "OptionsPanel_AllRowsExclusion" ) ); //$NON-NLS-1$
	}

	/**
	 * Adds the bold note that replace and append apply only when using all rows.
	 */
	protected String getAllRowsAppendReplaceExplanation( ) {

		return MessageFormat.format(
			EXPLANATION_PATTERN,
			Messages.getString( "OptionsPanel_AllRowsReplaceAppendExplanation" ), //$NON-NLS-1$
			Messages.getString( "OptionsPanel_AllRowsOnly" ) ); //$NON-NLS-1$
	}
}
