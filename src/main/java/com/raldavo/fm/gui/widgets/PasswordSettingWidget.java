/*
 * Shows a numeric setting as a row of 0–9 digit spinners, one per position, with an optional label
 * in front, and exchanges it as a single-entry map keyed by configId. setValue fills the spinners
 * and then records the baseline that isChanged compares the current digits against, so change
 * tracking only means something after setValue has run. Losing focus on any spinner recolors the
 * whole row to show whether it differs from that baseline. Enable requests are tracked per enabler
 * id, so the row stays disabled while any enabler still holds it disabled.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.NameValuePairModel;
import com.raldavo.fm.util.AppUtil;
import com.raldavo.fm.util.FMConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public class PasswordSettingWidget implements NameValuePairModel
{    
    private String configId;
    private String labelText;
    private Composite parent;
    private Spinner[] spinners;
    private boolean isString;
    /**
     * Baseline for isChanged; it stays null until setValue runs, so before then every check
     * reports a change.
     */
    private String originalValue;
    /**
     * Number of digits: sets both the spinner count and the grid column count, so the digits sit
     * in one row.
     */
    private int length;
    /**
     * Enabler ids that currently hold the row disabled; the one-argument setEnable uses the empty
     * id.
     */
    private HashSet<String> disabledConfigIds;
    
    public PasswordSettingWidget(String configId, Composite parent, String labelText, boolean isString, int length) 
    {
        this.configId = configId;
        this.parent = parent;
        this.labelText = labelText;
        this.isString = isString;
        this.length = length;
        disabledConfigIds = new HashSet<String>();
        init();
    }

    
    private void init() 
    {
        if (labelText.length() > 0) 
        {
            Label label = new Label(parent, SWT.NONE);
            label.setText(labelText);
        }
        
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = length;
        composite.setLayout(layout);
        GridData gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = SWT.BEGINNING;
        composite.setLayoutData(gridData);
      
        spinners = new Spinner[length];
        for (int i = 0; i < length; i++) 
        {
            spinners[i] = new Spinner(composite, SWT.BORDER);
            spinners[i].setMinimum(0);
            spinners[i].setMaximum(9);
            // Each spinner has its own listener, but the color goes to all spinners, so the row
            // shows a single state.
            spinners[i].addFocusListener(new FocusAdapter() {

                public void focusLost(FocusEvent event) 
                {
                    if (isChanged()) 
                    {
                        setForeground(FMConstants.DeviceConfigTextChangedColor);
                    }
                    else
                    {
                        setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);
                    }
                }
            });
        }
    }

    protected void setForeground(Color color) 
    {
        for (int i = 0; i < spinners.length; i++) 
        {
            spinners[i].setForeground(color);
        }   
    }


    /**
     * Each spinner holds one digit, so concatenating them left to right keeps leading zeros, e.g.
     * 0, 4, 2 gives "042".
     */
    public Map<String, String> getValue() 
    {
        Map<String, String> map= new HashMap<String, String>();
        String value = "";
        for (int i = 0; i < spinners.length; i++) 
        {
            value = value + spinners[i].getSelection();
        }
        map.put(configId, value);
        return map;
    }

    public void setValue(Map<String, String> value) 
    {
        String password = value.get(configId);
      
        // Text form: character i of the stored string sets spinner i, so the string needs at least
        // length digit characters, e.g. "0423" with length 4 sets 0, 4, 2, 3.
        if (isString) 
        {
            for (int i=0; i < length; i++) 
            {
                spinners[i].setSelection(Integer.valueOf( password.substring(i, i+1)));
            }
        }
        else
        {
            ArrayList<Integer> stringToIntArray = AppUtil.stringToIntArray(password);
            // Numeric form: the parsed digits are right-aligned and the leading spinners
            // zero-filled, e.g. digits [4, 2] with four spinners give zeroCount 2 and the row 0,
            // 0, 4, 2.
            int zeroCount = spinners.length - stringToIntArray.size();
            for (int i = 0; i < zeroCount; i++) 
            {
                spinners[i].setSelection(0);
            }
            
            for (int i = zeroCount; i < spinners.length; i++) 
            {
                spinners[i].setSelection(stringToIntArray.get(i - zeroCount));
            }
        }
        // Text form is kept exactly as received, numeric form as the zero-filled spinner text;
        // isChanged compares the spinner text against this string.
        originalValue = isString ? password : getValue().get(configId);
    }
    
    /**
     * The listener goes on every spinner, so it fires for focus changes on any single digit.
     */
    public void addFocusListener(FocusListener listener) 
    {
        for (int i = 0; i < spinners.length; i++) 
        {
            spinners[i].addFocusListener(listener);
        }
    }
    
    public boolean isChanged() 
    {
        String value = "";
        for (int i = 0; i < spinners.length; i++) 
        {
            value = value + spinners[i].getSelection();
        }
        while (value.length() < length) 
        {
            value = "0" + value;
        }
        
        return !value.equals(originalValue);
    }
    
    @Override
    public void setEnable(boolean enabled, String enablerConfigId) 
    {
        if (!enabled) 
        {
            disabledConfigIds.add(enablerConfigId);
        }
        else
        {
            disabledConfigIds.remove(enablerConfigId);
        }
        
        // The first spinner stands for the row because enable changes all spinners together. An
        // enabled row takes the request directly; a disabled row is re-enabled only once no
        // enabler still holds it, e.g. A and B disable, A enables and the row stays off, B enables
        // and it turns on.
        if (spinners[0].isEnabled()) 
        {
            enable(enabled);
        }
        else if (disabledConfigIds.isEmpty())
        {
            enable(enabled);
        }
    }
    
    private void enable(boolean enable)
    {
    	for (int i = 0; i < spinners.length; i++) 
        {
            spinners[i].setEnabled(enable);
        }
    }

    public void setEnable(boolean enabled) 
    {
        setEnable(enabled, "");
    }
}
