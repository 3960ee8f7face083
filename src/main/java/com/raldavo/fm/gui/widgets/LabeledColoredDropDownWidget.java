/*
 * Shows a read-only TableCombo of text items, the first five with an image, as a name-value pair.
 * In index mode the stored value is the selected position, or the indexMap entry at that position,
 * and findIndex maps it back on load. Otherwise the displayed text is read through Util.getNumber
 * and written back formatted to one decimal. setValue records the displayed text so isChanged can
 * compare against it, and both init and clear select position 3.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.NameValuePairModel;
import com.raldavo.fm.util.Util;
import com.swtdesigner.SWTResourceManager;

import java.text.ParseException;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.nebula.widgets.tablecombo.TableCombo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class LabeledColoredDropDownWidget implements NameValuePairModel {

	private String configId;
	private Composite parent;
	private String labelText;
	private String[] values;
	private int width;
	private HashSet<String> disabledConfigIds;
	private boolean indexBased;
	/**
	 * Optional mapping from item position to stored value; with {5, 10, 20}, selecting position 1
	 * stores "10" and loading "20" selects position 2.
	 */
	private int[] indexMap;
	private TableCombo tc;
	/**
	 * Text shown right after the last setValue; it is null before any load, so isChanged reports
	 * true until then.
	 */
	private String originalValue;

	public LabeledColoredDropDownWidget(String configId, Composite parent, String labelText, String[] values, 
			int width, boolean indexBased) {
		this(configId, parent, labelText, values, width, indexBased, null);
	}

	public LabeledColoredDropDownWidget(String configId, Composite parent, String labelText, String[] values, 
			int width, boolean indexBased, int[] indexMap) {
		this.configId = configId;
		this.parent = parent;
		this.labelText = labelText;
		this.values = values;
		this.width = width;
		this.indexBased = indexBased;
		this.disabledConfigIds = new HashSet<String>();
		this.indexMap = indexMap;

		init();
	}

	public void addSelectionListener(SelectionAdapter adapter) {
		tc.addSelectionListener(adapter);
	}

	public String getConfigId() {
		return configId;
	}

	public int getSelectionIndex() {
		return tc.getSelectionIndex();
	}

	@Override
	public Map<String, String> getValue() throws ParseException {
		HashMap<String, String> map = new HashMap<String, String>();
		if (indexBased) {
			// The plain index is written first and then overwritten by the mapped value when an
			// indexMap is present.
			map.put(configId, String.valueOf(tc.getSelectionIndex()));
			if (indexMap != null) {
				map.put(configId, String.valueOf(indexMap[tc.getSelectionIndex()]));
			}
		} else {
			// Text mode reads the displayed text, trimmed, and Util.getNumber may throw the
			// declared ParseException.
			String trim = tc.getText().trim();
			map.put(configId, Util.getNumber(trim));
		}

		return map;
	}

	private void init() {
		if (labelText.length() > 0) {
			Label label = new Label(parent, SWT.NONE);
			label.setText(labelText);
		}

		tc = new TableCombo(parent, SWT.BORDER | SWT.READ_ONLY);
		tc.defineColumns(1);
		tc.setDisplayColumnIndex(0);
		Table table = tc.getTable();

		for (int i = 0; i < values.length; i++) {
			TableItem ti = new TableItem(table, SWT.NONE);
			ti.setText(values[i]);
			
			// Only positions 0 to 4 get an image; any further items show text alone.
			if(i == 0){
				ti.setImage(SWTResourceManager.getImage(LabeledColoredDropDownWidget.class,
			"/com/raldavo/fm/gui/White.jpg"));
			}
			else if(i == 1){
				ti.setImage(0, SWTResourceManager.getImage(LabeledColoredDropDownWidget.class,
			"/com/raldavo/fm/gui/Blue.jpg"));
			}
			else if(i == 2){
				ti.setImage(0, SWTResourceManager.getImage(LabeledColoredDropDownWidget.class,
			"/com/raldavo/fm/gui/Cyan.jpg"));
			}
			else if(i == 3){
				ti.setImage(0, SWTResourceManager.getImage(LabeledColoredDropDownWidget.class,
			"/com/raldavo/fm/gui/Green.jpg"));
			}
			else if(i == 4){
				ti.setImage(0, SWTResourceManager.getImage(LabeledColoredDropDownWidget.class,
			"/com/raldavo/fm/gui/Magenta.jpg"));
			}
		}
		
		tc.select(3);

		GridData gridData = new GridData(GridData.END, GridData.CENTER, true, false);
		if (width > 0) {
			gridData.widthHint = width;
		} else {
			// A non-positive width falls back to a hint of 145.
			gridData.widthHint = 145;
		}
		tc.setLayoutData(gridData);
	}

	public void setEnable(boolean enable) {
		tc.setEnabled(enable);
	}
	
	@Override
	public void setEnable(boolean enable, String srcConfigId) {
		if(!enable)
			disabledConfigIds.add(srcConfigId);
		else
			disabledConfigIds.remove(srcConfigId);
		
		if(tc.getEnabled())
			tc.setEnabled(enable);
		else if(disabledConfigIds.isEmpty())
			tc.setEnabled(enable);
	}

	public void setSelection(int index) {
		tc.select(index);
	}

	@Override
	public void setValue(Map<String, String> value) {
		String string = value.get(configId);
		if (indexBased) {
			if (indexMap != null) {
				int index = findIndex(string);
				tc.select(index);
			} else {
				tc.select(Integer.valueOf(string));
			}
			// Only index mode fires a Selection event, with a null event; text mode sets the text
			// silently.
			tc.notifyListeners(SWT.Selection, null);
		} else {
			// For example "2" becomes "2.0", formatted in the default locale, so the decimal
			// separator follows that locale.
			String i18nNumber = new Formatter().format("%.1f", Double.valueOf(string)).toString();
			tc.setText(i18nNumber);
		}
		// The baseline is the text actually displayed after either path, not the raw map value.
		originalValue = tc.getText();
	}

	private int findIndex(String string) {
		// Linear search; it returns the first position whose mapped value equals the parsed
		// string, or -1 if none matches.
		for (int i = 0; i < indexMap.length; i++) {
			if (indexMap[i] == Integer.valueOf(string)) {
				return i;
			}
		}
		return -1;
	}

	public void clear() {
		tc.select(3);
	}
	
	public boolean isChanged(){
		String newValue = tc.getText();
		if(newValue.equals(originalValue))
			return false;
		else
			return true;		
	}
	
}
