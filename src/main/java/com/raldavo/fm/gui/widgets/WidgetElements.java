package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * WidgetElements class is used for re-usable widgets. This class has static methods to return reusable widgets
 *
 */
public class WidgetElements {

	/** Reference of the MessageResourceFactory class */
	private static final ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();
	
	/**
	 * Creates simple label.
	 * @param parent Parent composite
	 * @param message Key for the message 
	 * @return Returns simple label
	 */
	public static Label createLabel(Composite parent,String message){
		// The shorter overloads pass 0 for each missing argument, and 0 means the GridData default
		// is kept.
		return createLabel(parent,message,0);
	}
	
	/**
	 * Creates simple label with horizontal indent.
	 * @param parent Parent composite
	 * @param message Key for the message 
	 * @param horizontalIndent horizontal indent specified amount of horizantal space
	 * @return Returns label with horizantal indent.
	 */
	public static Label createLabel(Composite parent,String message,int horizontalIndent){
		return createLabel(parent,message,horizontalIndent,0);
	}
	
	/**
	 * Creates simple label with horizontal indent and width.
	 * @param parent Parent composite
	 * @param message Key for the message 
	 * @param horizontalIndent horizontal indent specified amount of horizantal space
	 * @param width Width for label
	 * @return Returns label with horizontal indent and width.
	 */
	public static Label createLabel(Composite parent,String message,int horizontalIndent,int width){
		return createLabel(parent,message,horizontalIndent,width,0);
	}
	
	/**
	 * Creates simple label with horizontal indent, width and horizontalAlignment.
	 * @param parent Parent composite
	 * @param message Key for the message 
	 * @param horizontalIndent horizontal indent specified amount of horizantal space
	 * @param width Width for label
	 * @param horizonatalAlignment Horizontal alignment
	 * @return Returns label
	 */
	public static Label createLabel(Composite parent,String message,int horizontalIndent,int width,int horizonatalAlignment){
		return createLabel(parent,message,horizontalIndent,width,horizonatalAlignment,0);
	}
	
	/**
	 * Creates simple label.
	 * @param parent Parent composite
	 * @param message Key for the message 
	 * @param indent Horizontal indent specified amount of horizantal space
	 * @param width Width for label
	 * @param horizonatalAlignment Horizontal Alignment
	 * @param horizonatalSpan Horizontal span
	 * @return Returns label.
	 */
	public static Label createLabel(Composite parent,String message,int indent,int width,int horizonatalAlignment,int horizonatalSpan)
	{
		// These GridData settings take effect only when parent uses a GridLayout.
		Label label = new Label(parent,SWT.NONE);	
		// message is a key looked up in the GUI message resource, not the text shown.
		label.setText(guiMsgResource.getMessage(message));
		GridData gridData = new GridData();
		// The label always grabs excess horizontal space, whatever the other arguments are.
		gridData.grabExcessHorizontalSpace=true;
		// Only positive values are applied. A value of 0 or below leaves the GridData default, so
		// widthHint stays SWT.DEFAULT and horizontalSpan stays 1.
		if(indent > 0)
			gridData.horizontalIndent = indent;
		if(width > 0)
			gridData.widthHint = width;
		if(horizonatalAlignment > 0)
			gridData.horizontalAlignment = horizonatalAlignment;
		if(horizonatalSpan > 0)
			gridData.horizontalSpan = horizonatalSpan;
		label.setLayoutData(gridData);
		return label;
	}
	
	/**
	 * Creates label.
	 * @param parent Parent composite
	 * @param message Key for the message 
	 * @param horizontalIndent horizontal indent specified amount of horizantal space
	 * @param verticalIndent vertical indent specified amount of vertical space
	 * @param width Width for label
	 * @return Returns label
	 */
	public static Label createWrappedLabel(Composite parent,String message,int horizontalIndent,int verticalIndent,int width){
		return createWrappedLabel(parent,message,horizontalIndent,verticalIndent,width,0);
	}
	
	/**
	 * Creates label.
	 * @param parent Parent composite
	 * @param message Key for the message 
	 * @param horizontalIndent horizontal indent specified amount of horizantal space
	 * @param verticalIndent vertical indent specified amount of vertical space
	 * @param width Width for label
	 * @param horizontalSpan Horizontal span
	 * @return Returns label.
	 */
	public static Label createWrappedLabel(Composite parent,String message,int horizontalIndent,int verticalIndent,int width,int horizontalSpan){
		// Height 0 leaves heightHint unset.
		return createWrappedLabel(parent,message,horizontalIndent,verticalIndent,width,0,horizontalSpan);
	}
	
