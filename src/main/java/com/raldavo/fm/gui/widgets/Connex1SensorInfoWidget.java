/*
 * Builds the detector-information tab: a two-column panel of labeled text boxes for identity and
 * version fields, and a one-row, four-column table summarising the sensor. Only the serial-number
 * box is kept as a field; the other boxes are made through the factory. setValue copies values
 * from an incoming map into the serial-number box and into the table row, matching each column by
 * position to a key in ids.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.gui.NameValuePairModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Tab showing the detector information and a summary table of its sensor.
 */
public class Connex1SensorInfoWidget implements NameValuePairModel {
	private Table table;
	/**
	 * The table's single row, whose cells setValue rewrites.
	 */
	private TableItem tableItem;
	/**
	 * Keys read for each table column, by index; column 0 is titled SensorType but is filled from
	 * GasName.
	 */
	private String[] ids;
	private LabeledStringTextBoxWidget widget;
	private static final ResourceLocator guiMsgResource = MessageResourceFactory
			.getGUIMessageResource();

	/**
	 * Constructs a new detector information tab.
	 * 
	 * @param factory
	 *            FMGUIFactory object to help create control.
	 * @param profileFolder
	 *            the tab folder in which this tab item is created and inserted
	 *            in.
	 */
	public Connex1SensorInfoWidget(final FMGUIFactory factory,
			CTabFolder profileFolder) {
	 
		CTabItem profile1Tab = new CTabItem(profileFolder, SWT.NONE);
		profile1Tab.setText(guiMsgResource.getMessage("DetectorInformation"));
		Composite profile1Comp = new Composite(profileFolder, SWT.NONE);
		profile1Tab.setControl(profile1Comp);
		profile1Comp.setLayout(new GridLayout());

		Composite labelandNumberPanel = new Composite(profile1Comp,
				SWT.NONE);
		GridLayout labelandNumberPanelLayout = new GridLayout();
		labelandNumberPanelLayout.numColumns = 2;
		labelandNumberPanel.setLayout(labelandNumberPanelLayout);

		// Made directly rather than through the factory, and kept so setValue can pass it the
		// incoming map.
		widget = new LabeledStringTextBoxWidget("SerialNumber", labelandNumberPanel,
				guiMsgResource.getMessage("SerialNumber"), false, 0, 0, 10, "US-ASCII");
		factory.createLabeledTextBox("FirmwareVersion", labelandNumberPanel,
				"FirmwareVersion", false, "US-ASCII");
		factory.createLabeledTextBox("HardwareVersion", labelandNumberPanel,
				"HardwareVersion", false, "US-ASCII");
		factory.createLabeledTextBox("RadioVersion", labelandNumberPanel,
				"RadioVersion", false, "US-ASCII");
		factory.createLabeledTextBox("DeviceType", labelandNumberPanel,
				"DeviceType", false, "US-ASCII");
		factory.createLabeledTextBox("ManufactureDate", labelandNumberPanel,
				"ManufactureDate", false, "US-ASCII");
		factory.createLabeledTextBox("SelectedOperator", labelandNumberPanel,
		"SelectedOperator", false, "UTF-16LE");
		Composite detectorGroup = new Composite(profile1Comp, SWT.NONE);
		detectorGroup.setLayout(new FillLayout());
		GridData detectorGroupLayoutData = new GridData();
		detectorGroupLayoutData.heightHint = 70;
		detectorGroupLayoutData.widthHint = 830;
		detectorGroupLayoutData.horizontalIndent = 10;
		detectorGroupLayoutData.verticalIndent = 20;
		detectorGroup.setLayoutData(detectorGroupLayoutData);

		table = new Table(detectorGroup, SWT.BORDER);
		table.setHeaderVisible(true);
		table.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		table.setRedraw(true);
		// Titles are message keys; pack sizes each column to its translated heading.
		String[] titles = { "SensorType", "FullScalRange", "DaysSinceLastCal", "DaysSinceLastBump" };
		ids = new String[] { "GasName", "FullScalRange", "DaysSinceLastCal", "DaysSinceLastBump" };
		for (int i = 0; i < titles.length; i++) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(guiMsgResource.getMessage(titles[i]));
			column.pack();
		}
		// Cells start empty so the row shows before any data arrives.
		tableItem = new TableItem(table, SWT.CENTER);
		for (int i = 0; i < titles.length; i++) {
			tableItem.setText(i, "");
		}

		table.setSize(table.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		table.layout();
		table.redraw();
	}

	@Override
	public Map<String, String> getValue() {

		return null;
	}

 
	@Override
	public void setValue(Map<String, String> param) throws Exception {
		widget.setValue(param);
		for (int i = 0; i < ids.length; i++) {			 
			// Keys missing from the map leave the cell's previous text in place; for example, a
			// map holding only DaysSinceLastCal=30 changes column 2 alone.
			if (param.get(ids[i]) != null) {
				tableItem.setText(i, param.get(ids[i]));
			}
			// With FromDock present, setText(String) clears column 0 right after it was filled, so
			// the sensor type shows blank.
			if (i == 0 && param.containsKey("FromDock")) {
				tableItem.setText("");
			}
		}
		// Resizes the table to its preferred size for the new cell text.
		table.setSize(table.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		table.layout();
		table.redraw();
	}

	public boolean isChanged() {
		return false;
	}
 

	@Override
	public void setEnable(boolean enable, String cfgId) {
	}

}
