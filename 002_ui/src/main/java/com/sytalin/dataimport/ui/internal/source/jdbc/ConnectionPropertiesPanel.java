/*
 * Edits a JDBC connection as a set of URL properties. Setting a driver loads its URL
 * specifications and offers radio buttons when there are several; the chosen specification builds
 * one labelled field per parameter, all bound to a shared Properties map. Field edits write into
 * that map and fire the panel's action. getValue renders the map back into a URL once every
 * required parameter is filled, and setValue parses an incoming URL into the map. Three flags stop
 * these paths from re-entering one another while a value is pushed in or out.
 */
package com.sytalin.dataimport.ui.internal.source.jdbc;

import com.subx.general.core.iapi.util.ObjectUtilities;
import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.api.widgets.WidgetAdapter;
import com.subx.general.ui.iapi.actions.AbstractWidgetAction;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.widgets.RadioButton;
import com.subx.general.ui.iapi.widgets.TextField;
import com.subx.jdbc.core.api.ConnectionInfo;
import com.subx.jdbc.core.api.XDriverInfo;
import com.subx.jdbc.ui.iapi.XURLSpecification;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Panel for inputting connection properties
 * 
 *
 */
public class ConnectionPropertiesPanel extends UpdatablePanel implements IWidget<ConnectionInfo> {
	
	/**
	 * Specifications offered by the current driver, in the driver's order. The list is empty when
	 * no driver is set.
	 */
	private List<? extends XURLSpecification> specifications = new ArrayList<>();
	private XURLSpecification specification;
	
	/**
	 * Keys are parameter ids, plus "url", which getValue writes after rendering. The map is
	 * cleared or reparsed whenever the specification changes.
	 */
	private Properties properties = new Properties();
	/**
	 * Holds one action per parameter field, so that update can refresh every field from the map.
	 * It is cleared each time the fields are rebuilt.
	 */
	private HashSet<AbstractInspectorAction<String>> propertyActions = new HashSet<>();
	
	private javax.swing.JPanel radioButtonPanel;
	
	private javax.swing.JPanel propertiesPanel;
	
	private XDriverInfo driver;

	private AbstractInspectorAction<ConnectionInfo> action;
	
