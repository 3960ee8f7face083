// Stand-in for KTable (de.kupzog.ktable.KTable, not served by any registry): a custom-drawn SWT grid
// that draws a KTableModel's cells with the model's renderers. Fixed header rows and columns stay in
// place while the body scrolls; column widths and row heights come from the model (header borders
// can be dragged); rows are selected by click, Ctrl/Shift-click (SWT.MULTI) and arrow keys. A click
// on a fixed cell reaches KTableCellSelectionListener.fixedCellSelected, a click on a body cell
// cellSelected; a double-click or Enter on a body cell opens model.getCellEditor(col,row), and editors
// that say so (checkboxes) open on a single click. Written from this project's call sites.
package de.kupzog.ktable;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ScrollBar;

public class KTable extends Canvas {

	/** Body rows measured by resizeColumnOptimal (besides the fixed rows). */
	private static final int OPTIMAL_WIDTH_ROWS = 1000;

	private KTableModel model;
	private final int tableStyle;
	/** First body row and column shown below / right of the fixed ones. */
	private int topRow;
	private int leftCol;
	private int focusCol = -1;
	private int focusRow = -1;
	private int anchorRow = -1;
	private final TreeSet<Integer> selectedRows = new TreeSet<Integer>();
	private final List<KTableCellSelectionListener> listeners = new ArrayList<KTableCellSelectionListener>();
	private int clickedCol = -1;
	private int clickedRow = -1;
	private int resizeCol = -1;
	private int resizeStartX;
	private int resizeStartWidth;
	private KTableCellEditor activeEditor;

	public KTable(Composite parent, int style) {
		super(parent, (style & (SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER)) | SWT.DOUBLE_BUFFERED);
		tableStyle = style;
		setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		addListener(SWT.Paint, e -> paint(e.gc));
		addListener(SWT.Resize, e -> {
			doCalculations();
			redraw();
		});
		addListener(SWT.MouseDown, this::onMouseDown);
		addListener(SWT.MouseUp, this::onMouseUp);
		addListener(SWT.MouseMove, this::onMouseMove);
		addListener(SWT.MouseDoubleClick, this::onDoubleClick);
		addListener(SWT.KeyDown, this::onKeyDown);
		addListener(SWT.MouseHover, this::onHover);
		addListener(SWT.Traverse, e -> {
			// Enter and the arrows belong to the table; Tab still leaves it
			if (e.detail == SWT.TRAVERSE_RETURN || e.detail == SWT.TRAVERSE_ARROW_NEXT
					|| e.detail == SWT.TRAVERSE_ARROW_PREVIOUS)
				e.doit = false;
		});
		addListener(SWT.MouseVerticalWheel, e -> {
			if (model != null) {
				scrollTo(leftCol, topRow - e.count);
				e.doit = false;
			}
		});
		ScrollBar v = getVerticalBar();
		if (v != null)
			v.addListener(SWT.Selection, e -> scrollTo(leftCol, fixedRows() + v.getSelection()));
		ScrollBar h = getHorizontalBar();
		if (h != null)
			h.addListener(SWT.Selection, e -> scrollTo(fixedCols() + h.getSelection(), topRow));
	}

	// ---------------------------------------------------------------- model and listeners

	public void setModel(KTableModel m) {
		if (m != model) {
			closeActiveEditor(false);
			model = m;
			selectedRows.clear();
			focusCol = focusRow = anchorRow = -1;
			topRow = fixedRows();
			leftCol = fixedCols();
		}
		doCalculations();
		redraw();
	}

	public KTableModel getModel() {
		return model;
	}

	public void addCellSelectionListener(KTableCellSelectionListener l) {
		listeners.add(l);
	}

	public boolean removeCellSelectionListener(KTableCellSelectionListener l) {
		return listeners.remove(l);
	}

	// ---------------------------------------------------------------- selection

	/** The selected (shown) rows, ascending. */
	public int[] getRowSelection() {
		int[] rows = new int[selectedRows.size()];
		int i = 0;
		for (int r : selectedRows)
			rows[i++] = r;
		return rows;
	}

