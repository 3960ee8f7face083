/*
 * Holds the PDF layout of a report: heading, title, count text, orientation, paper type, logo file
 * and sizing, and the column names. The no-argument constructor fills the heading and count text
 * from the dialog message resource, and the logo scale from application properties;
 * ReportCustomSettings then sets the logo file. The full constructor leaves columnSizes unset.
 */
package com.raldavo.fm.io;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.io.Serializable;

public class ReportPDFSettings implements Serializable {
	

    /**
     * Orientation codes; the default constructor uses PORTRAIT.
     */
    static final int PORTRAIT = 0;
    static final int LANDSCAPE = 1;
    private String heading;
    private String title;
    private String countText;
    private int orientation;
    private String paperType;
    private String logoFile;
    private int logoSizing;
    private String[] columnNames;
    private int[] columnSizes;
	/**
	 * Resolved once, when the class loads; the default constructor reads the heading and footer
	 * texts from it.
	 */
	static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
    
    /**
     * Values are stored as given; orientation is not checked against PORTRAIT or LANDSCAPE.
     */
    public ReportPDFSettings(String heading,
            String title,
            String countText,
            int orientation,
            String paperType,
            String logoFile,
            int logoSizing,
            String[] columnNames) {
        this.heading = heading;
        this.title = title;
        this.countText = countText;
        this.orientation = orientation;
        this.paperType = paperType;
        this.logoFile = logoFile;
        this.logoSizing = logoSizing;
        this.columnNames = columnNames;
    }

    public ReportPDFSettings() {
    	// The message key depends on the brand property; for example, brand "X" looks up
    	// "ReportTitle.X".
    	heading = dialogMsgResource.getMessage("ReportTitle." + Util.getApplicationProperties("product.brand"));
		title = "";
		countText = dialogMsgResource.getMessage("ReportFooter");
		orientation = PORTRAIT;
		paperType = "US letter";
		logoFile = "";
		// Integer.valueOf throws NumberFormatException when the property is missing or not
		// numeric, so the constructor fails.
		logoSizing = Integer.valueOf(Util.getApplicationProperties("report.logo.scale"));
		// Default columns when the caller sets none.
		columnNames = new String[] {"SerialNumber", "Test", "DeviceType", "TestDateTime"};
	}

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
    
    public void setColumnNames(String[] columnNames) {
        this.columnNames = columnNames;
    }
    
    public void setTitle(final String title) {
        this.title = title;
    }
    
    public void setCountText(final String countText) {
        this.countText = countText;
    }

    public void setLogoFile(final String logoFile) {
        this.logoFile = logoFile;
    }
    
    public String getHeading() {
        return heading;
    }

    public String getTitle() {
        return title;
    }
    
    public String getCountText() {
        return countText;
    }

    public int getOrientation() {
        return orientation;
    }

    public String getPaperType() {
        return paperType;
    }

    public String getLogoFile() {
        return logoFile;
    }

    public int getLogoSizing() {
        return logoSizing;
    }

    public String[] getColumnNames() {
        return columnNames;
    }
    
    @Override
    public String toString() {
    	// Every name is followed by ", ", so {"A","B"} gives "A, B, "; a null columnNames makes
    	// this loop throw NullPointerException.
    	String columns = "";
    	for (String name : columnNames) {
    		columns += name + ", ";
    	}
        return "heading:" + heading +
        		"\n  title:" + title +
                "\n  logo:" + logoFile +
                "\n  orient:" + orientation +    		
                ", type:" + paperType +
                ", logo size:" + logoSizing +
            		"\ncolumns:" + columns;
    }
}
