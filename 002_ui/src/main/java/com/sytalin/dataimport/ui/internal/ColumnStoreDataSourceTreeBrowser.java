/*
 * Adapts the default tree browser to a column-store data source. setContext must run before the
 * tree needs refresh notices: it keeps the source and the tree context, and subscribes a listener.
 * That listener calls TreeContext.treeChanged whenever the source refreshes its data or changes.
 * The tooltip override builds richer HTML for sources, tables and fields.
 */
package com.sytalin.dataimport.ui.internal;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.IHasSource;
import com.sytalin.aggregation.core.api.XTwoDimensionalDataAggregatedDataSource;
import com.sytalin.dataimport.ui.iapi.source.IDataSourceTreeBrowser;
import com.subx.general.core.api.collection.NameValuePair;
import com.subx.general.core.api.notification.WeakReferenceListener;

/**
 * Custom tree browser preparing column store provided tree.
 */
public class ColumnStoreDataSourceTreeBrowser extends IDataSourceTreeBrowser.Default {

	/**
	 * Set only by setContext; until then it and context are null.
	 */
	private XTwoDimensionalDataAggregatedDataSource source;
	private TreeContext context;

	/**
	 * The source must be an XTwoDimensionalDataAggregatedDataSource, or the cast throws
	 * ClassCastException. A null source fails when the listener is added.
	 */
	@Override
	public void setContext(IAggregatedDataSource source, TreeContext context) {
		super.setContext(source, context);
		this.source = (XTwoDimensionalDataAggregatedDataSource) source;
		this.context = context;
		// The wrapper is built from the listener field, so this browser keeps the listener
		// reachable for as long as it lives.
		this.source.addListener(WeakReferenceListener.create(listener));
	}

	@Override
	public String getTooltipFor(Object value) {
		if (value instanceof IHasSource) {
			StringBuilder buffer = new StringBuilder("<HTML><div>"); //$NON-NLS-1$
			// A table and a data source both show their owning data source's label and
			// description, because the text comes from getSource(). It never comes from the
			// table's own label.
			if (value instanceof IAggregatedDataSource || value instanceof IAggregationTable) {
				IAggregatedDataSource source = ((IHasSource) value).getSource();
				buffer.append("<b>").append(source.getLabel()).append("</b></div>"); //$NON-NLS-1$ //$NON-NLS-2$
				buffer.append("<div>"); //$NON-NLS-1$
				buffer.append(NameValuePair.Utilities.toHTML(source.getDescription()));
			} else if (value instanceof IAggregationField) {
				IAggregationField field = (IAggregationField) value;
				buffer.append("<b>").append(field.getLabel()).append("</b>"); //$NON-NLS-1$ //$NON-NLS-2$
				buffer.append("</div><div><b>"); //$NON-NLS-1$
				buffer.append(Messages.getString("ColumnStoreDataSourceTreeBrowser.ColumnLabel")); //$NON-NLS-1$
				buffer.append("</b>: "); //$NON-NLS-1$
				buffer.append(field.getName());
				buffer.append("</div>"); //$NON-NLS-1$
				buffer.append("<div><b>"); //$NON-NLS-1$
				buffer.append(Messages.getString("ColumnStoreDataSourceTreeBrowser.TypeLabel")); //$NON-NLS-1$
				buffer.append("</b>: "); //$NON-NLS-1$
				buffer.append(field.getType());
			} else {
				buffer.append("<b>").append(getLabel((IHasSource) value)).append("</b>"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Closes the div left open by whichever branch ran.
			buffer.append("</div></HTML>"); //$NON-NLS-1$
			return buffer.toString();
		}
		// Values that are not IHasSource fall back to the default tooltip.
		return super.getTooltipFor(value);
	}

	/**
	 * Uses the context stored by setContext, so it must only fire after that call.
	 */
	IAggregatedDataSource.Listener listener = new IAggregatedDataSource.ListenerAdapter() {
		@Override
		public void dataDidRefresh(IAggregatedDataSource source) {
			context.treeChanged();
		}

		@Override
		public void dataSourceDidChange(IAggregatedDataSource source) {
			context.treeChanged();
		}
	};
}
