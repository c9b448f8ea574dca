package com.sytalin.dataimport.ui.api;

import com.subx.general.ui.api.swing.ShowHidePanel;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.border.LineBorder;

/**
 * Show/Hide panel for displaying/hiding advanced configuration contents.
 */
public class AdvancedConfigurationPanel extends ShowHidePanel {

	/**
	 * @param contents Panel with configuration contents
	 */
	public AdvancedConfigurationPanel(JComponent contents) {
		this(contents, Messages.getString("AdvancedConfigurationPanel.AdvancedLabel"), //$NON-NLS-1$
			Messages.getString("AdvancedConfigurationPanel.AdvanceLabelTip")); //$NON-NLS-1$
	}

	/**
	 * @param contents Panel with configuration contents
	 * @param message Message for label
	 * @param tooltip Tool tip for the label
	 */
	public AdvancedConfigurationPanel(JComponent contents, String message, String tooltip) {
		super(contents, message, tooltip);
		// Bold, 14-point label text.
		setLabelFont(Font.BOLD, 14.0f);
		setCallback(new WindowResizeCallback());
	}

	@Override
	public void setLabelColor(Color color) {
		super.setLabelColor(color);
		// Contents may be absent. The border follows the label color, and a null color falls back
		// to DEFAULT_LABEL_COLOR so the border always has one.
		if (contents != null) {
			if (color == null) {
				color = DEFAULT_LABEL_COLOR;
			}
			contents.setBorder(new LineBorder(color, 1));
		}
	}

	@Override
	public void setContents(JComponent newContents) {
		super.setContents(newContents);
		if (contents != null) {
			// New contents get the default border color, not the current label color. Call
			// setLabelColor afterwards to match it.
			contents.setBorder(new LineBorder(DEFAULT_LABEL_COLOR, 1));
		}
	}
}
