/*
 * Shows an optionally labelled SWT Text box that holds one configuration string under configId,
 * with an optional trailing label. setValue loads the text, decoding it through AppUtil unless the
 * encoding is "US-ASCII", and records it as originalValue. getValue encodes the trimmed text
 * through AppUtil, for editable boxes only. Two listeners handle colour: typing resets it to the
 * original colour, and losing focus marks it changed if the text differs from originalValue.
 * setEnable with an enabler id combines disable requests from several sources through
 * disabledConfigIds.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.NameValuePairModel;
import com.raldavo.fm.util.AppUtil;
import com.raldavo.fm.util.FMConstants;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class LabeledStringTextBoxWidget implements NameValuePairModel {
	Logger log = Logger.getLogger("LabeledStringTextBoxWidget");
	protected String configId;
	protected String labelText;
	protected Composite parent;
	protected Text text;
	/**
	 * Ids of enablers currently asking for the box to be disabled; the box is re-enabled only when
	 * this set is empty.
	 */
	private HashSet<String> disabledConfigIds;
	protected boolean editable;
	protected int width;
	protected int height;
	protected int textLimit;
	/**
	 * Null until setValue finds its key; afterwards it holds the loaded text compared by isChanged
	 * and the focus listener.
	 */
	protected Object originalValue;
	protected String encoding;
	private int horizontalSpan;
	private int horizontalAlignment;
	private int horizontalIndent;
	private boolean includeLabelAfter;
	private String textAfter;
	
	public LabeledStringTextBoxWidget(String configId, Composite parent, String labelText, boolean editable, int width, int height, int textLimit, String encoding) {
		this(configId, parent, labelText, editable, width, height, textLimit, 0, 0, 0, encoding);
	}
	
	public LabeledStringTextBoxWidget(String configId, Composite parent, String labelText, boolean editable, int width, int height, int textLimit, 
			int horizontalSpan, int horizontalAlignment, int horizontalIndent, String encoding) {
		this(configId, parent, labelText, editable, width, height, textLimit, horizontalSpan, horizontalAlignment, 
				horizontalIndent, encoding, false, "");
	}

	public LabeledStringTextBoxWidget(String configId, Composite parent, String labelText, boolean editable, int width, int height, int textLimit, 
			int horizontalSpan, int horizontalAlignment, int horizontalIndent, String encoding, boolean includeLabelAfter, String textAfter) {
		this.configId = configId;
		this.parent = parent;
		this.labelText = labelText;
		this.disabledConfigIds = new HashSet<String>();
		this.editable=editable;
		this.width=width;
		this.height=height;
		this.textLimit=textLimit;
		this.encoding=encoding;
		this.horizontalSpan = horizontalSpan;
		this.horizontalAlignment = horizontalAlignment;
		this.horizontalIndent = horizontalIndent;
		this.includeLabelAfter = includeLabelAfter;
		this.textAfter = textAfter;
		
		init();
	}
	
	@Override
	public Map<String, String> getValue() {
		HashMap<String, String> map = new HashMap<String, String>();
		// Non-editable boxes return an empty map, so their key is never written back; an encoding
		// failure is logged and also leaves the key out.
		if(editable){
			try {
				map.put(configId,AppUtil.arrayToHexEncodedString(new String[] { this.text.getText().trim() }, Integer.valueOf(this.textLimit),this.encoding));
			} catch (UnsupportedEncodingException e) {
				log.error("Error: ",e);
			}
		}
		return map;
	}

	public String getText() {
		return text.getText();
	}
	
	public void setFocus() {
		text.setFocus();
	}
	
	public void setText(String value) {
		this.text.setText(value);
	}

	public void resetBackground() {
		text.setBackground(null);
	}
	
	public void setWarning(){
		
	}

	protected void init() {
		Label label = null;
		if( this.labelText.length() > 0 ) {
			label = new Label(parent, SWT.NONE);
			label.setText(labelText+":");
		}
		// Limits above 30 characters get a multi-line wrapping box with a vertical scroll bar, so
		// a limit of 64 is multi-line and 16 single-line.
		if( this.textLimit > 30 ) {
			text = new Text(parent, SWT.MULTI|SWT.BORDER|SWT.V_SCROLL|SWT.WRAP);
		} else {
			text = new Text(parent, SWT.SINGLE|SWT.BORDER);
		}
		// The limit is applied only to editable boxes with a positive limit.
		if(this.textLimit>0 && editable){
			text.setTextLimit(this.textLimit);
		}
		text.setEditable(editable);
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		if( this.horizontalSpan > 0 ) {
			gridData.horizontalSpan = this.horizontalSpan; 
		}
		if( this.horizontalAlignment > 0 ) {
			gridData.horizontalAlignment = this.horizontalAlignment;
		} else {
			gridData.horizontalAlignment = GridData.END;			
		}
		if( this.horizontalIndent > 0 ) {
			gridData.horizontalIndent = this.horizontalIndent; 
		}
		// Width defaults to 180 pixels; height is left to the layout unless positive.
		if(this.width>0){
			gridData.widthHint=this.width;
		} else {
			gridData.widthHint = 180;
		}
		if(this.height>0){
			gridData.heightHint=this.height;
		}
		text.setLayoutData(gridData);

		text.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent event) {
				Text source = (Text) event.getSource();
				// No change colour is shown before setValue has set originalValue.
				if (!source.getText().equals(originalValue) && originalValue != null) {
					source.setForeground(FMConstants.DeviceConfigTextChangedColor);
				} else {
					source.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);
				}
			}
		});
		
		text.addModifyListener(new ModifyListener() {
	        @Override
	        public void modifyText(ModifyEvent e) {
	        	try {
		            Text source = (Text) e.getSource();
		        	// Every edit resets the colour, so the changed colour only shows after focus
		        	// leaves; exceptions here are swallowed.
		        	source.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);
	        	} catch(Exception ee) {
	        		
	        	}
	        }
		});
		
		if( this.includeLabelAfter ) {
			Label textAfterLabel = new Label(parent, SWT.NONE);
			textAfterLabel.setText(this.textAfter);			
		}
		parent.layout();
	}
	
	public void addFocusListener(FocusListener listener) {
		this.text.addFocusListener(listener);
	}
	
	public void addChangeListener(ModifyListener listener) {
		this.text.addModifyListener(listener);
	}

	public void notifyListener(int listenerType) {
		text.notifyListeners(listenerType, null);
	}

	@Override
	public void setValue(Map<String, String> value) throws Exception {
		String stringValue = value.get(configId);
		if( stringValue != null ) {
			// A missing key leaves both the text and originalValue as they were.
			if(this.encoding.equals("US-ASCII")){
				text.setText(stringValue);
				originalValue = stringValue;
			}else{
				// Only the first decoded element is shown and kept as the original.
				String[] stringToDecodedStringArray = AppUtil.stringToDecodedStringArray(stringValue,this.encoding);
				text.setText(stringToDecodedStringArray[0]);
				originalValue = stringToDecodedStringArray[0];
			}
		}
	}

	/**
	 * Toggles editability only; the enabled state is handled by the two-argument setEnable.
	 */
	public void setEnable(boolean enabled){
		text.setEditable(enabled);
	}

	public void clear(){
		this.text.setText("");;
	}

	public boolean isChanged() {
		// Returns true before any value is loaded, since the text never equals a null
		// originalValue.
		return !text.getText().equals(originalValue);
	}
	
	public void addKeyListener(KeyListener keyListener){
		this.text.addKeyListener(keyListener);
	}

	@Override
	public void setEnable(boolean enabled, String enablerConfigId) {
		// With enablers A and B: A disabling gives {A} and the box is disabled; B disabling gives
		// {A, B}; A enabling leaves {B} and the box stays disabled; B enabling empties the set and
		// re-enables it. Repeated requests from one id count once.
		if( enabled == false ) {
			this.disabledConfigIds.add(enablerConfigId);
		} else {
			this.disabledConfigIds.remove(enablerConfigId);
		}
		if (!text.isEnabled()) {
			if(this.disabledConfigIds.isEmpty()) {
				text.setEnabled(enabled);
			}
		} else {
			// While the box is enabled the request is applied directly, so an enable keeps it
			// enabled and a disable turns it off.
			text.setEnabled(enabled);
		}
	}

	public void selectAll() {
		this.text.selectAll();
	}
}
