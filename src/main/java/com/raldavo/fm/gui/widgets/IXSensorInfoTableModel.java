/*
 * Supplies a read-only KTable model that lays out sensor details with one channel per column:
 * column 0 holds localized row labels, and each later column holds one channel's values. The
 * values come from a map of comma-separated strings, where the Nth entry in each list belongs to
 * channel N, and setValue replaces that map. A channel whose EnabledGases entry is empty or
 * missing shows blanks. Date rows are blank for non-gas sensors and are cut to the text before the
 * first space.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import de.kupzog.ktable.KTableCellEditor;
import de.kupzog.ktable.KTableCellRenderer;
import de.kupzog.ktable.KTableDefaultModel;
import de.kupzog.ktable.renderers.FixedCellRenderer;

import java.util.HashSet;
import java.util.Map;

public class IXSensorInfoTableModel extends KTableDefaultModel {

	private static final ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();
	private static final int NUMBER_OF_BLANK_ROWS = 2;

	private KTableCellRenderer m_FixedRenderer = new FixedCellRenderer(20);
	/**
	 * Keys map to comma-separated lists indexed by channel; while it is null, only channel numbers
	 * are shown.
	 */
	private Map<String, String> value;
	/**
	 * Sensor names that, when found in EnabledGases, mark a channel whose date rows are left
	 * blank.
	 */
	private HashSet<String> noneGasSensor = new HashSet<String>();

	public IXSensorInfoTableModel() {
		
		noneGasSensor.add("SensorTemp");
		noneGasSensor.add("SensorHeatIndex");
		noneGasSensor.add("SensorHumidity");
		noneGasSensor.add("SensorPressure");
		
		initialize();
	}

	@Override
	public Object doGetContentAt(int col, int row) {
		
		if (col == 0) {
			switch (row) {
			case 0:
				return guiMsgResource.getMessage("ChannelNumber");
			case 1:
				return guiMsgResource.getMessage("SensorType");
			case 2:
				return guiMsgResource.getMessage("SerialNumber");
			case 3:
				return guiMsgResource.getMessage("MeasurementUnit");
			case 4:
				return guiMsgResource.getMessage("FullScalRange");
			case 5:
				return guiMsgResource.getMessage("ManufactureDate");
			case 6:
				return guiMsgResource.getMessage("InstallDate");
			case 7:
				return guiMsgResource.getMessage("LastCalDate");
			case 8:
				return guiMsgResource.getMessage("LastBumpDate");
			default:
				return "";
			}
		}else {
			if(value != null) {
				switch (row) {
				case 0:
					// The column index itself is the channel number, so column 1 shows "1".
					return String.valueOf(col);
				case 1:
					return getValue(col, "EnabledGases");
				case 2:
					return getValue(col, "SensorSerialNumbers");
				case 3:
					return getValue(col, "MeasurementUnit");
				case 4:
					return getValue(col, "FullScalRange");
				case 5:
					return stripTimeFromDateTime(getValue(col, "SensorManufactureDate"), col);
				case 6:
					return stripTimeFromDateTime(getValue(col, "InstallDate"), col);
				case 7:
					return stripTimeFromDateTime(getValue(col, "LastCalDate"), col);
				case 8:
					return stripTimeFromDateTime(getValue(col, "LastBumpDate"), col);
				default:
					return "";
				}
			}else {
				switch (row) {
				case 0:
					return String.valueOf(col);
				default:
					return "";
				}
			}

		}		

	}

	/**
	 * Uses split(",") without a limit, so trailing empty entries are dropped. For "CO,,H2S",
	 * channel 2 is empty and disabled; for "CO,H2S,", channel 3 exceeds the two entries and is
	 * disabled.
	 */
	private boolean isChannelEnabled(int col) {
		boolean isChannelEnabled = true;
		String[] gases = value.get("EnabledGases").split(",");
		if(col > gases.length || (gases[col-1].length() == 0)) {
			isChannelEnabled = false;
		}
		return isChannelEnabled;
	}
	
	private boolean isGasChannel(int col) {
		boolean isGasChannel = true;
		// The -1 limit keeps trailing empty entries so indexes line up with channels; a channel
		// past the end of the list still counts as a gas channel.
		String[] gases = value.get("EnabledGases").split(",", -1);
		if(gases.length >= col ) {
			if(noneGasSensor.contains(gases[col-1])) {
				isGasChannel = false;
			}
		}
		return isGasChannel;
	}

	/**
	 * The enabled check always uses EnabledGases, whatever the key; a key with fewer entries than
	 * the channel number yields "".
	 */
	private String getValue(int col, String key) {
		String[] gases = value.get(key).split(",");
		String content = "";
		if(isChannelEnabled(col) && (col <= gases.length)) {
			return gases[col-1];			
		}
		
		return content;
	}

	private String stripTimeFromDateTime(String dateTime, int col) {
		String date = "";
		if((dateTime.length() > 0) && isGasChannel(col)) {
				// For example, "A B" becomes "A"; a value with no space is returned whole.
				date = dateTime.split(" ")[0];			
		}
		
		return date;
	}


	@Override
	public void doSetContentAt(int col, int row, Object value) {

	}

	@Override
	public KTableCellEditor doGetCellEditor(int col, int row) {
		return null;
	}

	@Override
	public KTableCellRenderer doGetCellRenderer(int col, int row) {
		return m_FixedRenderer;
	}


	@Override
	public int doGetRowCount() {

		// Only rows 0 to 8 have labels or values; every further row is blank.
		return 12 + getFixedRowCount();
	}


	@Override
	public int doGetColumnCount() {	
		return 6 + getFixedColumnCount();
	}

	@Override
	public int getFixedHeaderRowCount() {
		return 0;
	}

	@Override
	public int getFixedHeaderColumnCount() {
		return 1;
	}

	@Override
	public int getFixedSelectableRowCount() {
		return 0;
	}

	@Override
	public int getFixedSelectableColumnCount() {
		return 0;
	}


	@Override
	public boolean isColumnResizable(int col) {
		return true;
	}

	@Override
	public int getInitialFirstRowHeight() {
		return 22;
	}


	@Override
	public boolean isRowResizable(int row) {
		return true;
	}

	@Override
	public int getRowHeightMinimum() {
		return 18;
	}

	@Override
	public int getInitialRowHeight(int row) {
		return 18;
	}

	@Override
	public String doGetTooltipAt(int col, int row) {
		return "";
	}

	@Override
	public int getInitialColumnWidth(int column) {
		switch(column) {
		case 0:
			return 140;
		default: 
			return 120;
		}
	}

	public void setValue(Map<String, String> value) {
		this.value = value;
	}

}
