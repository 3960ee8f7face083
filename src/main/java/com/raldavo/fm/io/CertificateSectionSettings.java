/*
 * Names a certificate section, holds its segment settings and renders both as multi-line text.
 */
package com.raldavo.fm.io;

import java.io.Serializable;
import java.util.List;

public class CertificateSectionSettings implements Serializable {
	
	List<CertificateSegmentSettings> segments;
	String name;
	
	public CertificateSectionSettings(String name, List<CertificateSegmentSettings> segments) {
		this.name = name;
		// The list is stored as passed, so getSegments returns that same list.
		this.segments = segments;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public List<CertificateSegmentSettings> getSegments() {
		return segments;
	}
	
	@Override
	public String toString() {
		String typeStr = "unsupported";
		String result = "name:"+name;
		// Each segment goes on its own indented line below the name.
		for(CertificateSegmentSettings segment: segments) {
			result += "\n    segment: "+segment.toString();
		}
		return result;
	}
}
