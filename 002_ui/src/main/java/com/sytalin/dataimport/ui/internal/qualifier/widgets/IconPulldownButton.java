package com.sytalin.dataimport.ui.internal.qualifier.widgets;

import com.subx.general.core.iapi.util.ColorUtilities;
import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.actions.swing.SimpleAction;
import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.api.widgets.WidgetAdapter;
import com.subx.general.ui.iapi.swing.IconButton;
import com.subx.general.ui.iapi.widgets.InspectorToolBarPulldownButton;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

/**
 * Icon button showing the icon of the current value with a pulldown wedge, and a popup menu of the available values.
 * It reuses the wedge icon and image creation of the InspectorToolBarPulldownButton.
 */
public class IconPulldownButton<E> extends IconButton implements IWidget<E>{
    protected E value;
    protected AbstractInspectorAction<E> targetAction;
    protected List<E> values;
    protected Map<E, Icon> icons;
    
    /**
     * Pulldown images, keyed by the base icon. A null base icon is never cached, so its wedge-only
     * image is rebuilt on each request.
     */
    Map<Icon,Icon>pulldownIcons = new HashMap<>();

    /**
     * This is considered bad behaviour in general, but for such small numbers of icons is acceptable compromise to deref the identity function (prebooked icons), and
     * enjoy fast map retrieval.
     */
    Map<E, Icon> rolloverIcons = new HashMap<>();
   
    /**
     * Clicking opens the value popup. The inspector action is kept separately and fired only from
     * a popup choice.
     */
    public IconPulldownButton(AbstractInspectorAction<E> action, List<E> values, Map<E, Icon>icons) {
        setRolloverEnabled(true);
        setAction(new SimpleAction(this::showPopup));
        this.values = values;
        this.icons = icons;
        setInspectorAction(action);
    }

    /**
     * @param pulldown if true then get the cached pulldown icon, else get the cached icon.
     * @return the icon for the value
     */
    private Icon getIcon(E value, boolean pulldown) {
        // May be null for a value with no icon; the pulldown branch still returns a wedge-only
        // image.
        Icon icon = icons.get(value);
        if(pulldown) {
            Icon pulldownIcon = pulldownIcons.get(icon);
            if(pulldownIcon==null) {
                pulldownIcon =makeIcon(icon);
                if(icon!=null) {
                    pulldownIcons.put(icon, pulldownIcon);
                }
            }
            return pulldownIcon;
        }
        else {
            return icon;
        }
    }

    private void showPopup() {
        JPopupMenu menu = new JPopupMenu();
        for (E val : values) {
            SimpleAction a = new SimpleAction(val.toString(), () -> setFromPopup(val));
            a.setSmallIcon(getIcon(val, false));
            menu.add(a);
        }
        menu.show(this, 0, getHeight());
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.AbstractButton#getRolloverIcon()
     */
    @Override
    public Icon getRolloverIcon() {
        E value = getValue();
        // Cached per value, including null. The tint is taken from the background at first use.
        Icon rolloverIcon = rolloverIcons.get(value);
        
        if (rolloverIcon == null) {
            Icon icon = getIcon(value, true);
            int w = icon.getIconWidth();
            int h = icon.getIconHeight();
            BufferedImage image = InspectorToolBarPulldownButton.newBufferedImage(w, h);
            Graphics2D g = (Graphics2D) image.getGraphics();

            Color background = getParent() != null ? getParent().getBackground() : getBackground();
            // The parent's background, or this button's when there is no parent, tinted a quarter
            // of the way toward light gray.
            g.setColor(ColorUtilities.soverColor(background, Color.LIGHT_GRAY, .25f));
            g.fillRect(0, 0, w, h);
            // The pulldown image is painted over the tint, so the tint shows through its
            // transparent pixels.
            icon.paintIcon(null, g, 0, 0);
            rolloverIcon=new ImageIcon(image);
            rolloverIcons.put(value,  rolloverIcon);
        }
        return rolloverIcon;
    }

    protected void setFromPopup(E value) {
        // The action receives the value first, then the widget fires.
        targetAction.setCurrentValue(value);
        WidgetAdapter.fireAction(this);
    }

    /**
     * @param icon
     * @return An icon consisting of the icon on the left, and the Pulldown wedge on the right.
     */
    private Icon makeIcon(Icon icon) {
        // With a 20x20 icon and a wedge w wide: width 26+w, icon at x=2, wedge at x=24. Without an
        // icon: width 6+w, wedge at x=4. Both leave 2 pixels at the right.
        int mx = 2;
        int my = 2;

        ImageIcon wedge = InspectorToolBarPulldownButton.getWedgeIcon();
        int totalW = mx * 3 + wedge.getIconWidth();
        int totalH = my * 2 + wedge.getIconHeight();

        if (icon != null) {
            totalW += icon.getIconWidth();
            totalH = Math.max(totalH, icon.getIconHeight() + my * 2);
        }

        BufferedImage image = InspectorToolBarPulldownButton.newBufferedImage(totalW, totalH);
        Graphics2D g = (Graphics2D) image.getGraphics();

        if (icon != null) {
            icon.paintIcon(null, g, mx, (totalH - icon.getIconHeight()) / 2);
            mx += icon.getIconWidth() + 2;
        }
        else {
            mx += 2;
        }

        wedge.paintIcon(null, g, mx, (totalH - wedge.getIconHeight()) / 2);

        return new ImageIcon(image);
    }

    /*
     * (non-Javadoc)
     * @see com.subx.general.ui.api.widgets.IWidget#setInspectorAction(com.subx.general.ui.api.actions.swing.AbstractInspectorAction)
     */
    @Override
    public void setInspectorAction(AbstractInspectorAction<E> action) {
        WidgetAdapter.willSetAction(this, action);
        this.targetAction = action;
        WidgetAdapter.didSetAction(this, action);
    }

    /*
     * (non-Javadoc)
     * @see com.subx.general.ui.api.widgets.IWidget#getInspectorAction()
     */
    @Override
    public AbstractInspectorAction<E> getInspectorAction() {
        return targetAction;

    }

    /*
     * (non-Javadoc)
     * @see com.subx.general.ui.api.widgets.IWidget#getValue()
     */
    @Override
    public E getValue() {
        return value;
    }
    
    public void setValue(E value) {
        // Reference comparison. The icon is replaced only when a different value is set, so an
        // initial null value sets no icon.
        if (this.value != value) {
            this.value = value;
        setIcon(getIcon(value, true));
        }
    }
}