	/** Selects the row of the cell (only it) and makes the cell visible when scroll is true. */
	public void setSelection(int col, int row, boolean scroll) {
		selectedRows.clear();
		focusCol = col;
		focusRow = row;
		anchorRow = row;
		if (row >= 0)
			selectedRows.add(row);
		if (scroll && model != null && row >= 0)
			showCell(col, row);
		redraw();
	}

	private void select(int col, int row, int stateMask) {
		boolean multi = (tableStyle & SWT.MULTI) != 0;
		if (multi && (stateMask & SWT.MOD1) != 0) {
			if (!selectedRows.remove(row))
				selectedRows.add(row);
			anchorRow = row;
		} else if (multi && (stateMask & SWT.SHIFT) != 0 && anchorRow >= fixedRows()) {
			selectedRows.clear();
			for (int r = Math.min(anchorRow, row); r <= Math.max(anchorRow, row); r++)
				selectedRows.add(r);
		} else {
			selectedRows.clear();
			selectedRows.add(row);
			anchorRow = row;
		}
		focusCol = col;
		focusRow = row;
	}

	private boolean isSelectedCell(int col, int row) {
		if ((tableStyle & SWT.FULL_SELECTION) != 0)
			return selectedRows.contains(row);
		return col == focusCol && selectedRows.contains(row);
	}

	// ---------------------------------------------------------------- geometry

	private int fixedRows() {
		return model == null ? 0 : Math.min(model.getFixedRowCount(), model.getRowCount());
	}

	private int fixedCols() {
		return model == null ? 0 : Math.min(model.getFixedColumnCount(), model.getColumnCount());
	}

	private int fixedHeight() {
		int h = 0;
		for (int r = 0; r < fixedRows(); r++)
			h += model.getRowHeight(r);
		return h;
	}

	private int fixedWidth() {
		int w = 0;
		for (int c = 0; c < fixedCols(); c++)
			w += model.getColumnWidth(c);
		return w;
	}

	/** Rectangle of a cell in control coordinates (outside the client area when scrolled away). */
	public Rectangle getCellRect(int col, int row) {
		if (model == null)
			return new Rectangle(0, 0, 0, 0);
		int x = 0;
		if (col < fixedCols()) {
			for (int c = 0; c < col; c++)
				x += model.getColumnWidth(c);
		} else {
			x = fixedWidth();
			for (int c = leftCol; c < col; c++)
				x += model.getColumnWidth(c);
			for (int c = col; c < leftCol; c++)
				x -= model.getColumnWidth(c);
		}
		int y = 0;
		if (row < fixedRows()) {
			for (int r = 0; r < row; r++)
				y += model.getRowHeight(r);
		} else {
			y = fixedHeight();
			for (int r = topRow; r < row; r++)
				y += model.getRowHeight(r);
			for (int r = row; r < topRow; r++)
				y -= model.getRowHeight(r);
		}
		return new Rectangle(x, y, model.getColumnWidth(col), model.getRowHeight(row));
	}

	/** The cell (x = column, y = row) at a point of the control; -1 where there is no cell. */
	public Point calcColumnNum(int x, int y) {
		Point p = new Point(-1, -1);
		if (model == null)
			return p;
		Rectangle area = getClientArea();
		int pos = 0;
		for (int c : visibleColumns(area)) {
			int w = model.getColumnWidth(c);
			if (w > 0 && x >= pos && x < pos + w) {
				p.x = c;
				break;
			}
			pos += w;
		}
		pos = 0;
		for (int r : visibleRows(area)) {
			int h = model.getRowHeight(r);
			if (y >= pos && y < pos + h) {
				p.y = r;
				break;
			}
			pos += h;
		}
		if (p.x < 0 || p.y < 0)
			p.x = p.y = -1;
		return p;
	}

