/*
 * Builds an SWT group in which the user picks a time zone and, for the chosen zone, works out the
 * next daylight-saving transitions and UTC offsets. The constructor wraps every Joda zone ID in a
 * ZoneData, sorts them by standard offset and ID, and fills the drop-down with entries such as
 * "(UTC -05:00)  America/New_York". Each selection, and one call at the end of the constructor,
 * splits the entry on its two spaces and passes the parts to DST. DST writes spring and fall dates
 * and offsets into the binding that IntellidoXDeviceConfigDialog.mapTimeZoneBinding holds for
 * deviceType. Entries and UTC_TIME_ZONE must keep that exact format for DST to find the zone ID.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.gui.sidebar.dialogs.IntellidoXDeviceConfigDialog;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

/**
 * TimeZone selector components and time zone calculation.
 */
public class WVRTimeZoneSelectorWidget {

	/**
	 * Taken once when the class loads, so every offset lookup during sorting and labelling uses
	 * the same instant and the sort order stays consistent.
	 */
	final static long cNow = System.currentTimeMillis();

	/**
	 * Prints an offset as sign, hours, colon and minutes, e.g. +05:30 or -08:00; with a null zero
	 * text a zero offset prints as +00:00, matching UTC_TIME_ZONE.
	 */
	final static DateTimeFormatter cOffsetFormatter =
			new DateTimeFormatterBuilder().appendTimeZoneOffset(null, true, 2, 4).toFormatter();

	private static final ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();

	/**
	 * Default selection; it must equal the drop-down entry for Etc/UTC exactly, two spaces
	 * included, because DST splits it on those spaces to get the ID.
	 */
	public static final String UTC_TIME_ZONE = "(UTC +00:00)  Etc/UTC";

	Group	 DSTGroup;

	private LabeledDropDownWidget dropDown;
	private LabeledCheckBoxWidget enableDSTFlag;
	private Text	 springDate;
	private Text	 springOffset;
	private Text	 fallDate;
	private Text	 fallOffset;
	private Label	 currentTime;
	/**
	 * Key into IntellidoXDeviceConfigDialog.mapTimeZoneBinding that picks the binding DST writes
	 * to.
	 */
	private int deviceType;


	Calendar[] dstTransitions;
	DateTime jodaNewYear;
	int dstSavings;


