/*
 * Holds one sensor's configuration record as a fixed sequence of unsigned and signed short and
 * long fields, with a CRC kept in front of them. readObject fills the fields from a stream in
 * layout order. writeObject first computes a CRC over the current fields through getStructCRC and
 * then writes the same sequence, so the field lists in readObject, writeObject and getStructCRC
 * must stay in the same order. BitField1 packs boolean options that are addressed by the mask
 * constants. toString renders a two-line comma-separated dump of most fields.
 */
package com.raldavo.fm.device.communication.bwir.data;

import com.raldavo.fm.device.communication.bwir.data.primitives.SignedShort;
import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedLong;
import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedShort;
import com.raldavo.fm.device.communication.bwir.util.CalcCRC16;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class SensorDataPage {
	
	/**
	 * Each mask is a single distinct bit, so masks can be OR-ed together and tested one at a time
	 * against BitField1.
	 */
	public static final int LEL_BY_VOL 			= 1; //(bit value = 0x0001)
	/**
	 * The UNUSED_ masks have no is/set pair below; the public checkBitFlag is the only way to test
	 * them here.
	 */
	public static final int UNUSED_SENSOR_DISABLE = 2; //(bit value = 0x0002)
	public static final int AUTO_CAL 				= 4; //(bit value = 0x0004)
	public static final int DEADZONE_DISABLE 		= 8; //(bit value = 0x0008)
	public static final int UNUSED_CROSS_DISABLE 	= 16; //(bit value = 0x0010)
	public static final int UNUSED_HIGH_PRECISION = 32; //(bit value = 0x0020)
	public static final int DISPLAY_DECIMAL 		= 64; //(bit value = 0x0040)
	public static final int SAVED_DISABLE 		= 128; //(bit value = 0x0080)
	public static final int DAILY_BUMP 			= 256; //(bit value = 0x0100)
	
	/**
	 * Holds the CRC exactly as readObject read it. writeObject does not use this field; it
	 * recomputes the CRC, so setSensorDataStructCRC has no effect on the bytes written.
	 */
	private UnsignedShort SensorDataStructCRC = new UnsignedShort();
	private UnsignedShort GasType = new UnsignedShort();
	private UnsignedShort BitField1 = new UnsignedShort();
	private UnsignedShort AlarmHigh = new UnsignedShort();
	private UnsignedShort AlarmLow = new UnsignedShort();
	private UnsignedShort AlarmTwa = new UnsignedShort();
	private UnsignedShort AlarmStel = new UnsignedShort();
	private UnsignedShort CrossSensitivity = new UnsignedShort();
	private UnsignedShort DeadZoneMax = new UnsignedShort();
	private SignedShort SensorMin = new SignedShort();
	private SignedShort SensorMax = new SignedShort();
	private SignedShort CorrectionFactor = new SignedShort();
	private UnsignedShort SpanGas = new UnsignedShort();
	private UnsignedShort SpanVariable = new UnsignedShort();
	private UnsignedShort ZeroLevel = new UnsignedShort();
	/**
	 * The Dummy fields have no accessors but still take their place in the byte layout. Whatever
	 * was read into them is written back unchanged, so removing them would shift every later
	 * field.
	 */
	private UnsignedShort DummyUS1 = new UnsignedShort();
	private UnsignedLong DummyUL1 = new UnsignedLong();
	private UnsignedLong DummyUL2 = new UnsignedLong();
	private UnsignedLong DummyUL3 = new UnsignedLong();
	private UnsignedLong LastCalDate = new UnsignedLong();
	private UnsignedLong CalInterval = new UnsignedLong();
	private UnsignedShort CalTime = new UnsignedShort();
	/**
	 * Not part of readObject, writeObject, getStructCRC or toString, so this value lives only in
	 * memory and is lost on a write/read round trip.
	 */
	private UnsignedShort NormalO2Reading = new UnsignedShort();
	private UnsignedShort Sensitivity = new UnsignedShort();
	private UnsignedShort DeadZoneMin = new UnsignedShort();
	private UnsignedShort StelPeriod = new UnsignedShort();
	private UnsignedLong LastBumpDate = new UnsignedLong();
	private UnsignedLong BumpInterval = new UnsignedLong();
	/**
	 * Last field in the layout; it is read, written and CRC-covered after BumpInterval.
	 */
	private UnsignedShort adcSampleModulus = new UnsignedShort();
	
	/* BEGIN BIT FLAG METHODS */
	public boolean checkBitFlag(int flag) {
		// Returns true if any bit of flag is set. For a combined mask such as AUTO_CAL |
		// DAILY_BUMP (0x0104), a BitField1 of 0x0004 already gives true.
		return (BitField1.intValue() & flag) > 0;
	}
	
	/**
	 * Builds the new flag word from the current BitField1 and replaces the field with a fresh
	 * UnsignedShort instead of changing it in place. An UnsignedShort obtained earlier from
	 * getBitField1 keeps the old value.
	 */
	private void setDataBitFlag(boolean value, int dataBitValue) {
		int newFlags = BitField1.intValue();
		if (value) {
			newFlags |= dataBitValue;
		} else {
			// The XOR runs only when the bit is already set, which makes it a clear and never a
			// toggle. Example: clearing AUTO_CAL from 0x0105 gives 0x0101, and clearing it again
			// leaves 0x0101.
			if (checkBitFlag(dataBitValue)) {
				newFlags ^= dataBitValue;
			}
		}
		
		BitField1 = new UnsignedShort(newFlags);
	}
	
	public boolean isLelByVolSet() { return checkBitFlag(LEL_BY_VOL); }
	public boolean isAutoCalSet() { return checkBitFlag(AUTO_CAL); }
	public boolean isDeadZoneDisSet() { return checkBitFlag(DEADZONE_DISABLE); }
	public boolean isDisplayDecimalSet() { return checkBitFlag(DISPLAY_DECIMAL); }
	public boolean isSavedDisableSet() { return checkBitFlag(SAVED_DISABLE); }
	public boolean isDailyBumpSet() { return checkBitFlag(DAILY_BUMP); }
	
	public void setLelByVolFlag(boolean value) { setDataBitFlag(value, LEL_BY_VOL); }
	public void setAutoCalFlag(boolean value) { setDataBitFlag(value, AUTO_CAL); }
	public void setDeadZoneDisFlag(boolean value) { setDataBitFlag(value, DEADZONE_DISABLE); }
	public void setDisplayDecimalFlag(boolean value) { setDataBitFlag(value, DISPLAY_DECIMAL); }
	public void setSavedDisableFlag(boolean value) { setDataBitFlag(value, SAVED_DISABLE); }
	public void setDailyBumpFlag(boolean value) { setDataBitFlag(value, DAILY_BUMP); }
	
	/* END BIT FLAG METHODS */
	
	public SensorDataPage(InputStream s) {
		// Any read failure surfaces here as a RuntimeException wrapping the cause, because
		// readObject rethrows it that way.
		readObject(s);
	}
	
	/**
	 * Every field starts as a default-constructed primitive wrapper, so a new page can be written
	 * without reading one first.
	 */
	public SensorDataPage() {
	}
	
	public UnsignedShort getAlarmHigh() {
		return AlarmHigh;
	}
	public UnsignedShort getAlarmLow() {
		return AlarmLow;
	}
	public UnsignedShort getAlarmStel() {
		return AlarmStel;
	}
	public UnsignedShort getAlarmTwa() {
		return AlarmTwa;
	}
	public UnsignedShort getBitField1() {
		return BitField1;
	}
	public UnsignedLong getBumpInterval() {
		return BumpInterval;
	}
	public UnsignedLong getCalInterval() {
		return CalInterval;
	}
	public UnsignedShort getCalTime() {
		return CalTime;
	}
	public SignedShort getCorrectionFactor() {
		return CorrectionFactor;
	}
	public UnsignedShort getCrossSensitivity() {
		return CrossSensitivity;
	}
	public UnsignedShort getDeadZoneMax() {
		return DeadZoneMax;
	}
	public UnsignedShort getGasType() {
		return GasType;
	}
	public UnsignedLong getLastBumpDate() {
		return LastBumpDate;
	}
	public UnsignedLong getLastCalDate() {
		return LastCalDate;
	}
	public UnsignedShort getNormalO2Reading() {
		return NormalO2Reading;
	}
	public UnsignedShort getSensitivity() {
		return Sensitivity;
	}
	public UnsignedShort getDeadZoneMin() {
		return DeadZoneMin;
	}
	public UnsignedShort getSensorDataStructCRC() {
		return SensorDataStructCRC;
	}
	public SignedShort getSensorMax() {
		return SensorMax;
	}
	public SignedShort getSensorMin() {
		return SensorMin;
	}
	public UnsignedShort getSpanGas() {
		return SpanGas;
	}
	public UnsignedShort getSpanVariable() {
		return SpanVariable;
	}
	public UnsignedShort getStelPeriod() {
		return StelPeriod;
	}
	public UnsignedShort getZeroLevel() {
		return ZeroLevel;
	}

	/**
	 * Serializes every field except SensorDataStructCRC into memory, in the same order writeObject
	 * uses. It then hands those bytes to CalcCRC16, so the CRC covers exactly the payload that
	 * follows it on the wire.
	 */
	public ByteBuffer getStructCRC() throws IOException 
	{
	   
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		
		GasType.toDeviceBytes(s);
		BitField1.toDeviceBytes(s);
		AlarmHigh.toDeviceBytes(s);
		AlarmLow.toDeviceBytes(s);
		AlarmTwa.toDeviceBytes(s);
		AlarmStel.toDeviceBytes(s);
		CrossSensitivity.toDeviceBytes(s);
		DeadZoneMax.toDeviceBytes(s);
		SensorMin.toDeviceBytes(s);
		SensorMax.toDeviceBytes(s);
		CorrectionFactor.toDeviceBytes(s);
		SpanGas.toDeviceBytes(s);
		SpanVariable.toDeviceBytes(s);
		ZeroLevel.toDeviceBytes(s);
		DummyUS1.toDeviceBytes(s);
		DummyUL1.toDeviceBytes(s);
		DummyUL2.toDeviceBytes(s);
		DummyUL3.toDeviceBytes(s);
		LastCalDate.toDeviceBytes(s);
		CalInterval.toDeviceBytes(s);
		CalTime.toDeviceBytes(s);
		Sensitivity.toDeviceBytes(s);
		DeadZoneMin.toDeviceBytes(s);
		StelPeriod.toDeviceBytes(s);
		LastBumpDate.toDeviceBytes(s);
		BumpInterval.toDeviceBytes(s);
		adcSampleModulus.toDeviceBytes(s);
		
		// The result is a ByteBuffer of CRC bytes in little-endian order, which writeObject emits
		// through array().
		return CalcCRC16.getLittleEndianCRCBytes(s.toByteArray());
		
	}
	
	/**
	 * Consumes the record in layout order, with the CRC first, directly into the existing field
	 * instances through fromDeviceBytes. The stored CRC is kept as read and is not compared with
	 * getStructCRC here.
	 */
	public void readObject(InputStream s) 
	{
		try {
			
			// The CRC must be read before the payload because writeObject emits it ahead of the
			// payload.
			SensorDataStructCRC.fromDeviceBytes(s);
			
			GasType.fromDeviceBytes(s);
			BitField1.fromDeviceBytes(s);
			AlarmHigh.fromDeviceBytes(s);
			AlarmLow.fromDeviceBytes(s);
			AlarmTwa.fromDeviceBytes(s);
			AlarmStel.fromDeviceBytes(s);
			CrossSensitivity.fromDeviceBytes(s);
			DeadZoneMax.fromDeviceBytes(s);
			SensorMin.fromDeviceBytes(s);
			SensorMax.fromDeviceBytes(s);
			CorrectionFactor.fromDeviceBytes(s);
			SpanGas.fromDeviceBytes(s);
			SpanVariable.fromDeviceBytes(s);
			ZeroLevel.fromDeviceBytes(s);
			DummyUS1.fromDeviceBytes(s);
			DummyUL1.fromDeviceBytes(s);
			DummyUL2.fromDeviceBytes(s);
			DummyUL3.fromDeviceBytes(s);
			LastCalDate.fromDeviceBytes(s);
			CalInterval.fromDeviceBytes(s);
			CalTime.fromDeviceBytes(s);
			Sensitivity.fromDeviceBytes(s);
			DeadZoneMin.fromDeviceBytes(s);
			StelPeriod.fromDeviceBytes(s);
			LastBumpDate.fromDeviceBytes(s);
			BumpInterval.fromDeviceBytes(s);
			adcSampleModulus.fromDeviceBytes(s);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The CRC is computed from the current field values at write time, so changes made through
	 * setters or bit-flag methods are covered without any extra step.
	 */
	public void writeObject(OutputStream s) throws IOException 
	{
		//We need to write the CRC first, then we go through the normal flow
		//write CRC
		s.write(getStructCRC().array());
	   
		
		// This list must match getStructCRC exactly; a field added to one and not the other makes
		// the written CRC disagree with the written payload.
		GasType.toDeviceBytes(s);
		BitField1.toDeviceBytes(s);
		AlarmHigh.toDeviceBytes(s);
		AlarmLow.toDeviceBytes(s);
		AlarmTwa.toDeviceBytes(s);
		AlarmStel.toDeviceBytes(s);
		CrossSensitivity.toDeviceBytes(s);
		DeadZoneMax.toDeviceBytes(s);
		SensorMin.toDeviceBytes(s);
		SensorMax.toDeviceBytes(s);
		CorrectionFactor.toDeviceBytes(s);
		SpanGas.toDeviceBytes(s);
		SpanVariable.toDeviceBytes(s);
		ZeroLevel.toDeviceBytes(s);
		DummyUS1.toDeviceBytes(s);
		DummyUL1.toDeviceBytes(s);
		DummyUL2.toDeviceBytes(s);
		DummyUL3.toDeviceBytes(s);
		LastCalDate.toDeviceBytes(s);
		CalInterval.toDeviceBytes(s);
		CalTime.toDeviceBytes(s);
		Sensitivity.toDeviceBytes(s);
		DeadZoneMin.toDeviceBytes(s);
		StelPeriod.toDeviceBytes(s);
		LastBumpDate.toDeviceBytes(s);
		BumpInterval.toDeviceBytes(s);
		adcSampleModulus.toDeviceBytes(s);
	}
	
	/**
	 * Builds a header row and a data row joined by a newline. It leaves out the Dummy fields and
	 * NormalO2Reading and lists BumpInterval before LastBumpDate, so column order differs from the
	 * byte layout.
	 */
	@Override
	public String toString(){
		String headers = "";
		String data = "";
		headers += "GasType";
		// String.valueOf yields "null" for a null GasType, whereas the toString calls on the other
		// fields would throw a NullPointerException if one of them were null.
		data += String.valueOf(GasType) + ",";
		headers += (",BitField1"); data += BitField1.toString() + ",";
		headers += (",AlarmHigh"); data += AlarmHigh.toString() + ",";
		headers += (",AlarmLow"); data += AlarmLow.toString()+ ",";
		headers += (",AlarmTwa"); data += AlarmTwa.toString()+ ",";
		headers += (",AlarmStel"); data += AlarmStel.toString()+ ",";
		headers += (",CrossSensitivity"); data += CrossSensitivity.toString()+ ",";
		headers += (",DeadZoneMax"); data += DeadZoneMax.toString()+ ",";
		// The signed fields print through intValue so that negative values appear with their sign.
		headers += (",SensorMin"); data += String.valueOf(SensorMin.intValue())+ ",";
		headers += (",SensorMax"); data += String.valueOf(SensorMax.intValue())+ ",";
		headers += (",CorrectionFactor"); data += String.valueOf(CorrectionFactor.intValue())+ ",";
		headers += (",SpanGas"); data += SpanGas.toString()+ ",";
		headers += (",SpanVariable"); data += SpanVariable.toString()+ ",";
		headers += (",ZeroLevel"); data += ZeroLevel.toString()+ ",";
		headers += (",LastCalDate"); data += LastCalDate.toString()+ ",";
		headers += (",CalInterval"); data += CalInterval.toString()+ ",";
		headers += (",CalTime"); data += CalTime.toString()+ ",";
		headers += (",Sensitivity"); data += Sensitivity.toString()+ ",";
		headers += (",DeadZoneMin"); data += DeadZoneMin.toString()+ ",";
		headers += (",BumpInterval"); data += BumpInterval.toString()+ ",";
		headers += (",LastBumpDate"); data += LastBumpDate.toString()+ ",";
		headers += (",StelPeriod"); data += StelPeriod.toString()+ ",";
		// The last column has no trailing comma, so the header row and the data row have the same
		// number of columns.
		headers += (",AdcSampleModulus"); data += adcSampleModulus.toString();
		return headers + "\n" + data;
	}

	public UnsignedShort getAdcSampleModulus() {
		return adcSampleModulus;
	}

	/**
	 * Setters store the given instance itself, without copying it. Because readObject fills the
	 * existing instances in place, a later read also changes any object that was passed in here
	 * and is still held elsewhere.
	 */
	public void setAdcSampleModulus(UnsignedShort adcSampleModulus) {
		this.adcSampleModulus = adcSampleModulus;
	}

	public void setAlarmHigh(UnsignedShort alarmHigh) {
		AlarmHigh = alarmHigh;
	}

	public void setAlarmLow(UnsignedShort alarmLow) {
		AlarmLow = alarmLow;
	}

	public void setAlarmStel(UnsignedShort alarmStel) {
		AlarmStel = alarmStel;
	}

	public void setAlarmTwa(UnsignedShort alarmTwa) {
		AlarmTwa = alarmTwa;
	}

	public void setBumpInterval(UnsignedLong bumpInterval) {
		BumpInterval = bumpInterval;
	}

	public void setCalInterval(UnsignedLong calInterval) {
		CalInterval = calInterval;
	}

	public void setCalTime(UnsignedShort calTime) {
		CalTime = calTime;
	}

	public void setCorrectionFactor(SignedShort correctionFactor) {
		CorrectionFactor = correctionFactor;
	}

	public void setCrossSensitivity(UnsignedShort crossSensitivity) {
		CrossSensitivity = crossSensitivity;
	}

	public void setDeadZoneMax(UnsignedShort deadZoneMax) {
		DeadZoneMax = deadZoneMax;
	}

	public void setGasType(UnsignedShort gasType) {
		GasType = gasType;
	}

	public void setLastBumpDate(UnsignedLong lastBumpDate) {
		LastBumpDate = lastBumpDate;
	}

	public void setLastCalDate(UnsignedLong lastCalDate) {
		LastCalDate = lastCalDate;
	}

	public void setNormalO2Reading(UnsignedShort normalO2Reading) {
		NormalO2Reading = normalO2Reading;
	}

	public void setSensitivity(UnsignedShort sensitivity) {
		Sensitivity = sensitivity;
	}

	public void setDeadZoneMin(UnsignedShort deadZoneMin) {
		DeadZoneMin = deadZoneMin;
	}

	public void setSensorDataStructCRC(UnsignedShort sensorDataStructCRC) {
		SensorDataStructCRC = sensorDataStructCRC;
	}

	public void setSensorMax(SignedShort sensorMax) {
		SensorMax = sensorMax;
	}

	public void setSensorMin(SignedShort sensorMin) {
		SensorMin = sensorMin;
	}

	public void setSpanGas(UnsignedShort spanGas) {
		SpanGas = spanGas;
	}

	public void setSpanVariable(UnsignedShort spanVariable) {
		SpanVariable = spanVariable;
	}

	public void setStelPeriod(UnsignedShort stelPeriod) {
		StelPeriod = stelPeriod;
	}

	public void setZeroLevel(UnsignedShort zeroLevel) {
		ZeroLevel = zeroLevel;
	}
	
}