	private List<Integer> visibleRows(Rectangle area) {
		List<Integer> rows = new ArrayList<Integer>();
		int fr = fixedRows();
		int y = 0;
		for (int r = 0; r < fr && y < area.height; r++) {
			rows.add(r);
			y += model.getRowHeight(r);
		}
		for (int r = Math.max(topRow, fr); r < model.getRowCount() && y < area.height; r++) {
			rows.add(r);
			y += model.getRowHeight(r);
		}
		return rows;
	}

	private List<Integer> visibleColumns(Rectangle area) {
		List<Integer> cols = new ArrayList<Integer>();
		int fc = fixedCols();
		int x = 0;
		for (int c = 0; c < fc && x < area.width; c++) {
			cols.add(c);
			x += model.getColumnWidth(c);
		}
		for (int c = Math.max(leftCol, fc); c < model.getColumnCount() && x < area.width; c++) {
			cols.add(c);
			x += model.getColumnWidth(c);
		}
		return cols;
	}

	/** Number of body rows that fit completely, counted from the last row upwards. */
	private int lastPageRows(int space) {
		int n = 0;
		for (int r = model.getRowCount() - 1; r >= fixedRows(); r--) {
			space -= model.getRowHeight(r);
			if (space < 0)
				break;
			n++;
		}
		return Math.max(1, n);
	}

	private int lastPageCols(int space) {
		int n = 0;
		for (int c = model.getColumnCount() - 1; c >= fixedCols(); c--) {
			space -= model.getColumnWidth(c);
			if (space < 0)
				break;
			n++;
		}
		return Math.max(1, n);
	}

	/** Recomputes the scroll ranges from the model and the size of the control. */
	protected void doCalculations() {
		if (model == null || isDisposed())
			return;
		Rectangle area = getClientArea();
		int fr = fixedRows(), fc = fixedCols();
		int bodyRows = Math.max(0, model.getRowCount() - fr);
		int bodyCols = Math.max(0, model.getColumnCount() - fc);
		int pageRows = Math.min(bodyRows, lastPageRows(area.height - fixedHeight()));
		int pageCols = Math.min(bodyCols, lastPageCols(area.width - fixedWidth()));
		topRow = Math.max(fr, Math.min(topRow, fr + bodyRows - pageRows));
		leftCol = Math.max(fc, Math.min(leftCol, fc + bodyCols - pageCols));
		ScrollBar v = getVerticalBar();
		if (v != null)
			v.setValues(topRow - fr, 0, Math.max(1, bodyRows), Math.max(1, pageRows), 1, Math.max(1, pageRows));
		ScrollBar h = getHorizontalBar();
		if (h != null)
			h.setValues(leftCol - fc, 0, Math.max(1, bodyCols), Math.max(1, pageCols), 1, Math.max(1, pageCols));
	}

	private void scrollTo(int col, int row) {
		if (model == null)
			return;
		closeActiveEditor(true);
		topRow = row;
		leftCol = col;
		doCalculations();
		redraw();
	}

	/** Scrolls so that the cell is inside the client area. */
	private void showCell(int col, int row) {
		Rectangle area = getClientArea();
		int top = topRow, left = leftCol;
		if (row >= fixedRows()) {
			if (row < topRow)
				top = row;
			else {
				int bottom = fixedHeight();
				for (int r = topRow; r <= row; r++)
					bottom += model.getRowHeight(r);
				while (bottom > area.height && top < row)
					bottom -= model.getRowHeight(top++);
			}
		}
		if (col >= fixedCols()) {
			if (col < leftCol)
				left = col;
			else {
				int right = fixedWidth();
				for (int c = leftCol; c <= col; c++)
					right += model.getColumnWidth(c);
				while (right > area.width && left < col)
					right -= model.getColumnWidth(left++);
			}
		}
		scrollTo(left, top);
	}

	/** Sets the column to the widest content of its fixed rows and first body rows; returns it. */
	public int resizeColumnOptimal(int col) {
		if (model == null)
			return 0;
		GC gc = new GC(this);
		int width = 0;
		try {
			int fr = fixedRows();
			int last = Math.min(model.getRowCount(), fr + OPTIMAL_WIDTH_ROWS);
			for (int r = 0; r < last; r++) {
				KTableCellRenderer renderer = model.getCellRenderer(col, r);
				if (renderer != null)
					width = Math.max(width, renderer.getOptimalWidth(gc, col, r, model.getContentAt(col, r),
							r < fr || col < fixedCols(), model));
			}
		} finally {
			gc.dispose();
		}
		model.setColumnWidth(col, width);
		redraw();
		return width;
	}