	public ConnectionPropertiesPanel(AbstractInspectorAction<ConnectionInfo> action) {
	    super(new BorderLayout());

	    setInspectorAction(action);
	    
		radioButtonPanel = new javax.swing.JPanel(new MigLayout("insets 0", "[]5[]5[]")); //$NON-NLS-1$ //$NON-NLS-2$

		add(radioButtonPanel, BorderLayout.NORTH);

		propertiesPanel = new javax.swing.JPanel(new MigLayout("insets 4 0 0 0", "[]5[]", "[]4[]4[]4[]")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		add(propertiesPanel, BorderLayout.CENTER);
	}
	
	protected void setSpecification(final XURLSpecification newSpecification, String withUrl, final boolean fireAction) {
		// The check is by identity, so choosing the specification that is already current rebuilds
		// nothing and fires nothing.
		if (newSpecification != specification) {
			final XURLSpecification oldSpec = specification;
			specification = newSpecification;

            	if (specification == null) {
            		properties.clear();
            	} 

			// When no URL is given, the old specification renders the current values into a URL
			// and the new one parses it. This carries the entered values across URL formats.
			if (oldSpec != null && withUrl == null) {
				withUrl = oldSpec.render(properties);
			}

			// A null specification ignores any URL; its properties were already cleared above.
			if (withUrl != null && specification != null) {
				properties.clear();
				specification.parse(withUrl, properties);
			}

			// All fields are rebuilt from scratch. Clearing the actions also stops update from
			// refreshing fields that have been removed.
			propertiesPanel.removeAll();
			propertyActions.clear();

			if (specification != null) {
				final XURLSpecification.Parameter parameters[] = specification.getParameters();
				
				for (final XURLSpecification.Parameter element : parameters) {
					propertiesPanel.add(new JLabel(element.getLabel() + ":"), ""); //$NON-NLS-1$ //$NON-NLS-2$

					final AbstractWidgetAction<String> propertyAction = new AbstractWidgetAction<String>() {
						protected void performAction(IWidget<String> widget) {
							doSetProperty(widget);
						}

						@Override
						protected void updateAction() {
							super.updateAction();
							updateSetProperty(this);
						}
					};
					
					propertyActions.add(propertyAction);
					propertyAction.putValue("property", element.getId()); //$NON-NLS-1$
					
					// Set the default value if there is no other value
					if (element.getDefaultValue() != null && properties.getProperty(element.getId()) == null) {
						properties.setProperty(element.getId(), element.getDefaultValue());
					}
					
					Component field = null;
					if (element.getEditorClass() != null) {
						try {
							field = (Component) ObjectUtilities.newInstance(element.getEditorClass());
							
							IWidget<String> widget = IWidget.Utilities.getAsWidget(field);
							widget.setInspectorAction(propertyAction);
							
							
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
					
					// Without an editor class, the field is a text field with 2 pixels of padding
					// inside its own border.
					if (field == null) {
						TextField<String> tfield = new TextField<>(propertyAction, true);
						Border border = tfield.getBorder();
						
						tfield.setBorder(new CompoundBorder(border, new EmptyBorder(2, 2, 2, 2)));
						field = tfield;
					} 
					
					propertiesPanel.add(field, "growx, pushx, wrap"); //$NON-NLS-1$
				}
			}
			
			revalidate();
			repaint();
			update();
			
			// setValue passes false here, so parsing an incoming URL does not fire back into the
			// action.
			if (fireAction) fireAction();
		}
	}
	
	public XURLSpecification getSpecification() { return specification; }
	
	private transient boolean settingProperty = false;
	private transient boolean firingAction = false;
	/**
	 * Set while setValue takes the driver of the value, so that the driver's fields fire nothing
	 * back into the action before the value's URL is parsed.
	 */
	private transient boolean settingValue = false;
	
	/**
	 * settingProperty stays set while the action fires. If that fire leads back into setValue,
	 * setValue returns at once instead of reparsing a URL over the property just typed.
	 */
	public void doSetProperty(IWidget<String> widget) {
		
		settingProperty = true;
		
		try {
			final String id = (String) widget.getInspectorAction().getValue("property"); //$NON-NLS-1$
			final String value = widget.getValue();
			
			// A null value removes the key. An empty string is stored, but
			// getHasAllRequiredProperties still counts it as missing.
			if (value == null) {
				properties.remove(id);
			} else {
				properties.setProperty(id, value);
			}
			fireAction();
		} finally {
			settingProperty = false;
		}
	}
	
	public void updateSetProperty(AbstractWidgetAction<String> action) {
		// Called from each field action's updateAction. It pushes the map's value for that field's
		// property id into the field.
		action.setCurrentValue(properties.getProperty((String) action.getValue("property"))); //$NON-NLS-1$
	}

	public void setInspectorAction(AbstractInspectorAction<ConnectionInfo> newAction) {
		WidgetAdapter.willSetAction(this, newAction);
		action = newAction;
		WidgetAdapter.didSetAction(this, newAction);
	}
	
	public AbstractInspectorAction<ConnectionInfo> getInspectorAction() {
		return action;
	}

	protected void fireAction() {
		try {
			firingAction = true;
			// firingAction lets setValue ignore values echoed back by this fire. settingValue
			// suppresses the fire completely while setValue installs a driver.
			if (action!=null && !settingValue) WidgetAdapter.fireAction(this);
		} finally {
			firingAction = false;
		}
	}
	
	@Override
	public ConnectionInfo getValue() {
		// Returns null when there is no specification or a required parameter is empty. Otherwise
		// it renders the URL, stores it under "url", and pairs it with the current driver.
		if (specification == null || !getHasAllRequiredProperties()) return null;
		
		String url = specification.render(properties);
		properties.setProperty("url", url); //$NON-NLS-1$
		return new ConnectionInfo(url, driver);
	}

	protected boolean getHasAllRequiredProperties() {
		if (specification == null) return false;
		
		final XURLSpecification.Parameter parameters[] = specification.getParameters();
		
		// With required parameters host and db, host "a" and db "" give false; optional parameters
		// are never checked.
		for (final XURLSpecification.Parameter element : parameters) {
			if (!element.isOptional()) {
				final String value = properties.getProperty(element.getId());
				if (value == null || value.length() == 0) return false;
			}
		}

		return true;
	}
	
	@Override
	public void setValue(ConnectionInfo info) {
		
		// Ignores values pushed back while this panel is itself writing a property or firing its
		// action.
		if (settingProperty || firingAction) return;
		
		if (info != null) {
			String url = info.getUrl();
			
			// URLs of five or fewer characters leave the driver, specification and properties
			// unchanged; update still runs.
			if (url != null && url.length() > 5) {
				// setDriver selects the driver's first specification and would fire. settingValue
				// suppresses that fire until the incoming URL has been parsed.
				settingValue = true;
				try {
					setDriver(info.getDriver());
				} finally {
					settingValue = false;
				}
				
				if (specifications != null)
					if (specification == null || !specification.parse(url, properties)) {
						for (final XURLSpecification element : specifications) {
							if (element.parse(url, properties)) {
								setSpecification(element, url, false);
								break;
							}
						}
					}
			}
		}
		
		update();
	}

	/**
	 * Radio buttons appear only for more than one specification, and the first specification is
	 * selected. With no driver, the specification is cleared without firing.
	 */
	public void setDriver(XDriverInfo driverInfo) {
		driver = driverInfo;
		
		removeRadioButtons();
		specifications = new ArrayList<>();
		
    		if (driverInfo != null) {
    			specifications = XURLSpecification.Util
    					.getSpecificationsForDriver(driverInfo.getDriver());
    			
			if (specifications.size() > 1)
				for (final XURLSpecification element : specifications) {
					addRadioButton(element);
				}
            
			if (specifications.isEmpty()) {
				setSpecification(null, null, true);
			} else {
				setSpecification(specifications.get(0), null, true);
			}
		} else {
			setSpecification(null, null, false);
		}
    		
		validate();
		update();
	}
	
	private void removeRadioButtons() {
		// Each button's action is unregistered before the buttons are removed, so update stops
		// refreshing discarded buttons.
		for (int ct = 0; ct < radioButtonPanel.getComponentCount(); ct += 1) {
    			Component component = radioButtonPanel.getComponent(ct);
    			
    			if (component instanceof RadioButton) {
    				RadioButton button = (RadioButton) component;
    				
    				removeUpdatable(button.getInspectorAction());
    			}
    		}
		
		radioButtonPanel.removeAll();
	}

	private void addRadioButton(final XURLSpecification spec) {
		// A button shows as selected only when its specification is identical to the current one.
		// Choosing it switches the specification and fires the action.
		final RadioButton button = new RadioButton(new ValueAction(spec.getLabel(),
				()->spec == getSpecification(),
				(v)->setSpecification(spec, null, true)));
		
		button.setBorder(new EmptyBorder(6, 0, 6, 4));
		radioButtonPanel.add(button);
		addUpdatable(button.getInspectorAction());
	}

	@Override
	public void update() {
		super.update();
		
		// Field actions are not registered as updatables, so they are refreshed here. This makes
		// the fields show values that parsing or default filling put into the map.
		propertyActions.stream()
			.forEach(a->a.update());
	}

}
