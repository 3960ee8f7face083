/*
 * Shows a disabled CDateTime that follows a clock supplied as a string. setValue parses
 * "yyyy-MM-dd HH:mm:ss" and stores the offset between local now and that time. setTime must then
 * be called, and called again each time the display should move, to show local now minus the
 * offset. getValue returns null, so this widget contributes no values.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.NameValuePairModel;
import com.raldavo.fm.util.Util;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class LabeledDateTimeWidget implements NameValuePairModel {

	private String configId;
	private Composite parent;
	private String labelText;
	static Logger log = Logger.getLogger("LabeledDateTimeWidget");
	/**
	 * Milliseconds by which local time runs ahead of the loaded time; loading 10:00:00 at local
	 * 10:00:05 gives 5000, so setTime at local 10:01:05 shows 10:01:00.
	 */
	private long delta;
	private CDateTime date;
	
	public LabeledDateTimeWidget(String configId, Composite parent, String labelText) {
		this.configId = configId;
		this.parent = parent;
		this.labelText = labelText;
		init();
	}

	@Override
	public Map<String, String> getValue() {
		return null;
	}
	
	private void init() {
		Label label = new Label(parent, SWT.NONE);
		label.setText(labelText + ":");
		date  = new CDateTime(parent, 4194304);
		date.setPattern("yyyy-MM-dd HH:mm:ss");
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_END);
		data.widthHint = 110;
		date.setLayoutData(data);
		// Disabled so the user cannot edit the displayed time.
		date.setEnabled(false);
		parent.layout();
	}

	@Override
	public void setValue(Map<String, String> value) {
		Date initDateTime = new Date();
		String stringDateTime = value.get(configId);
		try {
			initDateTime = Util.parseDateString(stringDateTime, "yyyy-MM-dd HH:mm:ss");
			delta = new Date().getTime() - initDateTime.getTime();
		} catch (ParseException e) {
			// On a parse failure delta keeps its previous value, which starts at 0, so setTime
			// then shows local time.
			log.error("Error: ",e);
		}
	}
	
	public void setTime() {
		Date now = new Date();
		Date showTime = new Date(now.getTime()-delta) ;
		date.setSelection(showTime);
	}

	public void setVisible(boolean isVisible) {
		date.setVisible(isVisible);
	}
	
	public void clear() {
		// Clearing only hides the control; delta is kept.
		date.setVisible(false);
	}
	
	public boolean isChanged(){
		return false;
	}
	
	@Override
	public void setEnable(boolean enable, String srcConfigId) {
	}

}