	@Override
	public void redraw() {
		doCalculations();
		super.redraw();
	}

	// ---------------------------------------------------------------- drawing

	private void paint(GC gc) {
		Rectangle area = getClientArea();
		gc.setBackground(getBackground());
		gc.fillRectangle(area);
		if (model == null)
			return;
		int fr = fixedRows(), fc = fixedCols();
		List<Integer> cols = visibleColumns(area);
		int y = 0;
		for (int row : visibleRows(area)) {
			int h = model.getRowHeight(row);
			int x = 0;
			for (int col : cols) {
				int w = model.getColumnWidth(col);
				if (w > 0 && h > 0) {
					KTableCellRenderer renderer = model.getCellRenderer(col, row);
					if (renderer != null) {
						Rectangle rect = new Rectangle(x, y, w, h);
						boolean fixed = row < fr || col < fc;
						gc.setClipping(rect);
						renderer.drawCell(gc, rect, col, row, model.getContentAt(col, row),
								!fixed && isSelectedCell(col, row), fixed,
								fixed && col == clickedCol && row == clickedRow, model);
						gc.setClipping((Rectangle) null);
					}
				}
				x += w;
			}
			y += h;
		}
	}

	// ---------------------------------------------------------------- mouse and keys

	private int resizeColumnAt(int x, int y) {
		if (y >= fixedHeight() && fixedRows() > 0)
			return -1;
		int pos = 0;
		for (int c : visibleColumns(getClientArea())) {
			pos += model.getColumnWidth(c);
			if (Math.abs(x - pos) <= 3 && model.isColumnResizable(c) && model.getColumnWidth(c) > 0)
				return c;
		}
		return -1;
	}

	private void onMouseDown(Event e) {
		if (model == null)
			return;
		setFocus();
		if (e.button == 1) {
			int rc = resizeColumnAt(e.x, e.y);
			if (rc >= 0) {
				resizeCol = rc;
				resizeStartX = e.x;
				resizeStartWidth = model.getColumnWidth(rc);
				return;
			}
		}
		Point cell = calcColumnNum(e.x, e.y);
		if (cell.x < 0)
			return;
		if (cell.y < fixedRows() || cell.x < fixedCols()) {
			if (e.button == 1) {
				clickedCol = cell.x;
				clickedRow = cell.y;
				redraw();
				for (KTableCellSelectionListener l : new ArrayList<KTableCellSelectionListener>(listeners))
					l.fixedCellSelected(cell.x, cell.y, e.stateMask);
			}
			return;
		}
		if (e.button != 1 && selectedRows.contains(cell.y))
			focusCol = cell.x;
		else
			select(cell.x, cell.y, e.button == 1 ? e.stateMask : 0);
		redraw();
		fireCellSelected(cell.x, cell.y, e.stateMask);
		if (e.button == 1 && !isDisposed() && model != null) {
			KTableCellEditor editor = model.getCellEditor(cell.x, cell.y);
			if (editor != null && editor.isOpenedByClick()) {
				editor.clickLocation = new Point(e.x, e.y);
				openCellEditor(editor, cell.x, cell.y);
			}
		}
	}

	private void onMouseUp(Event e) {
		resizeCol = -1;
		if (clickedCol >= 0) {
			clickedCol = clickedRow = -1;
			redraw();
		}
	}

	private void onMouseMove(Event e) {
		if (model == null)
			return;
		if (resizeCol >= 0 && (e.stateMask & SWT.BUTTON1) != 0) {
			model.setColumnWidth(resizeCol, Math.max(5, resizeStartWidth + e.x - resizeStartX));
			redraw();
			return;
		}
		setCursor(resizeColumnAt(e.x, e.y) >= 0 ? getDisplay().getSystemCursor(SWT.CURSOR_SIZEWE) : null);
	}

