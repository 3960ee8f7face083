/*
 * Holds a report's page orientation, paper type name, logo file and logo print scale as a mutable
 * value object. It is built either from given values or from defaults taken from Report and the
 * application properties.
 */
package com.raldavo.fm.io;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

public class PaperAndLogoSettings {

    /**
     * Orientation codes; setOrientation and the constructor store any int without checking it
     * against these.
     */
    static final int PORTRAIT=0;
    static final int LANDSCAPE=1;
    private int orientation;
    private String paperType; //e.g. A3

    private String logoFile;
    private int logoSizing;     // scale for printing of logo
    static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();


    public PaperAndLogoSettings(int orientation, String paperType, String logoFile, int logoSizing){
      this.orientation=orientation;
      this.paperType=paperType;
      this.logoFile=logoFile;
      this.logoSizing=logoSizing;
    }

    /** creates with default values.
     */
    public PaperAndLogoSettings(){
        this.orientation=PaperAndLogoSettings.PORTRAIT;
        // Assumes Report.getPageTypes() returns at least one entry; the first becomes the default.
        this.paperType=Report.getPageTypes()[0];
        this.logoFile="";
        // The property must hold a decimal integer, e.g. "100" gives 100; anything else makes
        // Integer.valueOf throw NumberFormatException.
        this.logoSizing= Integer.valueOf(Util.getApplicationProperties("report.logo.scale"));
    }
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setLogoFile(String logoFile) {
        this.logoFile = logoFile;
    }
    public void setPaperType(String paperType) {
        this.paperType = paperType;
    }

    public void setLogoSizing(int logoSizing) {
        this.logoSizing = logoSizing;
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

    /**
     * E.g. "logo: orient:0, type:A4, logo size:100" for an empty logo name.
     */
    public String toString(){
        return "logo:"+logoFile+" orient:"+orientation+", type:"+paperType+", logo size:"+ logoSizing;
    }



}
