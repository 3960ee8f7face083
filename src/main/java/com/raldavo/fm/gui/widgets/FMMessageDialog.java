package com.raldavo.fm.gui.widgets;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

/**
 * A MessageDialog whose open() returns at once, leaving the dialog on screen; the caller closes
 * it later (e.g. by closing its parent shell when the work it announces is done).
 */
public class FMMessageDialog extends MessageDialog {

	public FMMessageDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage,
			String dialogMessage, int dialogImageType, String[] dialogButtonLabels, int defaultIndex) {
		super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType,
				dialogButtonLabels, defaultIndex);
		setBlockOnOpen(false);
	}
}