	private void onDoubleClick(Event e) {
		if (model == null || e.button != 1)
			return;
		Point cell = calcColumnNum(e.x, e.y);
		if (cell.x < fixedCols() || cell.y < fixedRows())
			return;
		KTableCellEditor editor = model.getCellEditor(cell.x, cell.y);
		if (editor != null && !editor.isOpenedByClick()) {
			editor.clickLocation = new Point(e.x, e.y);
			openCellEditor(editor, cell.x, cell.y);
		}
	}

	private void onKeyDown(Event e) {
		if (model == null)
			return;
		int fr = fixedRows(), fc = fixedCols();
		int row = Math.max(focusRow, fr), col = Math.max(focusCol, fc);
		int page = Math.max(1, lastPageRows(getClientArea().height - fixedHeight()));
		switch (e.keyCode) {
		case SWT.ARROW_UP:
			moveTo(col, row - 1, e.stateMask);
			break;
		case SWT.ARROW_DOWN:
			moveTo(col, focusRow < fr ? fr : row + 1, e.stateMask);
			break;
		case SWT.ARROW_LEFT:
			moveTo(col - 1, row, e.stateMask);
			break;
		case SWT.ARROW_RIGHT:
			moveTo(col + 1, row, e.stateMask);
			break;
		case SWT.PAGE_UP:
			moveTo(col, row - page, e.stateMask);
			break;
		case SWT.PAGE_DOWN:
			moveTo(col, row + page, e.stateMask);
			break;
		case SWT.CR:
		case SWT.KEYPAD_CR:
			if (focusRow >= fr && focusCol >= fc) {
				KTableCellEditor editor = model.getCellEditor(focusCol, focusRow);
				if (editor != null)
					openCellEditor(editor, focusCol, focusRow);
			}
			break;
		default:
			if (e.character == ' ' && focusRow >= fr && focusCol >= fc) {
				KTableCellEditor editor = model.getCellEditor(focusCol, focusRow);
				if (editor != null && editor.isOpenedByClick())
					openCellEditor(editor, focusCol, focusRow);
			}
		}
	}

	private void moveTo(int col, int row, int stateMask) {
		if (model.getRowCount() <= fixedRows() || model.getColumnCount() <= fixedCols())
			return;
		row = Math.max(fixedRows(), Math.min(row, model.getRowCount() - 1));
		col = Math.max(fixedCols(), Math.min(col, model.getColumnCount() - 1));
		select(col, row, stateMask & SWT.SHIFT);
		showCell(col, row);
		fireCellSelected(col, row, stateMask);
	}

	private void onHover(Event e) {
		if (model == null)
			return;
		Point cell = calcColumnNum(e.x, e.y);
		String tip = cell.x < 0 ? null : model.getTooltipAt(cell.x, cell.y);
		setToolTipText(tip == null || tip.length() == 0 ? null : tip);
	}

	private void fireCellSelected(int col, int row, int stateMask) {
		for (KTableCellSelectionListener l : new ArrayList<KTableCellSelectionListener>(listeners))
			l.cellSelected(col, row, stateMask);
	}

	// ---------------------------------------------------------------- editors

	/** Opens an editor of a body cell over the cell (dialog editors return once closed). */
	protected void openCellEditor(KTableCellEditor editor, int col, int row) {
		editor.open(this, col, row, getCellRect(col, row));
		editor.clickLocation = null;
		if (!isDisposed())
			redraw();
	}

	void editorOpened(KTableCellEditor editor) {
		if (activeEditor != null && activeEditor != editor)
			closeActiveEditor(true);
		activeEditor = editor;
	}

	void editorClosed(KTableCellEditor editor) {
		if (activeEditor == editor)
			activeEditor = null;
	}

	private void closeActiveEditor(boolean save) {
		KTableCellEditor editor = activeEditor;
		activeEditor = null;
		if (editor != null && editor.getControl() != null)
			editor.close(save);
	}
}
