/*
 * Orders KTable rows by comparing their values as strings, while keeping the padding rows beyond
 * the model's non-empty count at the bottom. Only NGFMDockSelectorTableModel and
 * DatabaseTableModel are handled, and any other model fails the cast.
 */
package com.raldavo.fm.gui.tableview;

import com.raldavo.fm.gui.widgets.NGFMDockSelectorTableModel;

import de.kupzog.ktable.KTableSortComparator;
import de.kupzog.ktable.KTableSortedModel;

public class TableSortComparator extends KTableSortComparator
{
	public TableSortComparator(KTableSortedModel model, int columnIndex, int direction)
	{
		super(model, columnIndex, direction);
	
	}
	
	public int doCompare(Object o1, Object o2, int row1, int row2)
	{
		// The dock selector and the database pages' models both count their non-blank rows.
		KTableSortedModel model = this.getModel();
		int rowCount = model instanceof NGFMDockSelectorTableModel
				? ((NGFMDockSelectorTableModel) model).getNoneEmptyRowCount()
				: ((DatabaseTableModel) model).getNoneEmptyRowCount();
		int sortDirection = this.getSortDirection();
		// With SORT_UP, a data row against a padding row returns -1, so data comes first; other
		// directions flip the sign, which offsets the reversal of a descending sort.
		int value = sortDirection == SORT_UP? 1: -1;
		
		if(row1<=rowCount && row2<=rowCount)//normal sort
		{
			// The comparison is lexical, so "10" sorts before "9".
			return String.valueOf(o1).compareTo(String.valueOf(o2));
		}
		else if(row1<=rowCount && row2>rowCount)//the extra should be at last
		{
			return -value;
		}
		else if(row1>rowCount && row2<=rowCount)
		{
			return value;
		}			
		// Two padding rows compare equal.
		return 0;
	}
}
