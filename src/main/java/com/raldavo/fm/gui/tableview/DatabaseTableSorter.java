package com.raldavo.fm.gui.tableview;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableSortComparator;
import de.kupzog.ktable.KTableSortOnClick;
import de.kupzog.ktable.KTableSortedModel;

/**
 * Utility class that takes care about sorting a DatabaseTableModel when the
 * user clicks onto a column.
 */
public class DatabaseTableSorter extends KTableSortOnClick
{
	private KTable m_Table;
	private KTableSortComparator m_SortComparator;

	public DatabaseTableSorter(KTable table, KTableSortComparator comparator)
	{
		super(table, comparator);
		m_Table = table;

		m_SortComparator = comparator;
	}

	public void fixedCellSelected(int col, int row, int statemask)
	{
		KTableSortedModel model = (KTableSortedModel) m_Table.getModel();
		// Only clicks on the header row change the sorting.
		if (row >= model.getFixedHeaderRowCount() || col < model.getFixedHeaderColumnCount())
			return;

		// cycle the direction: up -> down -> no sorting
		int type = KTableSortComparator.SORT_UP;
		if (model.getSortColumn() == col)
		{
			if (m_SortComparator.getSortDirection() == KTableSortComparator.SORT_UP)
				type = KTableSortComparator.SORT_DOWN;
			else if (m_SortComparator.getSortDirection() == KTableSortComparator.SORT_DOWN)
				type = KTableSortComparator.SORT_NONE;
		}
		m_SortComparator.setColumnToCompare(col);
		m_SortComparator.setSortDirection(type);
		model.sort(m_SortComparator);
		// The table is redrawn so the new order shows.
		m_Table.redraw();
	}

	public void doSort(int col, int row, boolean descending)
	{
		if(m_Table.getModel() instanceof KTableSortedModel)
		{
			KTableSortedModel model = (KTableSortedModel) m_Table.getModel();
			// doSort only sets directions up or down and never clears the sorting.
			int type = descending ? KTableSortComparator.SORT_DOWN : KTableSortComparator.SORT_UP;
			m_SortComparator.setColumnToCompare(col);
			m_SortComparator.setSortDirection(type);
			model.sort(m_SortComparator);
			m_Table.redraw();
		}
	}
}
