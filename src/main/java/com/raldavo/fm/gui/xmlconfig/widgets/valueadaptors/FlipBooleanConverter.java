package com.raldavo.fm.gui.xmlconfig.widgets.valueadaptors;

/**
 * simple converter for boolean flags.  This converts the device values to the config values (and vice versa)
 * since a 1 in the config file is a 0 in the actual device!
 *
 */
public class FlipBooleanConverter implements IControlValueAdaptor {
    /**
     * Only the exact strings "1" and "0" are flipped; anything else, such as "true" or " 1",
     * throws, and a null value throws NullPointerException.
     */
    public String convertValue(String widgetValue) {
        if (widgetValue.equals("1")) {
            return "0";
        } else if (widgetValue.equals("0")) {
            return "1";
        } else {
            throw new RuntimeException("FlipBooleanConverter called on non-boolean value :" + widgetValue);
        }
    }
}
