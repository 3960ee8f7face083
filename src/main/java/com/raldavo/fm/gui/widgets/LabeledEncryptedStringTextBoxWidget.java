/*
 * A masked, single-line text field that turns its contents into a hex string of TEA-encrypted
 * bytes when read. It relies on the parent string widget's fields (parent, labelText, text,
 * editable, textLimit, width, height, encoding, configId, originalValue) and replaces how it
 * builds the field and how it reads and writes values. getValue encrypts the current text each
 * time it is called. setValue writes an incoming value straight into the field without decrypting
 * it.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.util.FMConstants;
import com.raldavo.fm.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;
import org.bouncycastle.crypto.engines.TEAEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class LabeledEncryptedStringTextBoxWidget extends LabeledStringTextBoxWidget {

	Logger log = Logger.getLogger("LabeledEncryptedStringTextBoxWidget");
	
	@Override
	protected void init() {
		Label label = new Label(parent, SWT.NONE);
		label.setText(labelText+":");
		
		text = new Text(parent, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
		if (textLimit > 0 && editable) {
			text.setTextLimit(textLimit);
		}
		text.setEditable(editable);
		
		GridData gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = GridData.END;
		if (width > 0) {
			gd.widthHint = width;
			gd.heightHint = height;
		} else {
			gd.widthHint = 180;		
		}
		text.setLayoutData(gd);
		
		parent.layout();
	}
	
	public LabeledEncryptedStringTextBoxWidget(String configId, Composite parent,
			String labelText, boolean editable, int width, int height, 
			int textLimit, String encoding) {
		super(configId, parent, labelText, editable, width, height, textLimit, encoding);
	}

	@Override
	public Map<String, String> getValue() {
		byte[] plainText = null;
		try {
			// The text goes through Util.RightPadder with textLimit and a NUL character before
			// being encoded in the widget's encoding.
			plainText = Util.RightPadder(text.getText(), textLimit, (char)0).getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}
	
		TEAEngine encryptor = new TEAEngine();
		encryptor.init(true, new KeyParameter(FMConstants.TEA_KEY));
		byte[] encryptedText = new byte[plainText.length];
		// Only whole 8-byte TEA blocks are processed: a 16-byte buffer gives two blocks at offsets
		// 0 and 8.
		int numOfBlock = plainText.length / 8;
		for (int i = 0; i < numOfBlock; i ++) {
			encryptor.processBlock(plainText, i*8, encryptedText, i*8);
		}
		
		 Map<String, String> ret = new HashMap<String, String>();
		// A read-only field returns an empty map. An editable one returns lowercase hex with two
		// characters per byte, so 16 encrypted bytes become a 32-character value.
		if (editable) {
			ret.put(configId, new String(new Hex().encode(encryptedText)));
		}
		
		return ret;

	}

	@Override
	public void setValue(Map<String, String> textValues) throws Exception {
		String value = textValues.get(configId);
		
		// A value is loaded only when the encoding is exactly "US-ASCII"; with any other encoding
		// the field and originalValue stay as they were.
		if (value != null && encoding.equals("US-ASCII")) {
			text.setText(value);
			originalValue = value;
		}
	}
}
