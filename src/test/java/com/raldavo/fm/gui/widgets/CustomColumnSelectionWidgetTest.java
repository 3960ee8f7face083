/*
 * Builds the widget with one selected column and finds its two tables and first button by walking
 * the shell's control tree in creation order. A drag of the selected row is simulated by calling
 * the drag source's first listener directly. The event is a DragSourceEvent made by reflection.
 * After a finished move the selected table is expected to be empty. Selecting row 0 of the
 * available table and firing the button must then bring the column back.
 */
package com.raldavo.fm.gui.widgets;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.After;
import org.junit.Test;

/**
 * Choosing the columns of a custom report: selected columns on the left, available ones on the
 * right. Needs a display (Xvfb).
 */
public class CustomColumnSelectionWidgetTest {

	private Shell shell;

	@After
	public void closeAll() {
		if (shell != null)
			shell.dispose();
	}

	@Test
	public void aColumnDraggedOutOfTheSelectionCanBeSelectedAgain() throws Exception {
		shell = new Shell(Display.getDefault());
		Map<String, String> current = new LinkedHashMap<String, String>();
		current.put("SerialNumber", "Serial Number");
		Map<String, String> all = new LinkedHashMap<String, String>(current);
		// The all-columns map is a separate copy holding the same single entry, so the two maps
		// are distinct objects.
		new CustomColumnSelectionWidget(shell, current, all);
		List<Control> controls = controls(shell, new ArrayList<Control>());
		// Picked by order in the depth-first walk: the first table is taken as the selected list,
		// the second as the available list and the first button as the one that selects.
		Table selected = (Table) controls.stream().filter(c -> c instanceof Table).findFirst().get();
		Table available = (Table) controls.stream().filter(c -> c instanceof Table).skip(1).findFirst().get();
		Button select = (Button) controls.stream().filter(c -> c instanceof Button).findFirst().get();

		// the row is dragged out of the selected table and dropped in some other window
		selected.setSelection(0);
		DragSource source = (DragSource) selected.getData(DND.DRAG_SOURCE_KEY);
		// DragSourceEvent's public constructor takes SWT's package-private DNDEvent, so one is
		// created through its declared constructor with setAccessible.
		Class<?> dndEventClass = Class.forName("org.eclipse.swt.dnd.DNDEvent");
		Constructor<?> dndEvent = dndEventClass.getDeclaredConstructor();
		dndEvent.setAccessible(true);
		Event event = (Event) dndEvent.newInstance();
		// The drag source is set as the event's widget, the source the listener sees.
		event.widget = source;
		DragSourceEvent drag = DragSourceEvent.class.getConstructor(dndEventClass).newInstance(event);
		drag.doit = true;
		// doit true with DROP_MOVE reports a completed move to dragFinished, the case in which the
		// dragged row leaves the selected table.
		drag.detail = DND.DROP_MOVE;
		DragSourceListener listener = source.getDragListeners()[0];
		listener.dragStart(drag);
		listener.dragFinished(drag);
		assertEquals(0, selected.getItemCount());

		available.setSelection(0);
		select.notifyListeners(SWT.Selection, new Event());
		assertEquals(1, selected.getItemCount());
	}

	/**
	 * Depth-first, each parent before its children, appending into the passed list and returning
	 * that same list.
	 */
	private static List<Control> controls(Composite parent, List<Control> found) {
		for (Control child : parent.getChildren()) {
			found.add(child);
			if (child instanceof Composite)
				controls((Composite) child, found);
		}
		return found;
	}
}
