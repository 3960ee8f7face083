/*
 * Holds one certificate segment, which is a kind code (line, sensor table or inlet table) plus an
 * array of raw value keys. toString turns it into readable text: each value goes through
 * Util.getTranslatedCertificateValue, and the kind label and the "with_values" text come from the
 * shared dialog message resource.
 */
package com.raldavo.fm.io;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.io.Serializable;

public class CertificateSegmentSettings implements Serializable
{
    /**
     * Static, so it is looked up once when the class loads, shared by every instance, and not part
     * of the serialized state.
     */
    static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();

    /**
     * Kind codes for type; any other value is shown as "unsupported" by toString.
     */
    public static final int LINE = 0;
    public static final int SENSOR_TABLE = 1;
    public static final int INLET_TABLE = 2;

    int type;
    String values[];

    public CertificateSegmentSettings(int type, String[] values) {
        this.type = type;
        // The array is kept by reference, so later changes to the caller's array show up here.
        this.values = values;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String[] getValues() {
        return values;
    }

    /**
     * updates the set of values
     * @param values override old values with these
     */
    public void putValues( String[] values )
    {
    	this.values = values;
    }

    public String toString() {
        String typeStr = "unsupported";
        String valueStr = "(";
        for( String value: values ) {
            valueStr += Util.getTranslatedCertificateValue( value ) + ",";
        }
        // Drops the trailing comma; with an empty array nothing was appended, giving "()", and
        // values {a, b} give "(A,B)" with A and B translated.
        if( valueStr.endsWith(",")) {
            valueStr = valueStr.substring( 0,valueStr.length()-1);
        }
        valueStr += ")";

        if( type == LINE ) {
            typeStr = dialogMsgResource.getMessage("Line");
        } else if( type == SENSOR_TABLE ) {
            typeStr = dialogMsgResource.getMessage("SensorTable");
        } else if( type == INLET_TABLE ) {
            typeStr = dialogMsgResource.getMessage("InletTable");
        }
        // For example, LINE with one value yields "<Line text> <with_values text>: (X)".
        return typeStr + " " + dialogMsgResource.getMessage("with_values") + ": " + valueStr;
    }

}
