/*
 * Describes one command: its ID, display name, byte length and optional parser. The full
 * constructor attaches itself to the parser, so a parser shared by two entities ends up reading
 * the name and length of the last one built.
 */
package com.raldavo.parser.value;

public class ICAPCmdEntity {
	public String icapCmd;
	public String cmdName;
	public int byteLength;
	public IValueParser parser;

	public ICAPCmdEntity(String icapID, String name, int byteLength) {
		this(icapID, name, byteLength, null);
	}

	public ICAPCmdEntity(String icapID, String name, int byteLength,
			IValueParser parser) {
		icapCmd = icapID;
		cmdName = name;
		this.byteLength = byteLength;
		this.parser = parser;
		if (this.parser != null) {
			this.parser.setICAPCommandEntity(this);
		}
	}

	public int getLength() {
		return byteLength;
	}

	public IValueParser getValueParser() {
		return parser;
	}
	public String cmdName(){
		return this.cmdName;
	}
	public String getICAPID(){
		return icapCmd;
	}
}
