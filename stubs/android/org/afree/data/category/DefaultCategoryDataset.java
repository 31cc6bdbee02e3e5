/*
 * Stand-in for AFreeChart (org.afree), a chart renderer that no registry serves: values by row
 * (series) and column (category), both kept in the order first added.
 */
package org.afree.data.category;

import java.util.ArrayList;
import java.util.HashMap;

public class DefaultCategoryDataset {
	private final ArrayList<Comparable<?>> rows = new ArrayList<Comparable<?>>();
	private final ArrayList<Comparable<?>> columns = new ArrayList<Comparable<?>>();
	private final HashMap<String, Double> values = new HashMap<String, Double>();

	/** A value already at that row and column is replaced. */
	public void addValue(double value, Comparable<?> rowKey, Comparable<?> columnKey) {
		if (!rows.contains(rowKey))
			rows.add(rowKey);
		if (!columns.contains(columnKey))
			columns.add(columnKey);
		values.put(rows.indexOf(rowKey) + "/" + columns.indexOf(columnKey), value);
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return columns.size();
	}

	public Comparable<?> getColumnKey(int column) {
		return columns.get(column);
	}

	/** Null where nothing was added. */
	public Double getValue(int row, int column) {
		// An index out of range also gives null here, unlike the library's dataset, which throws.
		return values.get(row + "/" + column);
	}
}
