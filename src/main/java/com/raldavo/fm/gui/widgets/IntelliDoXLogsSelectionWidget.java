/*
 * Builds a group of four check boxes for choosing which log kinds to fetch, plus a button that
 * checks or unchecks all of them together. Each box stores its log code as widget data, so
 * getLoglist returns codes rather than labels, and setLoglist matches codes back to boxes.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class IntelliDoXLogsSelectionWidget {

	private static final ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
	private static ResourceLocator guiMessageResource = MessageResourceFactory.getGUIMessageResource();

	private Button[] buttons;
	private String[] logs;
	/**
	 * Starts false, so the first press checks every box. It does not follow manual changes, so
	 * after the user checks all boxes by hand, the next press still checks them all.
	 */
	private boolean selectUnselectAll;

	public IntelliDoXLogsSelectionWidget(Composite parent) {
		Group logsSelectionComp = new Group(parent, SWT.NONE);
		logsSelectionComp.setLayout(new GridLayout());
		logsSelectionComp.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		logsSelectionComp.setText(dialogMessageResource.getMessage("SelectLogs"));

		Button allButton = new Button(logsSelectionComp, SWT.NONE);
		allButton.setText(dialogMessageResource.getMessage("CheckUncheckAll"));

		buttons = new Button[4];

		String[] text = {
				guiMessageResource.getMessage("logView.BumpCalResultsTreeItem"),
				guiMessageResource.getMessage("logView.EventLogsTreeItem"),
				dialogMessageResource.getMessage("Detectordatalogs"),
				dialogMessageResource.getMessage("IntelliDoXdatalogs")
		};

		// Codes are index-aligned with the label array and the buttons, so code i belongs to box
		// i.
		logs = new String[] { "tsr", "evl", "dal", "xdal" };
		for (int i = 0; i < buttons.length; i++) {
			buttons[i] = new Button(logsSelectionComp, SWT.CHECK);
			buttons[i].setText(text[i]);
			buttons[i].setData(logs[i]);
		}

		allButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				selectUnselectAll = !selectUnselectAll;

				for(int i = 0; i<buttons.length; i++) {
					buttons[i].setSelection(selectUnselectAll);
				}

			}


		});
	}

	/**
	 * Returns codes in box order, for example ["tsr", "xdal"] when the first and last boxes are
	 * checked.
	 */
	public List<String> getLoglist(){
		ArrayList<String> logsList = new ArrayList<String>();

		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i].getSelection()) {
				logsList.add((String) buttons[i].getData());
			}
		}

		return logsList;
	}

	/**
	 * Only ever checks boxes; a box whose code is not in the list keeps its current state.
	 */
	public void setLoglist(List<String> logList){

		for (int i = 0; i < buttons.length; i++) {
			if(logList.contains(logs[i])) {
				buttons[i].setSelection(true);
			}
		}
	}




}
