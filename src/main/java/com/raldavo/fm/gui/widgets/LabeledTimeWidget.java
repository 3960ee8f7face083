/*
 * Hour-and-minute picker exposed as a name/value pair. getValue packs hour and minute into two
 * bytes and converts them with ConversionUtil.toDecimal. setValue converts the stored integer back
 * to bytes and reads hour and minute from indexes 2 and 3. The date part is always 2000-01-01.
 * originalValue holds the text shown after init or the last setValue, and the modify listener
 * colors the field by comparing against it.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.NameValuePairModel;
import com.raldavo.fm.util.ConversionUtil;
import com.raldavo.fm.util.FMConstants;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.joda.time.DateTime;

public class LabeledTimeWidget implements NameValuePairModel {

	private String configId;
	private String labelText;
	private Composite parent;
	
	private HashSet<String> disabledConfigIds;
	
	static Logger log = Logger.getLogger("LabeledTimeWidget");
	
	private CDateTime time;
	
	/**
	 * Displayed text at the last load. Any other text is shown in the changed color.
	 */
	protected String originalValue;
	
	public LabeledTimeWidget(String configId, Composite parent, String labelText) {
		this.configId = configId;
		this.parent = parent;
		this.labelText = labelText;
		init();
	}
	@Override
	public Map<String, String> getValue() {
		Map<String, String> map = new HashMap<String, String>();
		DateTime dateTime = new DateTime(time.getSelection().getTime());
		// For 13:05 the bytes are {13, 5} before conversion.
		byte[] bytes = new byte[2];
		bytes[0] = (byte)dateTime.getHourOfDay();
		bytes[1] = (byte)dateTime.getMinuteOfHour();
		map.put(configId, String.valueOf(ConversionUtil.toDecimal(bytes)));
		return map;
	}
 	
	private void init() {
		if (labelText!=null && labelText.length() > 0) {
			Label label = new Label(parent, SWT.NONE);
			label.setText(labelText + ":");
		}
		
		// CDT style and format bits for a bordered time-only field
		time = new CDateTime(parent, 67110912);
		time.setFormat(8388608);
		GridData cdtGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		cdtGridData.widthHint = 80;
		time.setLayoutData(cdtGridData);
		// Default selection is midnight on a fixed date, so only hour and minute carry meaning.
		time.setSelection(new Date(new DateTime(2000, 1, 1, 0, 0).getMillis()));
		originalValue = time.getText();
		time.addModifyListener(new ModifyListener() {
		
		    public void modifyText(final ModifyEvent event) {
		        Text source = ((Text) event.getSource());
		        
		        // If the control shows the "<choose date>" text, the selection is reset to the
		        // midnight default.
		        if( "<choose date>".equals(time.getText()) ) {
		        	time.setSelection(new Date(new DateTime(2000, 1, 1, 0, 0).getMillis()));
		        }
		        
		        if(!time.getText().equals(originalValue)) {
					source.setForeground(FMConstants.DeviceConfigTextChangedColor);	
				} else {
					source.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);	
				}
		    }
		
		});
		parent.layout();
	}

	@Override
	public void setValue(Map<String, String> value) throws DecoderException {
		String string = value.get(configId);
		try {
			DateTime t = null;
			byte[] bytes = ConversionUtil.toByteArray(Integer.valueOf(string));
			// The array from toByteArray must have at least four entries. Any failure, including a
			// null or non-numeric string, is logged and the previous selection and originalValue
			// stay as they are.
			int hr = bytes[2];
			int min = bytes[3];
			t = new DateTime(2000, 1, 1, hr, min);
			time.setSelection(new Date(t.getMillis()));
			originalValue = time.getText();
		} catch (Exception e) {
			log.error("Error: ", e);
		}
		
	}

	public void setVisible(boolean visible) {
		time.setVisible(visible);
	}
	
	/**
	 * Only hides the control; the selected time is kept.
	 */
	public void clear() {
		time.setVisible(false);
	}
	public boolean isChanged() {
		return false;
	}
	
	

	public CDateTime getTime() {
		return time;
	}
	
	@Override
	public void setEnable(boolean enable, String enablerConfigId) {
		// This overload can only change a field that is currently enabled, so once disabled here
		// it stays disabled. setEnable(boolean) sets the state unconditionally.
		if (time.isEnabled()) {
			time.setEnabled(enable);
		}
		
	}
	public void setEnable(boolean enable) {
		time.setEnabled(enable);
	}
	public void addFocusListener(FocusListener focusLlistener) {
		time.addFocusListener(focusLlistener);
	}
}
