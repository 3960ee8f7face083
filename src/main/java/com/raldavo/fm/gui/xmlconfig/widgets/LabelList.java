/*
 * Shows strings as bold labels in an SWT composite with a grid layout. buildFromXML calls addLabel
 * once per string, and each call adds a column and re-lays out.
 */
package com.raldavo.fm.gui.xmlconfig.widgets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class LabelList extends MCConfigComposite
{
	protected List<Label> labels = new ArrayList<Label>();
	protected GridLayout labelsListLayout = new GridLayout();
	
	protected static int defaultOptionColumnWidths = 40;
	
	/**
	 * Always returns a new, empty map, so this control contributes no name-value pairs.
	 */
	public HashMap<String, String> getNVPOutput()
	{
		HashMap<String, String> resultNVPVars = new HashMap<String, String>();
		return resultNVPVars;
	}

	public LabelList(Composite parent, int style)
	{
		super(parent, style);
		labelsListLayout.numColumns = 2;
		setLayout(labelsListLayout);
		createContents();
	}

	public static LabelList buildFromXML(Composite parent, String[] labels)
	{
		LabelList control = new LabelList(parent, 1);
		for(String labelText : labels)
		{
			control.addLabel(labelText);
		}
		return control;
	}
	
	public void addLabel(String labelText)
	{
		Label l = new Label(this, 1);
		// Each label owns its font, and the listener frees it when the label is disposed, as SWT
		// fonts hold system resources.
		final Font font = new Font(getDisplay(), "Arial", 8, SWT.BOLD);
		l.setFont(font);
		l.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e)
			{
				font.dispose();
			}
		});
		l.setText(labelText);
		// Columns start at two and grow by one per label, so three labels give five columns and
		// all stay on one row.
		labelsListLayout.numColumns++;
		layout();
	}

	protected void createContents()
	{
	}
	
	public void dispose()
	{
		super.dispose();
	}

	protected void checkSubclass()
	{
		// Disable the check that prevents subclassing of SWT components
	}
	
	public static int getDefaultOptionColumnWidths()
	{
		return defaultOptionColumnWidths;
	}

	/**
	 * Writes the static field, so the new width applies to every instance, not only this one.
	 */
	public void setDefaultOptionColumnWidths(int defaultOptionColumnWidths)
	{
		LabelList.defaultOptionColumnWidths = defaultOptionColumnWidths;
	}
}