	/**
	 * Creates label.
	 * @param parent Parent composite
	 * @param message Key for the message 
	 * @param horizontalIndent horizontal indent specified amount of horizantal space
	 * @param verticalIndent vertical indent specified amount of vertical space
	 * @param width Width for label
	 * @param height Height for label
	 * @param horizontalSpan Horizontal span
	 * @return Returns label.
	 */
	public static Label createWrappedLabel(Composite parent,String message,int horizontalIndent,int verticalIndent,
			int width,int height,int horizontalSpan)
	{
		// SWT.WRAP breaks lines only when the label's width is bounded, and a positive width
		// supplies that bound.
		Label label = new Label(parent,SWT.WRAP);	
		label.setText(guiMsgResource.getMessage(message));
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace=true;
		// As in createLabel, only positive values override the GridData defaults.
		if(horizontalIndent > 0)
			gridData.horizontalIndent = horizontalIndent;
		if(verticalIndent > 0)
			gridData.verticalIndent = verticalIndent;
		if(width > 0)
			gridData.widthHint = width;
		if(height > 0)
			gridData.heightHint = height;
		if(horizontalSpan > 0)
			gridData.horizontalSpan = horizontalSpan;
		label.setLayoutData(gridData);
		return label;
	}
	
	/**
	 * Creates spacer
	 * @param parent Parent composite
	 */
	public static void drawSpacer(Composite parent)
	{
		// The default spacer spans 3 columns.
		drawSpacer(parent,3);
	}
	
	/**
	 * Creates spacer
	 * @param parent Parent composite
	 * @param horizontalSpan Horizontal span
	 */
	public static void drawSpacer(Composite parent,int horizontalSpan)
	{
		// A horizontal separator line that fills the full width of its cell.
		Label spacer = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = horizontalSpan;
		spacer.setLayoutData(gridData);
	}
	
	/**
	 * Sets text for label
	 * @param label Label
	 * @param message Key for the message 
	 */
	public static void setText(Label label,String message){
		// message is a resource key, and the label shows the text looked up for it.
		label.setText(guiMsgResource.getMessage(message));
	}
	
	/**
	 * Creates label with the text directly instead of key from the language file. 
	 * @param parent Parent composite
	 * @param message text for the label 
	 * @param horizontalIndent horizontal indent specified amount of horizantal space
	 * @param verticalIndent vertical indent specified amount of vertical space
	 * @param width Width for label
	 * @param horizontalSpan Horizontal span
	 * @return Returns label.
	 */
	public static Label createWrappedLabelWithDirectText(Composite parent,String message,int horizontalIndent,int verticalIndent,int width,int horizontalSpan){
		// Height 0 leaves heightHint unset.
		return createWrappedLabelWithDirectText(parent,message,horizontalIndent,verticalIndent,width,0,horizontalSpan);
	}
	
	/**
	 * Creates label with text directly instead of key from the language file.
	 * @param parent Parent composite
	 * @param message text for the label 
	 * @param horizontalIndent horizontal indent specified amount of horizantal space
	 * @param verticalIndent vertical indent specified amount of vertical space
	 * @param width Width for label
	 * @param height Height for label
	 * @param horizontalSpan Horizontal span
	 * @return Returns label.
	 */
	public static Label createWrappedLabelWithDirectText(Composite parent,String message,int horizontalIndent,
			int verticalIndent, int width, int height, int horizontalSpan)
	{
		Label label = new Label(parent,SWT.WRAP);	
		// The text is set as given, with no resource lookup.
		label.setText(message);
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace=true;
		if(horizontalIndent > 0)
			gridData.horizontalIndent = horizontalIndent;
		if(verticalIndent > 0)
			gridData.verticalIndent = verticalIndent;
		if(width > 0)
			gridData.widthHint = width;
		if(height > 0)
			gridData.heightHint = height;
		if(horizontalSpan > 0)
			gridData.horizontalSpan = horizontalSpan;
		
		label.setLayoutData(gridData);
		return label;
	}

}
