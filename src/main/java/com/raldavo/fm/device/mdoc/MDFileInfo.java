/*
 * Pairs a file path with its modification time and a selection flag. Objects sort by modification
 * time, oldest first, so a sorted list runs from oldest to newest file.
 */
package com.raldavo.fm.device.mdoc;

public class MDFileInfo implements Comparable<MDFileInfo> {
	private String fileName; //full path
	private long modTime;	//last modified time
	private boolean selected = false;
	
	public MDFileInfo(String fileName, long time){
		this.fileName = fileName;
		this.modTime = time;
	}
	
	public long getModTime(){
		return this.modTime;
	}
	
	public String getFileName(){
		return this.fileName;
	}
	
	/**
	 * Returns the path, so a caller can record which file it just toggled.
	 */
	public String setSelect(boolean setting){
		this.selected = setting;
		return this.fileName;
	}
	
	public boolean isSelected(){
		return this.selected;
	}

	@Override
	public int compareTo(MDFileInfo mdfi) throws ClassCastException {
		// Compares the longs directly rather than subtracting, so very large times cannot overflow
		// an int result; for example 5 against 9 gives -1.
		if(this.modTime < mdfi.modTime)
			return -1;
		else if(this.modTime > mdfi.modTime)
			return 1;
		else
			return 0;
	}
	
	@Override
	public String toString(){
		return "mTime:" + new Long(modTime).toString() + ", path:" + fileName;
	}
}
