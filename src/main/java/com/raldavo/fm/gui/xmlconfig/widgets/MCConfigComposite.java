package com.raldavo.fm.gui.xmlconfig.widgets;

import com.raldavo.fm.gui.event.EventListener;
import com.raldavo.fm.gui.xmlconfig.ControlHashMap;
import com.raldavo.fm.gui.xmlconfig.widgets.valueadaptors.IControlValueAdaptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * 
 * Base class for all Device Config controls. 
 */
public class MCConfigComposite extends Composite implements EventListener {
	
	protected static Logger log = Logger.getLogger("GuiBuilder");
	private IControlValueAdaptor valueGetAdaptor = null;
	protected String controlGUIID;
	protected int controlNVPValue;
	private IControlValueAdaptor valueSetAdaptor = null;
	protected Collection<EventListener> eventListeners = new ArrayList<EventListener>();

	public MCConfigComposite(Composite parent, int style) {
		super(parent, style);
	}

	public void dispose() {
		super.dispose();
	}
	
	public void setControlWidths(Integer[] childControlWidths) {
		// Widths apply to children in creation order; surplus widths or children are left alone.
		// For example, "120:80" on a labelled box makes the label 120 and the text box 80 pixels
		// wide.
		int minIndex = Math.min(childControlWidths.length,getChildren().length);
		for (int i = 0; i < minIndex; i++) {
			// Replaces the child's existing layout data, dropping settings such as grabbing excess
			// space. The SWT.DEFAULT height keeps the default height.
			getChildren()[i].setLayoutData(new GridData(childControlWidths[i],SWT.DEFAULT));			
		}
		pack();
	}

	protected void checkSubclass() {}

	public void setGUIElementFormat(String format) {
		// parse format here
		String[] formatSpecifiers = format.split(";");
		for (int i = 0; i < formatSpecifiers.length; i++) {
			String[] keyValPair = formatSpecifiers[i].split("=");
			if (keyValPair[0].equals("columnWidths")) {
				ArrayList<Integer> colWidths = new ArrayList<Integer>();
				// A columnWidths entry with no "=" or with a non-integer width throws here or at
				// the parse below.
				String[] colWidthsStrings = keyValPair[1].split(":");
				for (int j = 0; j < colWidthsStrings.length; j++) {
					colWidths.add(Integer.valueOf(colWidthsStrings[j]));
				}
				setControlWidths(colWidths.toArray(new Integer[0]));
			}
		}
	}
	
	public String toString() {
		// Uses the raw value, not the adapted one.
		return controlGUIID+" = "+getNVPValue();
	}
	
	/**
	 * Standard method to return a map of NVPs and values that this control is responsible for.
	 * To be Overwritten
	 */
	public HashMap<String,String> getNVPOutput() {
		return new HashMap<String,String>();		
	}
	
	/**
	 * @return Get the value of the NVP corresponding to this control.
	 */
	public String getNVPValue() {
		return "";
	}
	
	/**
	 * Gets NVP value using adaptors - returns a modified string version of this NVP value. 
	 */
	public String getModifiedNVPValue() {
		log.debug("nvp value "+getData("nvpOutput")+" queried.");
		if (valueGetAdaptor != null) {
			// The message is built eagerly, so convertValue runs here and again on return whatever
			// the log level.
			log.debug("returning modified value "+valueGetAdaptor.convertValue(getNVPValue())+" (raw: "+getNVPValue()+")");
			return valueGetAdaptor.convertValue(getNVPValue());
		} else {
			log.debug("returning raw value "+getNVPValue());
			return getNVPValue();
		}
	}

	/**
	 * Listeners are notified in registration order. A listener added twice is notified twice.
	 */
	protected void triggerEvent() {
		
		for (EventListener eventListener : eventListeners) {
			eventListener.notify(this);
		}
	}

	/**
	 * Listeners passed here are dropped unless a subclass overrides this.
	 */
	public void addModifyListener(ModifyListener listener) {
		// do nothing
		
	}

	/**
	 * Set the value of the NVP corresponding to this control. This sets the displayed value of the control,
	 * which may not itself be the value of the NVP value in this application, if the config GUI is designed
	 * as such. 
	 */
	public void setNVPValue(String value) {		
	}

	/**
	 * Modify string version of this NVP value, then set. 
	 */
	public void setModifiedNVPValue(String value) {
		log.debug("nvp value "+getData("nvpOutput")+" being set.");
		if (valueSetAdaptor != null) {
			// Same eager logging: convertValue runs twice per call.
			log.debug("setting modified value "+valueSetAdaptor.convertValue(value)+" (raw: "+value+")") ;
			setNVPValue(valueSetAdaptor.convertValue(value));
		} else {
			log.debug("setting raw value "+ value);
			setNVPValue(value);
		}
	}
	
	/**
	 * Sets name of NVP variable that this value refers to.
	 */
	public void setNVPOutputVariable(String varName) {
		setData("nvpOutput",varName);
	}
	
    public void addToControlHashes(ControlHashMap controlHash,HashMap<String,MCConfigComposite> configCompositeHash) {		
	}
	
	/**
	 * One adaptor per direction. Setting a new one replaces the previous one.
	 */
	public void addControlGetValueAdaptor(IControlValueAdaptor adptr) {
		valueGetAdaptor = adptr;
	}
	
	public void addControlSetValueAdaptor(IControlValueAdaptor adptr) {
		valueSetAdaptor = adptr;
	}
	
	public void clearControlValueAdaptors() {
		valueGetAdaptor = null;
		valueSetAdaptor = null;
	}

	public void notify(Object data) {
		// can be overridden by inheriting classes
		
	}

	public void addEventListener(EventListener control) {
		eventListeners.add(control);
	}

	public void addChangeListener(SelectionListener listener) {
		// do nothing	
	}

	public IControlValueAdaptor getValueSetAdaptor() {
		return valueSetAdaptor;
	}

	/**
	 * Base controls never report a change.
	 */
	public boolean getControlChanged() {		
		return false;
	}

	public void reset() {
		
	}
	
}
