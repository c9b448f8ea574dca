package com.sytalin.dataimport.ui.internal.source.jdbc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicComboBoxUI;

/**
 * Look of the connection combo. Its headings are shown in the list but cannot be chosen: choosing
 * one keeps the previous choice.
 */
public class ConnectionComboUI extends BasicComboBoxUI {

	private Object lastChoice;

	private final ItemListener headingGuard = e -> {
		if (e.getStateChange() != ItemEvent.SELECTED) {
			return;
		}
		if (((ConnectionCombo)comboBox).isTitle(e.getItem())) {
			comboBox.setSelectedItem(lastChoice);
		}
		else {
			lastChoice = e.getItem();
		}
	};

	public static ComponentUI createUI(JComponent c) {
		return new ConnectionComboUI();
	}

	@Override
	protected void installListeners() {
		super.installListeners();
		lastChoice = comboBox.getSelectedItem();
		comboBox.addItemListener(headingGuard);
	}

	@Override
	protected void uninstallListeners() {
		comboBox.removeItemListener(headingGuard);
		super.uninstallListeners();
	}
}
