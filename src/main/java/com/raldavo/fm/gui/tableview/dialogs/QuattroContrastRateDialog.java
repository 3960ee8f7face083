/*
 * Shows a modal dialog for reading and adjusting the device's display contrast. The constructor
 * reads property A011 through the factory proxy for the given port and decodes it into
 * contrastRate before any widgets exist. init maps that value onto a 0 to 100 scale, with Lighter
 * and Darker buttons that each move it one step. "change contrast" converts the scale back and
 * writes A011, and "continue" sends A0EF and closes the shell. open builds the shell and runs the
 * event loop until the shell is disposed.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.QuattroDataRetrieverImpl;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;

public class QuattroContrastRateDialog extends BaseDialog {
	/**
	 * Raw value decoded from A011. It stays 0 if any decode step fails, and init then treats that
	 * as the bottom of the scale.
	 */
	private int contrastRate;
	Logger log = Logger.getLogger("QuattroContrastRateDialog");
	
	public QuattroContrastRateDialog(Shell parent, int style, String portNumber) throws FMApplicationException {
		super(parent, style);
		
		QuattroDataRetrieverImpl retriever = new QuattroDataRetrieverImpl();
		
		String[] properties = { "A011" };
		Map<String, String> map = AOPFactory.getQuattroFactoryProxy(retriever, portNumber).getProperties(properties);
		
		try{
            // The property text is hex, and its ASCII bytes are passed to Util.getIntFromHexText
            // to get the int.
            contrastRate = Util.getIntFromHexText(map.get("A011").getBytes("US-ASCII"));
		}
		catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		} 
        catch (DecoderException e) {
        	log.error("Error: ", e);
		}
		catch (IOException e) {
			log.error("Error: ", e);
		}
	}
	
	protected void init() {
		selectSH = new Shell(getParent().getShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		
		GridLayout gridLayout = new GridLayout();
        selectSH.setLayout(gridLayout);
        selectSH.setText("Quattro Contrast Adjustment");
        
        Label greyText = new Label(selectSH, SWT.NONE);
        greyText.setText("Contrast Rate");
        // SWT fonts are not freed by garbage collection, so this one is disposed together with the
        // label that uses it.
        final Font boldFont = new Font(selectSH.getDisplay(), "Arial", 8, SWT.BOLD);
        greyText.setFont(boldFont);
        greyText.addDisposeListener(new DisposeListener(){
			public void widgetDisposed( DisposeEvent event ){
				boldFont.dispose();
			}
        });
        greyText.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
        
        Composite page1 = new Composite(selectSH, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        page1.setLayout(layout);
        
        Button lighterButton = new Button(page1, SWT.NONE);
        lighterButton.setText("Lighter");
        
        final Scale slider = new Scale(page1, SWT.HORIZONTAL | SWT.BORDER);
        slider.setMinimum(0);
        slider.setMaximum(100);
        slider.setIncrement(5);
        
        // the device stores the contrast as 10000 plus 30 per slider step
        int cr = contrastRate - 10000;
        if(cr < 0)
        	cr = 0;
        
        slider.setSelection(cr / 30);
        
        lighterButton.addSelectionListener(new SelectionAdapter(){ 
			@Override 
			public void widgetSelected( SelectionEvent event ){ 
				// Each click moves the scale one step, which is 30 in the stored value.
				slider.setSelection(slider.getSelection() - 1);
			}
        });
        
        Button darkerButton = new Button(page1, SWT.NONE);
        darkerButton.setText("Darker");
        
        darkerButton.addSelectionListener(new SelectionAdapter(){ 
			@Override 
			public void widgetSelected( SelectionEvent event ){ 
				slider.setSelection(slider.getSelection() + 1);
			}
        });
      
      Composite page2 = new Composite(selectSH, SWT.NONE);
      GridLayout g2 = new GridLayout();
      g2.numColumns = 2;
      page2.setLayout(g2);
      page2.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
      
      Button changeButton = new Button(page2, SWT.NONE);
      changeButton.setText("change contrast");
      
      changeButton.addSelectionListener(new SelectionAdapter(){ 
		  @Override 
		  public void widgetSelected( SelectionEvent event ){ 
			  QuattroDataRetrieverImpl retriever = new QuattroDataRetrieverImpl();
			  // Reverses the mapping in init: step 10 gives 10000 + 300 = 10300, which is
			  // converted by getShortInC, hex-encoded and written as A011.
			  int value = (slider.getSelection() * 30) + 10000; 
		      
	          HashMap<String, String> commands = new HashMap<String, String>();   
	          commands.put("A011", new String(Hex.encodeHex(Util.getShortInC(value))));  
	             
	          try{
	        	  // Writing does not close the dialog, so the user can try several settings before
	        	  // pressing continue.
	        	  AOPFactory.getQuattroProxy(retriever).setFileToDeviceAndSetCommand((byte) -128, null, null, commands);    	
	          } 
	          catch (FMApplicationException e){
	        	  ApplicationExceptionHandler.handle(selectSH, e);
			}
		  }
      });
      
      Button okButton = new Button(page2, SWT.NONE);
      okButton.setText("continue");
      
      okButton.addSelectionListener(new SelectionAdapter(){ 
		  @Override 
		  public void widgetSelected( SelectionEvent event ){ 
			  QuattroDataRetrieverImpl retriever = new QuattroDataRetrieverImpl();
		      
	          HashMap<String, String> commands = new HashMap<String, String>();   
	          // A0EF is sent with an empty value. The shell closes only if the write succeeds;
	          // otherwise the error is shown and the dialog stays open.
	          commands.put("A0EF", "");  
	             
	          try{
	        	  AOPFactory.getQuattroProxy(retriever).setFileToDeviceAndSetCommand((byte) -128, null, null, commands);  
	        	  selectSH.close();
	          } 
	          catch (FMApplicationException e){
	        	  ApplicationExceptionHandler.handle(selectSH, e);
			}
		  }
      });
    
    selectSH.layout();
    selectSH.pack();
	}
	
    public String open() { 	
        display = getParent().getDisplay();
        
        init();

        selectSH.open();
        selectSH.layout();
        // The loop keeps open from returning until the shell is disposed, either through continue
        // or the window trim. The return value is always null.
        while (!selectSH.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return null;
    }
}
