/*
 * Builds an SWT group where the user picks a time zone from a combo that lists every Joda-Time
 * zone ID, sorted by standard offset, and then sees that zone's next two daylight-saving
 * transitions, the UTC offsets after them, and the zone's current time. getValues builds the combo
 * entries through ZoneData, each shaped as "(UTC offset)  id", and DST splits an entry on the two
 * spaces to get the id back. The constructor lays out the controls, selects UTC, and runs DST
 * once; each later combo selection runs DST again. For device types BC and WR, DST writes its
 * dates and offsets into the binding stored for that type in
 * IntellidoXDeviceConfigDialog.mapTimeZoneBinding instead of into this widget's text fields.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.device.Devices;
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

public class TimeZoneSelectorWidget {
	/**
	 * Read once when the class loads, so every offset label and every sort comparison uses the
	 * same instant; a clock read per call could order zones differently on either side of a
	 * transition during one sort.
	 */
	static final long cNow = System.currentTimeMillis();

	/**
	 * Prints the zone's offset with a colon, always showing hours and minutes and adding seconds
	 * or millis only when they are non-zero, for example "+05:30"; with no zero-offset text, UTC
	 * prints as "+00:00".
	 */
	static final DateTimeFormatter cOffsetFormatter = new DateTimeFormatterBuilder()
			.appendTimeZoneOffset(null, true, 2, 4).toFormatter();

	private static final ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();

	/**
	 * Has the same shape as an entry from getValues, so splitting it on two spaces gives "Etc/UTC"
	 * as the zone id.
	 */
	public static final String UTC_TIME_ZONE = "(UTC +00:00)  Etc/UTC";
	Group DSTGroup;
	private LabeledDropDownWidget dropDown;
	private LabeledCheckBoxWidget enableDSTFlag;
	private Text springDate;
	private Text springOffset;
	private Text fallDate;
	private Text fallOffset;
	private Label currentTime;
	private int deviceType; 
	Calendar[] dstTransitions;
	DateTime jodaNewYear;
	int dstSavings;


	public TimeZoneSelectorWidget(Composite topComposite, FMGUIFactory factory,int deviceType) {
		this.deviceType=deviceType;         
		DSTGroup=new Group(topComposite,SWT.NONE);
		DSTGroup.setText(guiMsgResource.getMessage("TimezoneSettings"));
		DSTGroup.setLayout(new GridLayout());
		DSTGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		DSTGroup.setFont(FMGUIFactory.getIXHeadingFont(DSTGroup));

		final Composite timezoneComp = new Composite(DSTGroup, SWT.NONE);
		GridLayout tzLayout = new GridLayout();    
		tzLayout.numColumns = 2;
		timezoneComp.setLayout(tzLayout);    
		GridData DSTGridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		timezoneComp.setLayoutData(DSTGridData);

		String[] values = getValues(); 
		dropDown = factory.createLabeledDropDownWithoutTranslation("Timezone",timezoneComp,"TimeZone",values,250);

		// Setting default time zone
		dropDown.getDropDown().setText(UTC_TIME_ZONE);

		// Splitting the selected entry on two spaces yields {"(UTC +05:30)", "Asia/Kolkata"}; DST
		// takes the id from index 1 and, for zones without transitions, the offset from index 0.
		dropDown.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent event){
				Combo source = (Combo)event.getSource();
				DST(source.getText().split("  "));
			}
		});

		dropDown.getDropDown().addListener(SWT.MouseWheel, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// block the mouse wheel from changing the selected time zone
				event.doit = false;
			}
		});

		Composite dstFlagComposite = new Composite(timezoneComp, SWT.NONE);
		GridLayout dstFlagLayout = new GridLayout();    
		dstFlagLayout.numColumns = 4;
		dstFlagComposite.setLayout(dstFlagLayout);    
		GridData dstFlagGridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		dstFlagGridData.widthHint=300;
		dstFlagGridData.horizontalSpan = 2;
		dstFlagComposite.setLayoutData(dstFlagGridData);
		enableDSTFlag = factory.createCheckBox("DaylightSavings", dstFlagComposite,"DaylightSavingsLabel");

		Composite springComposite = new Composite(timezoneComp, SWT.NONE);
		GridLayout layout = new GridLayout();    
		layout.numColumns = 4;
		springComposite.setLayout(layout);    
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.horizontalSpan = 2;
		springComposite.setLayoutData(gridData);

		Label springLabel = new Label(springComposite, SWT.NONE);
		springLabel.setText(guiMsgResource.getMessage("SpringStartTime"));
		GridData springLabelData=new GridData();
		springLabelData.widthHint=100;
		springLabel.setLayoutData(springLabelData);

		// The date and offset fields are disabled and only display what DST computes.
		springDate = new Text(springComposite,SWT.BORDER|SWT.SINGLE);
		springDate.setEnabled(false);
		GridData springDateData=new GridData();
		springDateData.widthHint=110;
		springDate.setLayoutData(springDateData);

		Label springOffsetLabel = new Label(springComposite, SWT.NONE);
		springOffsetLabel.setText(guiMsgResource.getMessage("OffsetFromUTC"));

		springOffset = new Text(springComposite,SWT.BORDER|SWT.SINGLE);
		springOffset.setEnabled(false);
		GridData springOffsetData=new GridData();
		springOffsetData.widthHint=60;
		springOffset.setLayoutData(springOffsetData);


		Composite fallComposite = new Composite(timezoneComp, SWT.NONE);
		GridLayout fallLayout = new GridLayout();    
		fallLayout.numColumns = 4;
		fallComposite.setLayout(fallLayout);    
		GridData fallGridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		fallGridData.horizontalSpan = 2;
		fallComposite.setLayoutData(fallGridData);

		Label fallLabel = new Label(fallComposite, SWT.NONE);
		fallLabel.setText(guiMsgResource.getMessage("FallStartTime"));
		GridData fallLabelData=new GridData();
		fallLabelData.widthHint=100;
		fallLabel.setLayoutData(fallLabelData);

		fallDate = new Text(fallComposite, SWT.BORDER|SWT.SINGLE);
		fallDate.setEnabled(false);
		GridData fallDateData=new GridData();
		fallDateData.widthHint=110;
		fallDate.setLayoutData(fallDateData);

		Label fallOffsetLabel = new Label(fallComposite, SWT.NONE);
		fallOffsetLabel.setText(guiMsgResource.getMessage("OffsetFromUTC"));

		fallOffset = new Text(fallComposite,SWT.BORDER|SWT.SINGLE);
		fallOffset.setEnabled(false);
		GridData fallOffsetData=new GridData();
		fallOffsetData.widthHint=60;
		fallOffset.setLayoutData(fallOffsetData);


		Composite currentTimeComposite = new Composite(timezoneComp, SWT.NONE);
		GridLayout currentTimeLayout = new GridLayout();    
		currentTimeLayout.numColumns = 2;
		currentTimeComposite.setLayout(currentTimeLayout);    
		GridData currentTimeGridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		currentTimeGridData.horizontalSpan = 2;
		currentTimeGridData.widthHint=300;
		currentTimeComposite.setLayoutData(currentTimeGridData);

		Label currentTimeLabel = new Label(currentTimeComposite, SWT.NONE);
		currentTimeLabel.setText(guiMsgResource.getMessage("CurrentTime"));

		currentTime = new Label(currentTimeComposite,SWT.NONE);		
		GridData currentTimeData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		currentTimeData.widthHint=250;
		currentTime.setLayoutData(currentTimeData);

		// set time zone values
		DST(dropDown.getSelectedText().split("  "));

		// Pack runs last, after DST has filled in the initial values.
		topComposite.pack();
	}

	/**
	 * Wraps each available zone ID in a ZoneData, sorts them with ZoneData.compareTo, and formats
	 * each one with its standard offset, giving an entry such as "(UTC -05:00)  America/New_York";
	 * an empty ID set gives an empty array.
	 */
	public static String[] getValues(){
		Set<String> idSet = DateTimeZone.getAvailableIDs();

		// The array is sized to the ID set, and the loop below fills every slot exactly once.
		ZoneData[] zones = new ZoneData[idSet.size()];
		int i=0;

		for (Iterator<String> it=idSet.iterator(); it.hasNext(); ) {
			String id = it.next();
			zones[i++] = new ZoneData(id, DateTimeZone.forID(id));
		}

		Arrays.sort(zones);

		List<String> timeZones = new ArrayList<String>();

		for (i=0; i<zones.length; i++) {
			// two spaces separate offset and id so the entry can be split later
			timeZones.add("(UTC "+zones[i].getStandardOffsetStr()+")  "+zones[i].getID());
		}

		return timeZones.toArray(new String[0]);
	}

	/**
	 * Pairs a zone ID with the zone built from it; for an alias ID, the zone's own ID is the
	 * canonical one, so the two IDs differ and isCanonical is false.
	 */
	private static class ZoneData implements Comparable {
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

		public boolean isCanonical() {
			return getID().equals(getCanonicalID());
		}

		/**
		 * Starts at cNow and, while daylight time is in effect, moves to the next transition, so
		 * the printed offset is the standard one; for a zone with standard +01:00 in daylight time
		 * +02:00 at cNow, it moves to the transition back and prints "+01:00". If nextTransition
		 * returns the same instant, there are no more transitions and the offset at that instant
		 * is printed.
		 */
		public String getStandardOffsetStr() {
			long millis = cNow;
			while (iZone.getOffset(millis) != iZone.getStandardOffset(millis)) {
				long next = iZone.nextTransition(millis);
				if (next == millis) {
					break;
				}
				millis = next;
			}
			return cOffsetFormatter.withZone(iZone).print(millis);
		}

		/**
		 * Orders zones by standard offset at cNow, then by canonical ID, puts the canonical entry
		 * before its aliases, and finally orders by the raw ID; the cast throws ClassCastException
		 * if the argument is not a ZoneData.
		 */
		public int compareTo(Object obj) {
			ZoneData other = (ZoneData) obj;

			int offsetThis = iZone.getStandardOffset(cNow);
			int offsetOther = other.iZone.getStandardOffset(cNow);

			if (offsetThis < offsetOther) {
				return -1;
			} else if (offsetThis > offsetOther) {
				return 1;
			}

			int result = getCanonicalID().compareTo(other.getCanonicalID());
			if (result != 0) {
				return result;
			}

			// Among entries that share a canonical ID, the one whose own ID is canonical comes
			// first.
			if (isCanonical()) {
				if (!other.isCanonical()) {
					return -1;
				}
			} else if (other.isCanonical()) {
				return 1;
			}

			return getID().compareTo(other.getID());
		}
	}

	/**
	 * Expects an entry already split on two spaces, with the zone id at index 1; an array with
	 * fewer than two elements causes an ArrayIndexOutOfBoundsException.
	 */
	private void DST(String[] timeZone){
		DateTimeZone datetimezone=DateTimeZone.forID(timeZone[1]);

		// UTC offset at the spring transition
		String springUtcOffset="";
		// UTC offset at the fall transition
		String fallUtcOffset="";

		// store spring DST start time and fall DST end time in these two objects
		DateTime dstTransitions[]=null;
		//store nextDST pattern objects in array 
		int arrSize=2;
		// Holds the next transition after now and the transition after that one.
		dstTransitions=new DateTime[arrSize];

		// retrieve current dst pattern
		DateTime nextDatetime=new DateTime(datetimezone.nextTransition(Instant.now().getMillis()),datetimezone);
		dstTransitions[0]=nextDatetime;

		// store next dst pattern starts from current  pattern date
		DateTime nextDatetime2=new DateTime(datetimezone.nextTransition(dstTransitions[0].getMillis()),datetimezone);
		// When a zone has no transitions, nextTransition returns its argument, so both entries
		// hold the same instant and the equality test below picks the no-DST branch.
		dstTransitions[1]=nextDatetime2;

		//set current time for the time zone selected
		currentTime.setText(Util.currentTime(timeZone[1],"EEEE, MMMM dd, yyyy, h:mm aaaa"));
		//if it returns same dst pattern no DST available for the selected time zone
		if(dstTransitions[0].equals(dstTransitions[1])){
			//set values below to default values if DST not available to the selected time zone
			if(deviceType==Devices.BC || deviceType==Devices.WR){
				// Device types BC and WR write their values to the shared binding for that type
				// instead of to this widget's text fields.
				IntellidoXDeviceConfigDialog.mapTimeZoneBinding.get(deviceType).setSpringDate("NA");
				IntellidoXDeviceConfigDialog.mapTimeZoneBinding.get(deviceType).setFallDate("NA");
			}else{
				springDate.setText("NA");
				fallDate.setText("NA");
			}


			// Takes the offset from the combo label: "(UTC +05:30)" splits on one space into
			// "(UTC" and "+05:30)", and the trailing ")" is dropped, leaving "+05:30"; unlike the
			// DST branch, this value has no leading space.
			String[] split = timeZone[0].split(" ");
			springUtcOffset=split[1].substring(0, split[1].length()-1);
			fallUtcOffset=springUtcOffset;
		}
		else{
			// if dst available
			// get start DST date among array list depending on the related boolean value
			DateTime springDST=null;
			// get fall DST end date among array list depending on the related boolean value
			DateTime fallDST=null;

			// When standard time is in effect now, the next transition enters daylight time
			// (treated as spring) and the one after leaves it (fall); otherwise the order is
			// reversed.
			if(datetimezone.isStandardOffset(Instant.now().getMillis())){
				// retrieve spring DST pattern 
				springDST=dstTransitions[0];
				// retrieve fall DST pattern
				fallDST=dstTransitions[1];
			}
			else{
				springDST=dstTransitions[1];
				fallDST=dstTransitions[0];
			}

			// calculates DST savings in hours
			int offset=datetimezone.getOffset(springDST.getMillis());
			int offsetStandard=datetimezone.getStandardOffset(springDST.getMillis());
			long dstSavings=Math.abs(Math.abs(offsetStandard)-Math.abs(offset));
			dstSavings=TimeUnit.MILLISECONDS.toHours(dstSavings);

			// UTC offset at the fall transition
			int utcOffset_1= datetimezone.getOffset(fallDST.getMillis())	;

			// capture sign in fall
			String fallOffsetSign=String.valueOf(utcOffset_1).substring(0, 1);
			// if not -(negative) it is +(positive)
			if (!fallOffsetSign.equals("-")){ fallOffsetSign="+"; }
			//calculates absolute value
			utcOffset_1= Math.abs(utcOffset_1);

			// Builds " ±HH:MM" from a millisecond offset; the sign comes from the first character
			// of its decimal form, so zero gives "+". For -18000000 this gives hrs 5, remainder 0,
			// mins 0, so " -05:00"; for 19800000 it gives hrs 5, remainder 1800000, mins 30, so "
			// +05:30". The fall value is the offset in effect at the fall transition instant,
			// which is after the change.
			int hrs=(utcOffset_1/(3600*1000));
			utcOffset_1=utcOffset_1-(1000*60*60*hrs);			
			int mins=(utcOffset_1/(60*1000));
			fallUtcOffset=" "+fallOffsetSign+ ( hrs < 10 ? "0"+hrs : hrs)+":"+ (mins < 10 ? "0"+mins : mins);

			// UTC offset at the spring transition
			int utcOffset_2 = datetimezone.getOffset(springDST.getMillis());
			// Same formatting for the offset in effect at the spring transition instant, which is
			// the daylight offset.
			String springOffsetSign=String.valueOf(utcOffset_2).substring(0, 1);
			if (!springOffsetSign.equals("-")){ springOffsetSign="+"; }
			utcOffset_2= Math.abs(utcOffset_2);

			hrs=(utcOffset_2/(3600*1000));
			utcOffset_2=utcOffset_2-(1000*60*60*hrs);			
			mins=(utcOffset_2/(60*1000));
			springUtcOffset=" "+springOffsetSign+ ( hrs < 10 ? "0"+hrs : hrs)+":"+ (mins < 10 ? "0"+mins : mins);
			//set spring and fall DST dates 
			if(deviceType==Devices.BC || deviceType==Devices.WR){
				// Each date is shown one second before its transition, so it is the last moment
				// under the earlier offset; for a transition at 02:00 local standard time, this is
				// 01:59:59. Both dates are formatted in the selected zone.
				IntellidoXDeviceConfigDialog.mapTimeZoneBinding.get(deviceType).setSpringDate(Util.formateDate(springDST.minusSeconds(1).toDate(),datetimezone.toTimeZone()));
				IntellidoXDeviceConfigDialog.mapTimeZoneBinding.get(deviceType).setFallDate(Util.formateDate(fallDST.minusSeconds(1).toDate(),datetimezone.toTimeZone()));		
			}else{
				springDate.setText(Util.formateDate(springDST.minusSeconds(1).toDate(), datetimezone.toTimeZone()));
				fallDate.setText(Util.formateDate(fallDST.minusSeconds(1).toDate(),datetimezone.toTimeZone()));
			}

		}
		// Both branches set the offset strings, so both are written here once for either case.
		if(deviceType==Devices.BC || deviceType==Devices.WR){
			IntellidoXDeviceConfigDialog.mapTimeZoneBinding.get(deviceType).setSpringOffset(springUtcOffset);
			IntellidoXDeviceConfigDialog.mapTimeZoneBinding.get(deviceType).setFallOffset(fallUtcOffset);
		}else{
			springOffset.setText(springUtcOffset);
			fallOffset.setText(fallUtcOffset);
		}


	}

	public LabeledDropDownWidget getDropDown() {
		return dropDown;
	}

	public LabeledCheckBoxWidget getEnableDSTFlag() {
		return enableDSTFlag;
	}

	/**
	 * This field and the other text fields are filled by DST only for device types other than BC
	 * and WR.
	 */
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
