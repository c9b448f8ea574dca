/*
 * Combo box for picking a database connection whose items mix drivers, named connections, heading
 * objects, a null prompt and a find-more marker. A custom renderer styles each kind. A static
 * block registers ConnectionComboUI under this combo's UI class ID, so the look and feel builds
 * that delegate.
 */
package com.sytalin.dataimport.ui.internal.source.jdbc;

import com.subx.general.data.core.api.jdbc.NamedConnection;
import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.iapi.widgets.ComboBox;
import com.subx.jdbc.core.api.XDriverInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.MessageFormat;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Combo box for choosing a database connection.
 * 
 *
 */
public class ConnectionCombo extends ComboBox<Object> {

	protected static final String SELECT_CONNECTION_PROMPT = Messages.getString("ConnectionCombo.SelectionPrompt"); //$NON-NLS-1$
	
	public ConnectionCombo(AbstractInspectorAction<Object> action) {
		super(action, true, false, false);
		setRenderer(new ListRenderer());
	}
	
	private static class ListRenderer extends DefaultListCellRenderer {
		
		ListRenderer() {
			setBorder(new EmptyBorder(2, 4, 2, 4));
		}
		
		public Component getListCellRendererComponent(
			JList<?> list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus)
 {
			// The default call resets the label's font and colors from the list on every call.
			// Because of that, the italic, bold or blue styling set below for one row does not
			// carry over to later rows.
			JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			if (value instanceof XDriverInfo) {
				final XDriverInfo driver = (XDriverInfo) value;
				final String driverTooltip = MessageFormat.format(
						Messages.getString("ConnectionCombo.DriverMsg"), //$NON-NLS-1$
						driver.getDriverName(),driver.getDriverVersion());
				// A driver with name "X" and version "3" shows as "  X (3)" in the open list and
				// as "X (3)" in the closed box.
				label.setText(indent(MessageFormat.format("{0} ({1})", driver.getDriverName(), driver.getDriverVersion()), index)); //$NON-NLS-1$
				label.setToolTipText(driverTooltip);
				
			} else if (value instanceof NamedConnection) {
				NamedConnection namedConnection = (NamedConnection) value;
				label.setText(indent(namedConnection.getName(), index));
				label.setToolTipText(MessageFormat.format(Messages.getString("ConnectionCombo.NamedConnectionTip"), namedConnection.getURL())); //$NON-NLS-1$
				
			} else if (value == null) {
				label.setText(SELECT_CONNECTION_PROMPT);
				label.setToolTipText(null);
				label.setFont(label.getFont().deriveFont(Font.ITALIC));
				
			} else if (value == DatabaseConnectionPanel.FIND_MORE) {
				label.setText(indent(value.toString(), index));
				label.setToolTipText(Messages.getString("ConnectionCombo.AddDatabaseTip")); //$NON-NLS-1$
				label.setForeground(Color.BLUE);
				
			} else if (value instanceof DatabaseConnectionPanel.Heading) {
				label.setFont(label.getFont().deriveFont(Font.BOLD));
				label.setToolTipText(null);
				
			}
			
			return label;
		}

		/**
		 * Swing passes index -1 when it paints the selected value in the closed combo box. As a
		 * result, only rows in the popup list get the two-space indent under their headings.
		 */
		private String indent(String string, int index) {
			if (index == -1) return string;
			return "  " + string; //$NON-NLS-1$
		}

	}
	
	public String getUIClassID() {
	    	return "ConnectionComboUI"; //$NON-NLS-1$
	}
	
    	public boolean isTitle(Object o) {
    		return o instanceof DatabaseConnectionPanel.Heading;
    	}

    	static {
    		// Runs once, when the class is initialized and before any instance is built. This
    		// makes sure the UIManager lookup by getUIClassID finds the custom UI class.
    		UIManager.put("ConnectionComboUI", ConnectionComboUI.class.getName()); //$NON-NLS-1$
    	}
    	
}
