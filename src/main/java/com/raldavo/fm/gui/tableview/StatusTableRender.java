package com.raldavo.fm.gui.tableview;

import com.raldavo.fm.model.ImportLogDetail;
import com.raldavo.fm.util.FMConstants;

import org.eclipse.swt.graphics.Color;

/**
 * Renderer of the Status column of the import log: succeeded imports in green, failed in red.
 */
public class StatusTableRender extends PrototypeTableRender {

	public StatusTableRender(int style) {
		super(style);
	}

	protected Color getStatusColor(String content) {
		if (content.equals(ImportLogDetail.SUCCEEDED)) {
			return FMConstants.Color_Green;
		} else if (content.equals(ImportLogDetail.FAILED)) {
			return FMConstants.Color_Red;
		}
		return null;
	}
}
