/*
 * Binds a checkbox and an integer field to an IHasMaxRowsSetting target, with an explanation
 * beside them. Both editors take their enabled state from this panel's isEnabled, which turns
 * false whenever the target reports unknown limit syntax. update then decides what is shown: with
 * unknown syntax the panel stays visible but locked and carries an explanatory tooltip; otherwise
 * the tooltip is cleared and the panel is shown only when the target can set max rows.
 */
package com.sytalin.dataimport.ui.internal.matrix;

import com.sytalin.aggregation.core.api.IHasMaxRowsSetting;
import com.subx.general.core.iapi.util.HTMLUtilities;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.widgets.CheckBox;
import com.subx.general.ui.iapi.widgets.ExplanationWidget;
import com.subx.general.ui.iapi.widgets.IntegerTextField;
import com.subx.general.ui.iapi.widgets.TextField;

import net.miginfocom.swing.MigLayout;

/**
 * A widget for viewing and editing an {@link IHasMaxRowsSetting}.
 */
public class MaxRowsWidget extends UpdatablePanel {

	private static final String EXPLANATION = HTMLUtilities.wrapInHTMLTags( Messages.getString( "MaxRowsWidget_Explanation" ), "html" );
	private static final String UNSUPPORTED_LIMIT_SYNTAX_TOOLTIP = HTMLUtilities.wrapInHTMLTags( Messages.getString( "MaxRowsWidget_UnsupportedLimitSyntaxTooltip" ), "html", "p width=\"500\"" );

	protected IHasMaxRowsSetting target;

	protected CheckBox maxRowsEnabledBox;
	protected TextField<Integer> maxRowsValueBox;

	public MaxRowsWidget( IHasMaxRowsSetting target ) {

		this.target = target;

		setLayout( new MigLayout( "insets 0" ) );

		this.add( this.maxRowsEnabledBox = new CheckBox( new ValueAction<>( Messages.getString( "MaxRowsWidget_Label" ),
			target::isMaxRowsEnabled,
			target::setMaxRowsEnabled )
				.setEnabler( this::isEnabled ) ) );
		// The value field is enabled only while the panel is enabled and the max-rows flag is on,
		// so unchecking the box greys out the number.
		this.add( this.maxRowsValueBox = new IntegerTextField( target.getMaxRowsValue(),
			new ValueAction<>( target::getMaxRowsValue, target::setMaxRowsValue )
				.setEnabler( () -> isEnabled() && target.isMaxRowsEnabled() ), 5, false )
					.defaultValue( 0 ) );
		this.add( new ExplanationWidget( () -> EXPLANATION ) );

		// Runs update once so that the initial visibility and tooltip match the target before the
		// panel is shown.
		update( );
	}

	/**
	 * Returns <code>true</code> if the widget allows editing of the {@link IHasMaxRowsSetting}s
	 */
	@Override
	public boolean isEnabled() {
		// Unknown limit syntax locks both editors even when the container itself is enabled.
		return super.isEnabled( ) && !this.target.hasUnknownLimitSyntax( );
	}

	@Override
	public void update() {
		super.update( );

		if ( this.target.hasUnknownLimitSyntax( ) ) {
			this.setToolTipText( UNSUPPORTED_LIMIT_SYNTAX_TOOLTIP );
			this.setVisible( true );
		} else {
			this.setToolTipText( null );
			this.setVisible( this.target.canSetMaxRows( ) );
		}
	}

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#setToolTipText(java.lang.String)
	 */
	@Override
	public void setToolTipText( String text ) {
		// The tooltip is copied to both editors so that hovering over either one shows the same
		// text as the panel.
		super.setToolTipText( text );
		this.maxRowsEnabledBox.setToolTipText( text );
		this.maxRowsValueBox.setToolTipText( text );
	}
}
