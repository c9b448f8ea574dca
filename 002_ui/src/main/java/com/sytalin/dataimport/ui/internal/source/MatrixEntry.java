/*
 * Wraps a matrix, or null for the entry that stands for a new matrix, as a combo item whose text
 * is its label. Equality and hashing rest on the matrix alone, and sorting puts the null entry
 * first and orders the rest by matrix name.
 */
package com.sytalin.dataimport.ui.internal.source;

import com.sytalin.engine.api.QMatrix;

/**
 * Matrix entry for a matrix combo widget
 * 
 *
 */
public class MatrixEntry implements Comparable<MatrixEntry> {
	private final QMatrix matrix;
	private final String label;
	
	public MatrixEntry(QMatrix matrix) {
		this.matrix = matrix;
		this.label = matrix != null ? matrix.getName() : Messages.getString("MatrixEntry.NewMatrix");
	}
	
	public QMatrix getMatrix() { return matrix; }
	
	@Override
	public String toString() {
		return label;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((matrix == null) ? 0 : matrix.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MatrixEntry other = (MatrixEntry) obj;
		if (matrix == null) {
			if (other.matrix != null)
				return false;
		} else if (!matrix.equals(other.matrix))
			return false;
		return true;
	}

	@Override
	public int compareTo(MatrixEntry o) {
		// A null matrix ranks before any named one, so entries for null, "B" and "A" sort as null,
		// "A", "B". Two null entries compare equal.
		if (matrix == null) return o.matrix == null ? 0 : -1;
		return o.matrix == null ? 1 : matrix.getName().compareTo(o.matrix.getName());
	}
}
