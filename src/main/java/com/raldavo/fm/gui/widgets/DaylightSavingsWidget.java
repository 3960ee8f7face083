/*
 * Builds a two-column group on the given shell holding a label and two bordered multi-line text
 * fields. Only the first field is exposed, through getText.
 */
package com.raldavo.fm.gui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DaylightSavingsWidget {

	private Text text;
	/**
	 * Despite its name this is an editable Text field, placed on the second grid row.
	 */
	private Text label2;
	
	public DaylightSavingsWidget(Shell parent){		
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		Group group = new Group(parent, SWT.SHADOW_ETCHED_IN);
		group.setText("Day light Savings");
		group.setLayout(gridLayout);

		Label label = new Label(group, SWT.NONE);
		label.setText("Enter Timezone");
		label.pack();
		
        text = new Text(group, SWT.MULTI | SWT.BORDER);
        GridData gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.END;
        text.setLayoutData(gridData);
        
		label2 = new Text(group, SWT.MULTI | SWT.BORDER);
		label2.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, false));
		
		// Sizes the group to its preferred size; no layout data is set on the group itself.
		group.pack();
	}
	
	public Text getText(){
		return text;
	}
}