	public WVRTimeZoneSelectorWidget(Composite topComposite, FMGUIFactory factory, int deviceType) {

		//Initialization
		this.deviceType=deviceType;
		DSTGroup = new Group(topComposite, SWT.NONE);
		DSTGroup.setText(guiMsgResource.getMessage("TimezoneSettings"));
		DSTGroup.setLayout(new GridLayout());
		DSTGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		DSTGroup.setFont(FMGUIFactory.getIXHeadingFont(DSTGroup));


		// One ZoneData per available ID, aliases included; the array is sized from the set, so the
		// loop fills every slot.
		Set<String> idSet = DateTimeZone.getAvailableIDs();
		ZoneData zones[] = new ZoneData[idSet.size()];
		//finds the timezone using the ID
		Iterator<String> it = idSet.iterator();
		int i = 0;
		while (it.hasNext()) {
			String id = it.next();
			zones[i++] = new ZoneData(id, DateTimeZone.forID(id));
		}
		// Orders zones from the most negative standard offset to the most positive, with ties
		// broken as in ZoneData.compareTo.
		Arrays.sort(zones);

		/* prepares all timezones */
		List<String> timeZones = new ArrayList<String>();
		for (int zoneIndex = 0; zoneIndex < zones.length; zoneIndex++) {
			// Two spaces separate the offset from the ID; the selection listener and DST split on
			// exactly that separator.
			timeZones.add("(UTC " + (zones[zoneIndex].getStandardOffsetStr()) + ")  " + zones[zoneIndex].getID());
		}

		//time zone composite part
		Composite timezoneComp = new Composite(DSTGroup, SWT.NONE);
		GridLayout tzLayout = new GridLayout();
		tzLayout.numColumns = 2;
		timezoneComp.setLayout(tzLayout);
		GridData DSTGridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		timezoneComp.setLayoutData(DSTGridData);

		String[] values = timeZones.toArray(new String[0]);
		dropDown = factory.createLabeledDropDown("Timezone", timezoneComp, "TimeZone", values, 250);
		// Shows the UTC entry before any user choice; the call to DST at the end of the
		// constructor reads this text back.
		dropDown.getDropDown().setText(UTC_TIME_ZONE);
		//Add Time Zone listener to get selected timezone
		dropDown.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				Combo combo = (Combo) event.getSource();
				// Splitting "(UTC -05:00)  America/New_York" gives ["(UTC -05:00)",
				// "America/New_York"].
				DST(combo.getText().split("  "));
			}
		});


		// Stops the scrolling of the Timezone combo list
		dropDown.getDropDown().addListener(SWT.MouseWheel, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Cancelling the wheel event keeps the wheel from changing the selected zone while
				// the pointer is over the combo.
				event.doit = false;
			}
		});

		WidgetElements.drawSpacer(timezoneComp);

		// enableDST Flag
		Composite dstFlagComposite = new Composite(timezoneComp, SWT.NONE);
		GridLayout dstFlagLayout = new GridLayout();
		dstFlagLayout.numColumns = 4;
		dstFlagComposite.setLayout(dstFlagLayout);
		GridData dstFlagGridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		dstFlagGridData.widthHint = 300 ;
		dstFlagGridData.horizontalSpan = 2;
		dstFlagComposite.setLayoutData(dstFlagGridData);
		enableDSTFlag = factory.createCheckBox("DaylightSavings", dstFlagComposite,"DaylightSavingsLabel");
		WidgetElements.drawSpacer(timezoneComp);

		// spring forward
		Composite springComposite = new Composite(timezoneComp, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 4;
		springComposite.setLayout(layout);
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.horizontalSpan = 2;
		springComposite.setLayoutData(gridData);

		Label springLabel = new Label(springComposite, SWT.NONE);
		springLabel.setText(guiMsgResource.getMessage("SpringStartTime"));
		GridData springLabelData = new GridData();
		springLabelData.widthHint = 100;
		springLabel.setLayoutData(springLabelData);
		springDate = new Text(springComposite, SWT.BORDER | SWT.SINGLE);
		// Disabled so the date can be shown but not typed in; the other three Text fields below
		// are created the same way.
		springDate.setEnabled(false);

		GridData springDateData = new GridData();
		springDateData.widthHint = 110;
		springDate.setLayoutData(springDateData);

		Label springOffsetLabel = new Label(springComposite, SWT.NONE);
		springOffsetLabel.setText(guiMsgResource.getMessage("OffsetFromUTC"));
		springOffset = new Text(springComposite, SWT.BORDER | SWT.SINGLE);
		springOffset.setEnabled(false);

		GridData springOffsetData = new GridData();
		springOffsetData.widthHint = 60;
		springOffset.setLayoutData(springOffsetData);
		WidgetElements.drawSpacer(timezoneComp);

		// fall back
		Composite fallComposite = new Composite(timezoneComp, SWT.NONE);
		GridLayout fallLayout = new GridLayout();
		fallLayout.numColumns = 4;
		fallComposite.setLayout(fallLayout);
		GridData fallGridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		fallGridData.horizontalSpan = 2;
		fallComposite.setLayoutData(fallGridData);

		Label fallLabel = new Label(fallComposite, SWT.NONE);
		fallLabel.setText(guiMsgResource.getMessage("FallStartTime"));
		GridData fallLabelData = new GridData();
		fallLabelData.widthHint = 100;
		fallLabel.setLayoutData(fallLabelData);

		fallDate = new Text(fallComposite, SWT.BORDER | SWT.SINGLE);
		fallDate.setEnabled(false);

		GridData fallDateData = new GridData();
		fallDateData.widthHint = 110;
		fallDate.setLayoutData(fallDateData);

		Label fallOffsetLabel = new Label(fallComposite, SWT.NONE);
		fallOffsetLabel.setText(guiMsgResource.getMessage("OffsetFromUTC"));
		fallOffset = new Text(fallComposite, SWT.BORDER | SWT.SINGLE);
		fallOffset.setEnabled(false);

		GridData fallOffsetData = new GridData();
		fallOffsetData.widthHint = 60;
		fallOffset.setLayoutData(fallOffsetData);
		WidgetElements.drawSpacer(timezoneComp);

		// current time
		Composite currentTimeComposite = new Composite(timezoneComp, SWT.NONE);
		GridLayout currentTimeLayout = new GridLayout();
		currentTimeLayout.numColumns = 2;
		currentTimeComposite.setLayout(currentTimeLayout);
		GridData currentTimeGridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		currentTimeGridData.horizontalSpan = 2;
		currentTimeGridData.widthHint = 300 ;
		currentTimeComposite.setLayoutData(currentTimeGridData);

		Label currentTimeLabel = new Label(currentTimeComposite, SWT.NONE);
		currentTimeLabel.setText(guiMsgResource.getMessage("CurrentTime"));

		currentTime = new Label(currentTimeComposite, SWT.NONE);
		GridData currentTimeData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		currentTimeData.widthHint = 250;
		currentTime.setLayoutData(currentTimeData);

		WidgetElements.drawSpacer(timezoneComp);

		// Sets the binding values for the default zone so they exist even if the user never
		// changes the selection; currentTime must already be created here because DST writes to
		// it.
		DST(dropDown.getSelectedText().split("  "));
		topComposite.pack();


	}

	/** Wraps a zone ID and its time zone for sorting. */
	private static class ZoneData implements Comparable
	{
		/**
		 * The ID as listed, which may be an alias; getCanonicalID gives the ID of the zone it
		 * resolves to.
		 */
		private final String iID;
		private final DateTimeZone iZone;

		ZoneData(String id, DateTimeZone zone) {
			iID = id;
			iZone = zone;
		}

		public String getID() {
			return iID;
		}

		public String getCanonicalID() {
			return iZone.getID();
		}

		/**
		 * True when the listed ID is not an alias, e.g. Asia/Kolkata but not Asia/Calcutta.
		 */
		public boolean isCanonical() {
			return getID().equals(getCanonicalID());
		}

		
        /**
         * Returns the standard offset as text by walking forward from cNow to an instant outside
         * daylight saving. For America/New_York in July the offset is -4h against a standard -5h,
         * so it steps to the November transition, where both are -5h, and prints -05:00.
         */
        public String getStandardOffsetStr() 
        {
            long millis = cNow;
            while (iZone.getOffset(millis) != iZone.getStandardOffset(millis)) 
            {
                long next = iZone.nextTransition(millis);
                // nextTransition returns its argument when no later transition exists, so this
                // ends the loop and the current offset is printed.
                if (next == millis) {
                    break;
                }
                millis = next;
            }
            return cOffsetFormatter.withZone(iZone).print(millis);
        }

		/** Comparison based on the standard offset. */
		@Override
		public int compareTo(Object obj)
		{
			ZoneData other = (ZoneData) obj;
			// Offsets are read at cNow, the same instant the labels are built from.
			int offset1 = iZone.getStandardOffset(cNow);
			int offset2 = other.iZone.getStandardOffset(cNow);
			if (offset1 < offset2) 
			{
				return -1;
			}
			else if (offset1 > offset2) 
			{
				return 1;
			}
			//Fall back to the ID comparison.
			int result = getCanonicalID().compareTo(other.getCanonicalID());
			// Same offset: order by canonical ID, which keeps all IDs of one zone together.
			if (result != 0) 
			{
				return result;
			}
			// Same canonical zone: the canonical ID sorts before its aliases, and aliases among
			// themselves by listed ID.
			if (isCanonical()) 
			{
				if (!other.isCanonical()) 
				{
					return -1;
				}
			} 
			else if (other.isCanonical()) 
			{
				return 1;
			}
			return getID().compareTo(other.getID());
		}
	}

	/**
	 * Calculates the Daylight Savings transitions and offsets for the selected time zone
	 *
	 * @param  timeZone The selected entry split into the offset part and the zone ID
	 */
	private void DST(String[] timeZone) {
		// timeZone[1] is the zone ID; timeZone[0] is only read for a zone with no transitions.
		DateTimeZone datetimezone = DateTimeZone.forID(timeZone[1]);
		String springUtcOffset = "";
		String fallUtcOffset = "";
		//Finds the next transition
		DateTime[] dstTransitions = new DateTime[2];
		// For a zone without transitions nextTransition returns its argument, so both entries
		// become the current moment and compare equal below.
		dstTransitions[0] = new DateTime(datetimezone.nextTransition(Instant.now().getMillis()), datetimezone);

		//Find the transition after that
		dstTransitions[1] = new DateTime(datetimezone.nextTransition(dstTransitions[0].getMillis()), datetimezone);

		//Displays the DateTime on timezone changes
		currentTime.setText(Util.currentTime(timeZone[1], "EEEE, MMMM dd, yyyy, h:mm aaaa"));

		// Equal entries mean no upcoming transition: both dates become NA and both offsets come
		// from the entry's label text.
		if (dstTransitions[0].equals(dstTransitions[1])) {

			IntellidoXDeviceConfigDialog.mapTimeZoneBinding.get(deviceType).setSpringDate("NA");
			IntellidoXDeviceConfigDialog.mapTimeZoneBinding.get(deviceType).setFallDate("NA");

			String[] split = timeZone[0].split(" ");
			// From "(UTC +00:00)" the second space-separated part is "+00:00)", and dropping the
			// last character leaves "+00:00".
			springUtcOffset = split[1].substring(0, split[1].length() - 1);
			fallUtcOffset = springUtcOffset;

		} else {
			DateTime springDST = null;
			DateTime fallDST = null;

			//Checks for standard time, i.e., DST not effected
			if (datetimezone.isStandardOffset(Instant.now().getMillis())) {
				springDST = dstTransitions[0];
				fallDST = dstTransitions[1];
			} else {
				springDST = dstTransitions[1];
				fallDST = dstTransitions[0];
			}

			int offset = datetimezone.getOffset(springDST.getMillis());
			int offsetStandard = datetimezone.getStandardOffset(springDST.getMillis());

			long dstSavings = Math.abs(Math.abs(offsetStandard) - Math.abs(offset));
			dstSavings = TimeUnit.MILLISECONDS.toHours(dstSavings);

			//FALL DST hours and offset
			int utcOffsetFall = datetimezone.getOffset(fallDST.getMillis());

			// The sign comes from the first character of the decimal millisecond value, so zero
			// and positive offsets both get +.
			String fallOffsetSign = String.valueOf(utcOffsetFall).substring(0, 1);
			if (!fallOffsetSign.equals("-")) {
				fallOffsetSign = "+";
			}
			utcOffsetFall = Math.abs(utcOffsetFall);
			// Splits the absolute offset into whole hours and leftover minutes; -18000000 ms gives
			// 5 hours and 0 minutes, formatted below as " -05:00" with a leading space.
			int utcHourOffsetFall = utcOffsetFall / 3600000;
			utcOffsetFall = utcOffsetFall - ((utcHourOffsetFall * 1000) * 60) * 60;
			int utcMinuteOffsetFall = utcOffsetFall / 60000;

			fallUtcOffset = " " + fallOffsetSign + (utcHourOffsetFall < 10 ? "0" + utcHourOffsetFall : utcHourOffsetFall) +
				":" + (utcMinuteOffsetFall < 10 ? "0" + utcMinuteOffsetFall : utcMinuteOffsetFall);

			// At the spring instant the daylight offset already applies, e.g. -14400000 ms for
			// America/New_York, which gives " -04:00".
			int utcOffsetSpring = datetimezone.getOffset(springDST.getMillis());
			String springOffsetSign = String.valueOf(utcOffsetSpring).substring(0, 1);

			if (!springOffsetSign.equals("-")) {
				springOffsetSign = "+";
			}
			utcOffsetSpring = Math.abs(utcOffsetSpring);
			int utcHourOffsetSpring = utcOffsetSpring / 3600000;
			utcOffsetSpring = utcOffsetSpring - ((utcHourOffsetSpring * 1000) * 60) * 60;
			int utcMinuteOffsetSpring = utcOffsetSpring / 60000;


			springUtcOffset = " " + springOffsetSign
					+ (utcHourOffsetSpring < 10 ? "0" + utcHourOffsetSpring : utcHourOffsetSpring) + ":"
					+ (utcMinuteOffsetSpring < 10 ? "0" + utcMinuteOffsetSpring : utcMinuteOffsetSpring);


			// One second is taken off each transition so the instant still falls under the old
			// offset; New York's spring change at 07:00 UTC becomes 01:59:59 local standard time
			// rather than 03:00 daylight time.
			IntellidoXDeviceConfigDialog.mapTimeZoneBinding.get(deviceType)
					.setSpringDate(Util.formateDate(springDST.minusSeconds(1).toDate(), datetimezone.toTimeZone()));

			IntellidoXDeviceConfigDialog.mapTimeZoneBinding.get(deviceType)
					.setFallDate(Util.formateDate(fallDST.minusSeconds(1).toDate(), datetimezone.toTimeZone()));
		}

		// Both branches end here; offsets from the no-transition branch have no leading space, the
		// computed ones do.
		IntellidoXDeviceConfigDialog.mapTimeZoneBinding.get(deviceType).setSpringOffset(springUtcOffset);
		IntellidoXDeviceConfigDialog.mapTimeZoneBinding.get(deviceType).setFallOffset(fallUtcOffset);

	}

	/**
	 * The constructor creates the four Text fields disabled and DST sends its results to the
	 * binding, not to these fields; callers reach the widgets through these getters.
	 */
	public LabeledDropDownWidget getDropDown() {
		return dropDown;
	}

	public LabeledCheckBoxWidget getEnableDSTFlag() {
		return enableDSTFlag;
	}

	public Text getSpringDate() {
		return springDate;
	}

	public Text getSpringOffset() {
		return springOffset;
	}

	public Text getFallDate() {
		return fallDate;
	}

	public Text getFallOffset() {
		return fallOffset;
	}

	public Label getCurrentTime() {
		return currentTime;
	}

}
