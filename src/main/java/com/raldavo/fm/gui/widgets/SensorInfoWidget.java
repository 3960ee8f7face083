/*
 * Adds a detector information tab to a tab folder: a two-column grid of labeled text boxes above a
 * KTable backed by IXSensorInfoTableModel. The constructor builds the whole tab. setValue later
 * pushes a map of name-value pairs into the serial number box and into the table model. It then
 * reattaches the model and redraws so the table shows the new data.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.gui.NameValuePairModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import de.kupzog.ktable.KTable;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class SensorInfoWidget implements NameValuePairModel {

    private KTable table;
    private IXSensorInfoTableModel model;
    /**
     * The serial number box is the only text box kept here, so setValue can pass it the map.
     */
    private LabeledStringTextBoxWidget widget;
    private static final ResourceLocator guiMsgResource = MessageResourceFactory
            .getGUIMessageResource();

    public SensorInfoWidget(FMGUIFactory factory, CTabFolder profileFolder) {
        CTabItem profile1Tab = new CTabItem(profileFolder, SWT.NONE);
        profile1Tab.setText(guiMsgResource.getMessage("DetectorInformation"));
        Composite profile1Comp = new Composite(profileFolder, SWT.NONE);
        profile1Tab.setControl(profile1Comp);
        profile1Comp.setLayout(new GridLayout());

        Composite composite = new Composite(profile1Comp, SWT.NONE);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        composite.setLayout(gridLayout);
        // Created directly; the other boxes come from the factory and are not referenced again by
        // this class.
        widget = new LabeledStringTextBoxWidget(
                "SerialNumber", composite,
                guiMsgResource.getMessage("SerialNumber"), false,
                SWT.NONE, 0, 10, "US-ASCII");

        // Each factory call uses the same string as both config id and message key. The last
        // argument names a charset: UTF-16BE for the profile, operator, location and gas name
        // fields, and US-ASCII for the rest.
        factory.createLabeledTextBox("GasMCUFirmwareVersion", composite,
                "GasMCUFirmwareVersion", false, "US-ASCII");
        factory.createLabeledTextBox("SensorMCUFirmwareVersion", composite,
                "SensorMCUFirmwareVersion", false, "US-ASCII");
        factory.createLabeledTextBox("RadioApplicationFirmwareVersion",
                composite, "RadioApplicationFirmwareVersion", false,
                "US-ASCII");
        factory.createLabeledTextBox("RadioKernelVersion", composite,
                "RadioKernelVersion", false, "US-ASCII");
        factory.createLabeledTextBox("RadioFileSystemVersion", composite,
                "RadioFileSystemVersion", false, "US-ASCII");

        factory.createLabeledTextBox("DeviceType", composite, "DeviceType",
                false, "US-ASCII");
        factory.createLabeledTextBox("WirelessType", composite,
                "WirelessType", false, "US-ASCII");
        factory.createLabeledTextBox("ManufactureDate", composite,
                "ManufactureDate", false, "US-ASCII");

        factory.createLabeledTextBox("SelectedProfile", composite,
                "SelectedProfile", false, "UTF-16BE");
        factory.createLabeledTextBox("SelectedOperator", composite,
                "SelectedOperator", false, "UTF-16BE");
        factory.createLabeledTextBox("SelectedLocation", composite,
                "SelectedLocation", false, "UTF-16BE");

        factory.createLabeledTextBox("SelectedOperationMode", composite,
                "SelectedOperationMode", false, "US-ASCII");
        factory.createLabeledTextBox("SelectedFLMGas", composite,
                "SelectedFLMGas", false, "UTF-16BE");
        factory.createLabeledTextBox("SelectedPIDGas", composite,
                "SelectedPIDGas", false, "UTF-16BE");

        // The table sits in its own FillLayout composite so it fills the 900 by 230 area requested
        // here, indented 10 across and 20 down.
        Composite tableComp = new Composite(profile1Comp, SWT.NONE);
        tableComp.setLayout(new FillLayout());
        GridData data = new GridData();
        data.heightHint = 230;
        data.widthHint = 900;
        data.horizontalIndent = 10;
        data.verticalIndent = 20;
        data.grabExcessHorizontalSpace = true;
        tableComp.setLayoutData(data);

        table = new de.kupzog.ktable.KTable(tableComp,
                SWT.V_SCROLL | SWT.FULL_SELECTION | 0x80000000);
        // Uses the system widget background colour instead of the table's own default.
        table.setBackground(Display.getCurrent().getSystemColor(
                SWT.COLOR_WIDGET_BACKGROUND));

        model = new IXSensorInfoTableModel();
        table.setModel(model);
        table.layout();
        table.redraw();
    }

    @Override
    public Map<String, String> getValue() {
        return null;
    }

    @Override
    public void setEnable(boolean enabled, String enablerConfigId) {
    }

    @Override
    public void setValue(Map<String, String> value) throws Exception {
        widget.setValue(value);
        model.setValue(value);
        // Reattaches the updated model, then lays out and repaints the table so the new values are
        // shown.
        table.setModel(model);
        table.layout();
        table.redraw();
    }

    public boolean isChanged() {
        return false;
    }

}
