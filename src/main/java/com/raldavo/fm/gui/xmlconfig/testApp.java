/*
 * Counts how often each character appears in a fixed sample string and prints the characters seen
 * exactly once; main runs only this count. A separate path, open, calls createContents to build an
 * SWT shell, loads an XML-described configuration GUI into it through ConfigBuilder, attaches a
 * MicroClipGuiModel, and then runs the event loop until the shell is disposed.
 */
package com.raldavo.fm.gui.xmlconfig;

import com.raldavo.fm.gui.device.MicroClipGuiModel;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class testApp {

	static Logger log = Logger.getLogger("testApp");
	
	protected Shell shell;

	/**
	 * Run the character count demo
	 * @param args
	 */
	public static void main(String args[]) {
		try {
			testApp window = new testApp();
			// Any exception is logged rather than rethrown, so main returns normally.
			window.myPOC();
		} catch (Exception e) {
			log.error("Error: ",e);
		}
	}

	/**
	 * Open the window
	 */
	public void open() {
		Display display = Display.getDefault();
		// createContents must run first because it assigns shell, which the next lines use.
		createContents();
		
		shell.open();
		shell.layout();
		// Dispatches pending events, sleeps when none remain, and returns once the shell is
		// disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Create contents of the window
	 */
	protected void createContents() {
		shell = new Shell();
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 0;
		gridLayout.numColumns = 2;
		shell.setLayout(gridLayout);
		shell.setSize(500, 375);
		shell.setText("SWT Application");
		
		ConfigBuilder xmlConfig = new ConfigBuilder(shell);
		try {
			// A load failure is only logged; the model and the Save button are still created
			// afterwards.
			xmlConfig.initConfigGui("com/raldavo/fm/gui/xmlconfig/MCConfigGui.xml");
		} catch (Exception e) {
			log.error("Error: ",e);
		}
		
		new MicroClipGuiModel(xmlConfig);

		Button save = new Button(shell, SWT.NONE);
		save.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
			}
		});
		save.setText("Save");
		
	}
	/**
	 * Print the characters that occur exactly once in a sample string
	 */
	public void myPOC() {
		String str="ALEXSAMPLEWENTFORTEST";
		char c[]=str.toCharArray();
		Map<Character,Integer> result=new HashMap<Character, Integer>();
		// Example: L appears twice in the sample, so it is not printed, while X appears once and
		// is printed with count 1.
		for(char ch:c){
			if(result.containsKey(ch)){
				int count=result.get(ch);
				count=count+1;
				result.put(ch, count);
			}
			else{
				result.put(ch, 1);
			}
		}
		// HashMap iteration order is unspecified, so the printed characters need not follow their
		// order in the string.
		for(Map.Entry<Character, Integer>e:result.entrySet()){
			if(e.getValue()==1){
				System.out.println("Character is:"+e.getKey());
				System.out.println("count is:"+e.getValue());
			}
		}
}
}
