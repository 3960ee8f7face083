package com.raldavo.fm.gui.widgets;

import de.kupzog.ktable.editors.KTableCellEditorCheckbox2;

import org.eclipse.swt.graphics.Point;

/**
 * Checkbox cell editor for selecting logs to import.
 *
 */
public class ImportSelectedLogsCheckboxCellEditor extends KTableCellEditorCheckbox2 {

	/**
	 * Constructs this editor.
	 * 
	 * @param return_box_size The size of the image.
	 * @param border_left The number of pixels to be left blank on the left.
	 * @param border_top The number of pixels to be empty on the top.
	 */
	public ImportSelectedLogsCheckboxCellEditor(Point return_box_size, int border_left, int border_top)
	{
		// Image size and border offsets are passed to the checkbox editor as given.
		super(return_box_size, border_left, border_top);
	}
	
	/**
	 * Forwards to the checkbox editor unchanged; this is the place to add work that must run when
	 * editing ends.
	 */
	@Override
	public void close(boolean save) {
		super.close(save);
	}
}
