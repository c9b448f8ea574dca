/*
 * Adapts an IHasWarningLevel delegate into an IHasDecoratedIcon. Warning level, warning message
 * and listener registration are all forwarded to the delegate. The base icon and a callback for
 * decoration changes are fixed at construction. iconDecorationChanged passes the decorator
 * straight to that callback.
 */
package com.sytalin.dataimport.ui.internal.matrix;

import com.sytalin.core.iapi.general.IHasWarningLevel;
import com.sytalin.ui.api.general.IHasDecoratedIcon;
import com.sytalin.ui.api.general.IIconDecorator;
import com.sytalin.ui.iapi.general.BasicDecoratedIcon;
import com.subx.general.core.api.notification.IListener;

import java.util.function.Consumer;

import javax.swing.Icon;

public class WarningIconGenerator implements IHasWarningLevel, IHasDecoratedIcon {

	private Icon baseIcon;
	private Consumer<IIconDecorator> iconDecorationChanged;
	private IHasWarningLevel delegate;

	public WarningIconGenerator(Icon baseIcon, Consumer<IIconDecorator> iconDecorationChanged, IHasWarningLevel delegate) {
		this.baseIcon = baseIcon;
		this.iconDecorationChanged = iconDecorationChanged;
		this.delegate = delegate;
	}

	/**
	 * Builds a new BasicDecoratedIcon around this object on every call, so two calls return
	 * distinct instances.
	 */
	public BasicDecoratedIcon getDecoratedIcon() {
		return new BasicDecoratedIcon(this);
	}

	public void iconDecorationChanged(IIconDecorator iconDecorator) {
		this.iconDecorationChanged.accept(iconDecorator);
	}

	public Icon getBaseIcon() {
		return this.baseIcon;
	}

	/* (non-Javadoc)
	 * @see com.subx.general.core.api.notification.INotifyChange#addListener(com.subx.general.core.api.notification.IListener)
	 */
	@Override
	public boolean addListener(IListener listener) {

		// Listeners are registered on the delegate, so they are notified of changes to the
		// delegate's warning state rather than to this wrapper.
		return this.delegate.addListener(listener);
	}

	/* (non-Javadoc)
	 * @see com.subx.general.core.api.notification.INotifyChange#removeListener(com.subx.general.core.api.notification.IListener)
	 */
	@Override
	public boolean removeListener(IListener listener) {

		return this.delegate.removeListener(listener);
	}

	/* (non-Javadoc)
	 * @see com.sytalin.core.iapi.general.IHasWarningLevel#getWarningLevel()
	 */
	@Override
	public WarningLevel getWarningLevel() {

		return this.delegate.getWarningLevel();
	}

	/* (non-Javadoc)
	 * @see com.sytalin.core.iapi.general.IHasWarningLevel#getWarningMessage()
	 */
	@Override
	public String getWarningMessage() {

		return this.delegate.getWarningMessage();
	}

}
