/*
 * Holds one name/value pair. Both strings are copied, so a null argument throws
 * NullPointerException.
 */
package com.raldavo.parser.value;

public class SimpleField {
	public String name;
	public String value;
	public SimpleField(String name, String value){
		this.name = new String(name);
		this.value = new String(value);
	}
}
