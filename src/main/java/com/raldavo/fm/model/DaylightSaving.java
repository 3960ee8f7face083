/*
 * Bean holding time zone and daylight saving settings as strings. Each of the main setters
 * captures the old value, assigns the new one and fires a property change through the base class,
 * so bound listeners see both values. Setting a non-blank time zone also recomputes currentTime,
 * which fires a second event after the timeZone event. The two "previous" fields are plain storage
 * and fire no events.
 */
package com.raldavo.fm.model;

import com.raldavo.fm.util.Util;

import org.apache.commons.lang3.StringUtils;

public class DaylightSaving extends AbstractPropertyChangeSupport {

	private String timeZone;
	private Boolean enableDST;
	private String springDate;
	private String springOffset;
	private String fallDate;
	private String fallOffset;
	private String currentTime;
	private String previousTimeZone;
	private boolean previousStateOfDSTFlag;

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(final String timezoneCurrent) {
		// The old value is captured before assignment so the event carries it.
		final String timeZone = this.timeZone;
		this.timeZone = timezoneCurrent;
		firePropertyChange("timeZone", timeZone, timezoneCurrent);
		// Only the text after the first double space is passed to Util.currentTime; for example,
		// "A  B" passes "B". A value with no double space makes index 1 throw
		// ArrayIndexOutOfBoundsException.
		if (StringUtils.isNotBlank(timezoneCurrent)) {
			setCurrentTime(Util.currentTime(timezoneCurrent.split("  ")[1], "EEEE, MMMM dd, yyyy, h:mm aaaa"));
		}
	}
	
	public Boolean getEnableDST() {
		return enableDST;
	}

	public void setEnableDST(final Boolean enableDSTCurrent) {
		final Boolean enableDST = this.enableDST;
		this.enableDST = enableDSTCurrent;
		firePropertyChange("enableDST", enableDST, enableDSTCurrent);
	}

	public String getSpringDate() {
		return springDate;
	}

	public void setSpringDate(final String springDateCurrent) {
		final String springDate = this.springDate;
		this.springDate = springDateCurrent;
		firePropertyChange("springDate", springDate, springDateCurrent);
	}

		public String getSpringOffset() {
		return springOffset;
	}

	public void setSpringOffset(final String springOffsetCurrent) {
		final String springOffset = this.springOffset;
		this.springOffset = springOffsetCurrent;
		firePropertyChange("springOffset", springOffset, springOffsetCurrent);
	}

	public String getFallDate() {
		return fallDate;
	}

	public void setFallDate(final String fallDateCurrent) {
		final String fallDate = this.fallDate;
		this.fallDate = fallDateCurrent;
		firePropertyChange("fallDate", fallDate, fallDateCurrent);
	}

	public String getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(final String currentTimeCurrent) {
		final String currentTime = this.currentTime;
		this.currentTime = currentTimeCurrent;
		firePropertyChange("currentTime", currentTime, currentTimeCurrent);
	}

		public String getFallOffset() {
		return fallOffset;
	}

	public void setFallOffset(final String fallOffsetCurrent) {
		final String fallOffset = this.fallOffset;
		this.fallOffset = fallOffsetCurrent;
		firePropertyChange("fallOffset", fallOffset, fallOffsetCurrent);
	}
	
	/**
	 * @return the previous time zone
	 */
	public String getPreviousTimeZone() {
		return previousTimeZone;
	}

	/**
	 * @param previousTimeZoneCurrent the previous time zone to set
	 */
	public void setPreviousTimeZone(final String previousTimeZoneCurrent) {
		// Unlike the setters above, this one fires no property change.
		this.previousTimeZone = previousTimeZoneCurrent;
	}
	
	/**
	 * @return the previous state of the DST flag
	 */
	public boolean isPreviousStateOfDSTFlag() {
		return previousStateOfDSTFlag;
	}

	/**
	 * @param previousStateOfDSTFlagCurrent the previous state of the DST flag to set
	 */
	public void setPreviousStateOfDSTFlag(final boolean previousStateOfDSTFlagCurrent) {
		// Fires no property change either.
		this.previousStateOfDSTFlag = previousStateOfDSTFlagCurrent;
	}
}
