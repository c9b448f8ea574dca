/*
 * Filters tree paths through a predicate before they are set or added as the selection. When the
 * predicate rejects the result, the call is dropped, so the current selection stays instead of
 * being cleared. A null predicate or a null path array passes through unchanged.
 */
package com.sytalin.dataimport.ui.internal.source.jdbc;

import java.util.Arrays;
import java.util.function.Predicate;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

public class VetoableTreeSelectionModel extends DefaultTreeSelectionModel {

	Predicate<TreePath> pathSelector;
	private boolean rejectAll;

	public VetoableTreeSelectionModel(Predicate<TreePath> predicate) {
		this(predicate, false);
	}

	public VetoableTreeSelectionModel(Predicate<TreePath> predicate, boolean rejectAll) {
		this.pathSelector = predicate;
		this.rejectAll = rejectAll;
	}

	@Override
	public void setSelectionPaths(TreePath[] pPaths) {
		if (this.pathSelector != null) {
			if (pPaths != null) {
				pPaths = checkPaths(pPaths);
			}
		}
		// An empty array after filtering skips the call, so the existing selection is kept.
		if (pPaths == null || pPaths.length > 0) {
			super.setSelectionPaths(pPaths);
		}
	}

	@Override
	public void addSelectionPaths(TreePath[] paths) {
		if (this.pathSelector != null) {
			if (paths != null) {
				paths = checkPaths(paths);
			}
		}
		if (paths == null || paths.length > 0) {
			super.addSelectionPaths(paths);
		}
	}

	/**
	 * One rejected path yields an empty array. With several paths, rejectAll keeps all or none,
	 * and otherwise only passing paths remain; e.g. [a,b,c] with b failing becomes [a,c], or empty
	 * when rejectAll is set.
	 */
	private TreePath[] checkPaths(TreePath[] paths) {
		if (paths.length == 1) {
			if (!this.pathSelector.test(paths[0])) {
				paths = new TreePath[] {};
			}
		} else if (this.rejectAll && !Arrays.stream(paths).allMatch(this.pathSelector)) {
			paths = new TreePath[] {};
		} else {
			paths = Arrays.stream(paths).filter(this.pathSelector).toArray(TreePath[]::new);
		}
		return paths;
	}

}
