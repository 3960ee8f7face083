/*
 * Adds one tab to a sensor CTabFolder, takes the tab title from channelType used as a GUI message
 * key, and fills the tab with the ExternalChannelItemWidget subtype that matches that key. The
 * content sits in nested composites: a single-column tab composite, a two-column composite inside
 * it, and a single-column composite that becomes the item widget's parent. refresh and resetUnit
 * pass straight through to that item widget.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.gui.NameValuePairModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.text.ParseException;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ExternalChannelTabWidget implements NameValuePairModel {

	private CTabItem regulor1Item;
	private ExternalChannelItemWidget widget;

	private final static ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();

	public ExternalChannelTabWidget(FMGUIFactory factory, String channelType, CTabFolder sensorFolder,
		boolean first) {

		// When first is true the tab is inserted at index 0, ahead of the existing tabs; otherwise
		// it is appended.
		if (first)
			regulor1Item = new CTabItem(sensorFolder, SWT.NONE, 0);
		else
			regulor1Item = new CTabItem(sensorFolder, SWT.NONE);
		regulor1Item.setText(guiMsgResource.getMessage(channelType));
		Composite tabComposite = new Composite(sensorFolder, SWT.NONE);
		tabComposite.setLayout(new GridLayout());
		regulor1Item.setControl(tabComposite);
		Composite composite2 = new Composite(tabComposite, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		composite2.setLayout(gridLayout);
		Composite composite3 = new Composite(composite2, SWT.NONE);
		composite3.setLayout(new GridLayout());

		// Only these four keys create an item widget, and refresh and resetUnit need one of them
		// because both dereference widget.
		if (channelType.equals("SensorTemp")) {
			widget = new TemperatureWidget(factory, composite3);
		} else if (channelType.equals("SensorHumidity")) {
			widget = new HumidityWidget(factory, composite3);
		} else if (channelType.equals("SensorPressure")) {
			widget = new PressureWidget(factory, composite3);
		} else if (channelType.equals("SensorHeatIndex")) {
			widget = new HeatIndexWidget(factory, composite3);
		}
	}

	public void refresh(FMGUIFactory factory) {
		widget.refresh(factory);
	}

	/*
	 * (non-Javadoc)
	 * @see com.raldavo.fm.gui.NameValuePairModel#getValue()
	 */
	@Override
	public Map<String, String> getValue() throws ParseException {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.raldavo.fm.gui.NameValuePairModel#setValue(java.util.Map)
	 */
	@Override
	public void setValue(Map<String, String> value) throws Exception {

	}

	/*
	 * (non-Javadoc)
	 * @see com.raldavo.fm.gui.NameValuePairModel#setEnable(boolean, java.lang.String)
	 */
	@Override
	public void setEnable(boolean enabled, String enablerConfigId) {

	}

	public boolean isChanged() {
		return false;
	}

	public void resetUnit(String selectedText) {
		widget.resetUnit(selectedText);
	}

}
