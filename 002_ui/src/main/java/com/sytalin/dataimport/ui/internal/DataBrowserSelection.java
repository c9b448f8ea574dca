/*
 * Captures one tree selection as a list of IHasSource nodes, taking the last component of each
 * selected path. It offers typed streams of those nodes. Query configurations come from selected
 * query nodes directly, and also from selected matrices, which are resolved through the model
 * frame's document. The referenced data sources and matrices are deduplicated.
 */
package com.sytalin.dataimport.ui.internal;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IHasSource;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QImportQueryConfiguration;
import com.sytalin.core.api.view.QProjectedView;
import com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjection;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.subx.general.core.iapi.collection.CollectionUtilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.tree.TreePath;

/**
 * Utility class encapsulating the details of the current selection in the browser tree
 */
public class DataBrowserSelection {
	final List<IHasSource> selectedNodes;
	final DataBrowserPane.Browser tab;
	final DataBrowserPane pane;

	// selected may be null or empty when nothing is selected
	public DataBrowserSelection(TreePath[] selected, DataBrowserPane.Browser tab, DataBrowserPane pane) {
		if (selected == null || selected.length == 0) {
			this.selectedNodes = Collections.emptyList();
		} else {
			// Any selected node that is not an IHasSource makes this cast throw
			// ClassCastException. For example, paths ending in a table and a field give a
			// two-element list.
			selectedNodes = Arrays.stream(selected).map(TreePath::getLastPathComponent).map(IHasSource.class::cast).collect(Collectors.toList());
		}
		this.tab = tab;
		this.pane = pane;
	}

	/**
	 * Provides the selected nodes.
	 * @return non-<code>null</code> list.
	 */
	public List<?> getSelectedNodes() {
		return selectedNodes;
	}

	/**
	 *
	 * @return the browser tab of this selection
	 */
	public DataBrowserPane.Browser getTab() {
		return tab;
	}

	public boolean isEmpty() {
		return selectedNodes.isEmpty();
	}

	/**
	 * Typed view of selectedNodes shared by the getters below.
	 */
	private <T> Stream<T> getSelectedObjects(Class<T> clazz) {
		return CollectionUtilities.restrict(selectedNodes, clazz);
	}

	public Stream<IAggregatedDataSource> getSelectedDataSources() {
		return getSelectedObjects(IAggregatedDataSource.class);
	}

	public Stream<QAggregationMatrix> getSelectedMatrices() {
		return getSelectedObjects(QAggregationMatrix.class);
	}

	public Stream<QImportQueryConfiguration> getSelectedQueries(QModelDocumentFrame frame) {
		// Directly selected query configurations come first, then one configuration per selected
		// matrix. Unlike the referenced streams, no distinct is applied.
		return Stream.concat(getSelectedObjects(QImportQueryConfiguration.class), getSelectedMatrices().map(m -> getConfigurationFor(m, frame)));
	}

	private static QImportQueryConfiguration getConfigurationFor(QAggregationMatrix matrix, QModelDocumentFrame frame) {
		QProjectedView view = frame.getDocument().getModelingMatrixViewFor(matrix.getMatrix());
		// The view's projection must be a QInternalFullProjection, or this cast throws.
		return matrix.getConfigurationIn((QInternalFullProjection) view.getProjection());
	}

	public Stream<IAggregatedDataSource> getReferencedDataSources() {
		// Selecting two fields of the same source yields that source once.
		return selectedNodes.stream().map(IHasSource::getSource).distinct();
	}

	public Stream<QAggregationMatrix> getReferencedMatrices(XAggregatedDataSourceManager manager) {
		return selectedNodes.stream().flatMap(node -> getReferencedMatrices(node, manager)).distinct();
	}

	/**
	 * A matrix refers to itself, and a data source to every matrix the manager lists as
	 * referencing it. Any other node refers to none.
	 */
	private Stream<QAggregationMatrix> getReferencedMatrices(IHasSource obj, XAggregatedDataSourceManager manager) {
		if (obj instanceof QAggregationMatrix) {
			return Stream.of((QAggregationMatrix) obj);
		} else if (obj instanceof IAggregatedDataSource) {
			return manager.getReferences((IAggregatedDataSource) obj).stream();
		} else {
			return Stream.empty();
		}
	}

	public boolean includesQueries() {
		// True as soon as one query configuration or matrix is found; findAny stops at the first.
		return Stream.concat(getSelectedObjects(QImportQueryConfiguration.class), getSelectedMatrices()).findAny().isPresent();
	}
}
