/*
 * Shows a read-only text box listing chosen items separated by commas, beside an Edit button that
 * opens an ItemSelectionDialog to change the choice. The value is stored under configId as the
 * result of Util.setBitMask over the chosen items' positions in values. setValue reverses this
 * through Util.getBitMask, whose result must be comma-separated positions. The text set by
 * setValue becomes originalValue, the baseline for isChanged and for the change colour applied
 * after editing.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.NameValuePairModel;
import com.raldavo.fm.gui.tableview.dialogs.ItemSelectionDialog;
import com.raldavo.fm.util.FMConstants;
import com.raldavo.fm.util.Util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class LabeledSelectionTextBoxWithButtonWidget implements NameValuePairModel {

	private String configId;
	private Text textbox;
	private String labelText;
	private Composite parent;
	private String[] values;
	private Button button;
	private String originalValue;
	private String optionColumnLabel;
	private int minSelectionLimit;

	public LabeledSelectionTextBoxWithButtonWidget(String configId, Composite parent, String labelText, String[] values, String optionColumnLabel, int minSelectionLimit) {
		this.configId = configId;
		this.parent = parent;
		this.labelText = labelText;
		this.values = values;
		this.optionColumnLabel=optionColumnLabel;
		this.minSelectionLimit=minSelectionLimit;
		init();
	}

	@Override
	public Map<String, String> getValue() {
		HashMap<String, String> map = new HashMap<String, String>();
		String channels=this.textbox.getText();
		// Each name is looked up by position in values; with values {"A","B","C"} and text "A,C"
		// the positions are 0 and 2, and a name not in values gives -1.
		String[] items=channels.split(",");
		Integer[] indexes=new Integer[items.length];
		List<String> list=Arrays.asList(this.values);
		for(int i=0;i<items.length;i++){
			indexes[i]=list.indexOf(items[i]);
		}
		map.put(configId, String.valueOf(Util.setBitMask(indexes)));
		return map;
	}
	
	private void init(){
		Label label = new Label(parent, SWT.NONE);
		label.setText(labelText);
		
		Composite composite=new Composite(parent, SWT.NONE);
		GridLayout layout=new GridLayout();
		layout.numColumns=2;
		composite.setLayout(layout);
		
		textbox = new Text(composite, SWT.READ_ONLY);
		GridData data = new GridData(GridData.END, GridData.CENTER, true, false);
		data.widthHint = 150;
		textbox.setLayoutData(data);
		
		this.button=new Button(composite, SWT.NONE);
		this.button.setText("Edit");
		this.button.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		
		this.button.addSelectionListener(new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent event) {
				edit();
			}
			
		});
		
	}
	
	@Override
	public void setValue(Map<String, String> value) {
		String stringValue = value.get(configId);
		String temp="";
		// A missing key leaves the text box untouched but still resets originalValue to the empty
		// string.
		if(stringValue!=null){
			stringValue=Util.getBitMask(Integer.valueOf(stringValue), this.values.length);
			String[] split=stringValue.split(",");
			String[] items=new String[split.length];
			for(int i=0;i<items.length;i++){
				items[i]=this.values[Integer.valueOf(split[i])];
				temp+=items[i]+",";
			}
			// Drops the trailing comma added by the loop, so "A,C," becomes "A,C".
			temp=temp.substring(0, temp.length()-1);
			this.textbox.setText(temp);
		}
		this.originalValue=temp;
	}

	protected void edit() {
		// The current names go to the dialog as the preselected items, along with the full list
		// and minSelectionLimit.
		String[] items=this.textbox.getText().split(",");
		ItemSelectionDialog dialog=new ItemSelectionDialog(this.parent.getShell(), SWT.APPLICATION_MODAL, items, values, optionColumnLabel, minSelectionLimit);
		String[] newValues=dialog.open();
		// A null or empty result from the dialog keeps the current text and colour.
		if(newValues!=null && newValues.length>0){
			String text="";
			for(int i=0;i<newValues.length;i++){
				text+=newValues[i]+",";
			}
			text=text.substring(0, text.length()-1);
			this.textbox.setText(text);
			if (isChanged()) {
				this.textbox.setForeground(FMConstants.DeviceConfigTextChangedColor);
			} else {
				this.textbox.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);
			}
		}
	}
	
	public boolean isChanged() {
		return !this.textbox.getText().equals(this.originalValue);
	}

	@Override
	public void setEnable(boolean enabled, String enablerConfigId) {
		// Only the button is toggled; the text box is always read-only, so disabling blocks every
		// change.
		this.button.setEnabled(enabled);
	}
}
