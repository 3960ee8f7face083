/*
 * Builds the GasAlertMicroClip device tab, which holds an inner folder with two tabs: a
 * configuration tab generated from an XML layout by ConfigBuilder, and the IntelliDoX tab from
 * MicroclipIntelliDoXConfigWidget. The constructor loads the XML defaults, wires cross-control
 * rules, overrides three alarm values and pushes everything into the controls. It keeps the hidden
 * values that ConfigBuilder returns. The remaining methods delegate to the factory, to xmlConfig
 * or to the IntelliDoX widget.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.gui.xmlconfig.ConfigBuilder;
import com.raldavo.fm.gui.xmlconfig.widgets.MCConfigComposite;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledCheckBoxUpdatable;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledRadioInlineUpdatable;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledSpinnerWUnit;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledSpinnerWUnitUpdateable;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.FMConstants;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;

public class MicroclipIntelliDoXWidget {

	private FMGUIFactory factory;
	private CTabFolder profileFolder;
	private MicroclipIntelliDoXConfigWidget microclipIntelliDoXConfigWidget;

	private Map<String, String> values;
	private Map<String, String> hiddenValues;
	private String xmlFile = "com/raldavo/fm/gui/xmlconfig/MCIdoXConfigGui.xml";

	private static final ResourceLocator dialogMsgResource = MessageResourceFactory
			.getDialogMessageResource();
	private final ConfigBuilder xmlConfig;

	Logger log = Logger.getLogger("MicroclipIntelliDoXWidget");

	public MicroclipIntelliDoXWidget(CTabFolder deviceFolder) {

		factory = new FMGUIFactory();

		CTabItem microclipTabItem = new CTabItem(deviceFolder, SWT.NONE);
		microclipTabItem.setText("GasAlertMicroClip");

		Composite microclipComp = new Composite(deviceFolder, SWT.NONE);
		microclipComp.setLayout(new GridLayout());
		microclipComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));

		microclipTabItem.setControl(microclipComp);

		profileFolder = new CTabFolder(microclipComp, SWT.H_SCROLL | SWT.V_SCROLL);
		profileFolder.setSimple(false);

		CTabItem deviceTab = new CTabItem(profileFolder, SWT.NONE);
		deviceTab.setText("GasAlertMicroClip "
				+ dialogMsgResource.getMessage("Configuration"));

		Composite deviceTabComp = new Composite(profileFolder, SWT.NONE);
		deviceTab.setControl(deviceTabComp);
		GridLayout deviceTabLayout = new GridLayout();
		deviceTabLayout.makeColumnsEqualWidth = true;
		deviceTabComp.setLayout(deviceTabLayout);
		deviceTabComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));

		Composite mainComposite = new Composite(deviceTabComp, SWT.NONE);
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.numColumns = 2;
		mainComposite.setLayout(gridLayout2);

		// Set before the try block, so if loading fails getHiddenValues returns an empty map
		// instead of null.
		hiddenValues = new HashMap<>();

		xmlConfig = new ConfigBuilder(mainComposite);

		try {
			Map<String, String> defaultValues = xmlConfig
					.initConfigGui(xmlFile);
			Map<String, String> deviceConfigValues = values;
			if (deviceConfigValues == null) {
				deviceConfigValues = new HashMap<String, String>();
			}
			
			// Runs before values are pushed into the controls, so its listeners are already
			// attached at that point.
			applySpecialSettings(xmlConfig);
									
			defaultValues.putAll(deviceConfigValues);
			
			// Put after putAll, so these three alarm values win over both the XML defaults and any
			// merged values.
			defaultValues.put("CLO2_low_alarm", "2");
			defaultValues.put("O3_low_alarm", "2");
			defaultValues.put("O3_high_alarm", "4");

			hiddenValues = xmlConfig.setNVPValues(defaultValues);
			
		} catch (Exception e) {
			// The failure is only logged and construction continues, so the IntelliDoX tab is
			// still built.
			log.error("Error: ", e);
		}

		microclipIntelliDoXConfigWidget = new MicroclipIntelliDoXConfigWidget(profileFolder);

		// Index 0 is the XML-driven configuration tab, because it was created first.
		profileFolder.setSelection(0);
		profileFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		profileFolder.setSelectionBackground(FMConstants.IXUIBackgroupColor,
				FMConstants.colorPercentage, true);
		profileFolder.pack();

		addUpdatableListener();

	}

	/**
	 * The hidden-values map returned here is discarded, so getHiddenValues keeps returning the map
	 * captured by the constructor.
	 */
	public void setNVPValues(Map<String, String> values) throws Exception {
		xmlConfig.setNVPValues(values);
	}

	private void addUpdatableListener() {
		factory.addUpdatableListener();
	}

	public void setValues(Map<String, String> values) throws Exception {
		factory.setDeviceValues(values);
	}

	public void setDockValues(Map<String, String> values) throws Exception {
		microclipIntelliDoXConfigWidget.setValues(values);
	}

	public Map<String, String> getDockValues() throws ParseException {
		return microclipIntelliDoXConfigWidget.getValues();
	}

	public void resetUpdatable() {
		factory.resetConneX1Updatable();
	}

	public FMGUIFactory getFactory() {
		return factory;
	}

	public void setUpdatableValues(Map<String, String> values) throws Exception {
		factory.setDeviceUpdatableValues(values);
	}

	/**
	 * A missing map key gives null, which throws NullPointerException when a listener is added,
	 * and a control of the wrong type throws ClassCastException. Both reach the constructor's
	 * catch, which skips the rest of loading.
	 */
	private void applySpecialSettings(ConfigBuilder xmlConfig) {
		
		HashMap<String, MCConfigComposite> mcconfigControlMap = xmlConfig
				.getMcconfigControlMap();

		/* Confidence beep interval is disabled while both confidence beep and IntelliFlash are off */
		
		final MCLabelledRadioInlineUpdatable confidenceBeepControl = (MCLabelledRadioInlineUpdatable) mcconfigControlMap
				.get("mc_deviceConf_confidence_beep");

		final MCLabelledRadioInlineUpdatable intelliFlashControl = (MCLabelledRadioInlineUpdatable) mcconfigControlMap
				.get("mc_deviceConf_IntelliFlash");

		final MCLabelledSpinnerWUnitUpdateable confidenceBeepIntervalControl = (MCLabelledSpinnerWUnitUpdateable) mcconfigControlMap
				.get("mc_deviceConf_confidenceBeepInterval");

		// Both listeners apply the same rule: when confidence beep and IntelliFlash are both "0",
		// the interval control is disabled and marked not updatable. Otherwise it is only
		// re-enabled, and its updatable flag is left as it is.
		confidenceBeepControl.addExtraChangeListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				String checkConfidenceBeep = confidenceBeepControl
						.getNVPValue();
				String checkIntelliFlash = intelliFlashControl.getNVPValue();

				if (checkConfidenceBeep.equals("0")
						&& checkIntelliFlash.equals("0")) {
					
					confidenceBeepIntervalControl.setControlUpdatable(false);
					confidenceBeepIntervalControl.setEnabled(false);
					
				} else {

					confidenceBeepIntervalControl.setEnabled(true);
				}

			}
		});

		intelliFlashControl.addExtraChangeListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				String checkConfidenceBeep = confidenceBeepControl
						.getNVPValue();
				String checkIntelliFlash = intelliFlashControl.getNVPValue();

				if (checkConfidenceBeep.equals("0")
						&& checkIntelliFlash.equals("0")) {

					confidenceBeepIntervalControl.setControlUpdatable(false);
					confidenceBeepIntervalControl.setEnabled(false);

				} else {

					confidenceBeepIntervalControl.setEnabled(true);
				}

			}
		});

		/* Disable Sensor option: at most three sensors may be disabled */
		final String[] gases = { "CO", "H2S", "LEL", "O2" };

		// Each disable-sensor checkbox recounts all four after a change. If the count exceeds 3,
		// the checkbox just clicked is reset to "0" and a Selection event is sent. Example: with
		// CO, H2S and LEL disabled, checking O2 gives a count of 4, so O2 reverts. The re-sent
		// event then counts 3 and stops.
		for (int i = 0; i < gases.length; i++) {

			final MCLabelledCheckBoxUpdatable control = (MCLabelledCheckBoxUpdatable) mcconfigControlMap
					.get("mc_" + gases[i] + "_sensorDisabled");

			control.addExtraChangeListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent arg0) {

					int count = 0;
					for (int j = 0; j < gases.length; j++) {

						final MCLabelledCheckBoxUpdatable control = (MCLabelledCheckBoxUpdatable) mcconfigControlMap
								.get("mc_" + gases[j] + "_sensorDisabled");
						if (control.getNVPValue().equals("1")) {
							count++;
						}
					}

					if (count > 3) {
						// This refers to the captured checkbox that was clicked; the loop's local
						// control has gone out of scope here.
						control.setNVPValue("0");
						control.notifyListeners(SWT.Selection, null);
					}

				}
			});
		}
		
		// On focus loss, a datalog interval of 1 to 4 shows a warning box; 0 and values from 5 up
		// pass silently. A non-numeric value is logged.
		final MCLabelledSpinnerWUnit spinDatalog = (MCLabelledSpinnerWUnit) mcconfigControlMap.get("mc_deviceConf_datalogInterval");
		
		spinDatalog.addFocusListener(new FocusListener() {
			
			public void focusLost(FocusEvent e) {
				
				String value = spinDatalog.getNVPValue();
				
				try {
					
					int iValue = Integer.parseInt(value);
					
					if (iValue >= 1 && iValue < 5){
						MessageBox mb = new MessageBox(e.display.getActiveShell(), SWT.OK | SWT.ICON_WARNING);
						mb.setMessage(dialogMsgResource.getMessage("DataLogIntervalLessThen5"));
						mb.open();
					}
				}catch(Exception ee){
					
					log.error(ee.getMessage());
				}
			}
			
			public void focusGained(FocusEvent e) {
				
			}
		});
			
	}

	public ConfigBuilder getXMLConfig() {
		return xmlConfig;
	}

	public Map<String, String> getHiddenValues() {
		return hiddenValues;
	}
}
