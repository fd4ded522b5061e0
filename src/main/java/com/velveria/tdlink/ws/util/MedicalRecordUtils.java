/*
 * Converts health readings between units and formats them as display text. The unit-setting
 * readers take the chosen glucose, pressure and weight units from shared preferences, and each
 * value formatter takes such a unit plus a reading in mg/dL, mmHg or kg, converting only for the
 * alternate unit. BMI pairs a passed weight with the stored height.
 */
package com.velveria.tdlink.ws.util;

import android.content.Context;
import android.content.res.Resources;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.ws.constant.PreferenceDefaultValue;
import com.velveria.tdlink.ws.constant.TDLinkEnum;

public class MedicalRecordUtils {
	public static double convertMgdlToMmol(double mgdlValue){
		// Floors to one decimal rather than rounding: 100 mg/dL gives 5.555, then 55.55 floored to
		// 55, returning 5.5.
		double mmolValue = mgdlValue / 18;
		mmolValue = ( ( Math.floor(  mmolValue * 10) ) / 10 );

		return mmolValue;
	}

	public static double convertMmhgToKpa(double mmhgValue){
		double kpaValue = mmhgValue / 7.5;
		// Same one-decimal floor, so 125 mmHg gives 16.66 and returns 16.6.
		kpaValue = ( ( Math.floor(  kpaValue * 10) ) / 10 );

		return kpaValue;
	}

	public static double convertKpaToMmhg(double kpaValue){
		double mmhgValue = kpaValue * 7.5;
		// Floors to whole mmHg: 16.6 kPa gives 124.5 and returns 124, so 125 mmHg does not survive
		// a round trip.
		mmhgValue = ( Math.floor(  mmhgValue ) );

		return mmhgValue;
	}

	/**
	 * For 70 kg, 70 * 220 + 5 is 15405, divided by 10 is 1540.5, truncated to 1540, then 154.0
	 * with float precision.
	 */
	public static double convertKgToLb(double kgValue){
		// kg * 2.2, rounded to one decimal place
		double lbValue = ((int)((kgValue * 10 * 22 + 5) / 10)) / 10.0f;

		return lbValue;
	}

	public static double convertLbToKg(double lbValue){
		// Uses a finer factor than convertKgToLb and rounds to whole kilograms, so 154 lb gives
		// 69.85 and returns 70.
		double kgValue = lbValue / 2.20462262;
		kgValue = ( (  Math.round(  kgValue  ) ) );

		return kgValue;
	}

	public static double calculateBmi(Context context, float weight){
		// The cast requires the stored height to be an Integer; it is divided by 100 before
		// squaring.
		int height =  (Integer)SharePreferencesUtils.getValueFromSharedPreferences(context, "HEIGHT", PreferenceDefaultValue.HEIGHT);
		double bmi = 0;
		// Height 0 or less returns 0; otherwise weight 70 and height 175 give 70 / 1.75² = 22.857,
		// rounded via 228.57 to 229, returned as 22.9.
		if (height > 0) {
			bmi = Math.round( (weight / Math.pow( (double) height / 100, 2)) * 10) / (double) 10;
		}
		return bmi;
	}

	public static PCLinkLibraryEnum.BloodGlucoseType getBloodGlucoseType(int slotValue){
		PCLinkLibraryEnum.BloodGlucoseType bloodGlucoseType = null;

		// Slots 0 to 3 map to the four types; any other value returns null.
		switch (slotValue) {
			case 0:
				bloodGlucoseType = PCLinkLibraryEnum.BloodGlucoseType.General;
				break;
			case 1:
				bloodGlucoseType = PCLinkLibraryEnum.BloodGlucoseType.AC;
				break;
			case 2:
				bloodGlucoseType = PCLinkLibraryEnum.BloodGlucoseType.PC;
				break;
			case 3:
				bloodGlucoseType = PCLinkLibraryEnum.BloodGlucoseType.QC;
				break;
		}

		return bloodGlucoseType;
	}

	public static TDLinkEnum.GlucoseUnit getGlucoseUnitSetting(Context context){
		TDLinkEnum.GlucoseUnit unit = null;
		Object settingUnit = SharePreferencesUtils.getValueFromSharedPreferences(context, "GLUCOSE_UNIT", "0");

		// String.valueOf lets a stored "0" string or Integer 0 pick mg/dL; any other value picks
		// mmol/L.
		if(String.valueOf(settingUnit).equals("0")){
			unit = TDLinkEnum.GlucoseUnit.mgdL;
		}else{
			unit = TDLinkEnum.GlucoseUnit.mmolL;
		}

		return unit;
	}

	public static String getGlucoseValue(double recordValue, TDLinkEnum.GlucoseUnit unitSetting, Resources res){
		String recordText="";

		// Only the mmol/L branch converts and keeps one decimal; an unmatched unit returns the
		// empty string.
		switch (unitSetting) {
			case mgdL:
				recordText =  MathUtils.convertValueToString(recordValue, "###");
				break;
			case mmolL:
				recordText =  MathUtils.convertValueToString( MedicalRecordUtils.convertMgdlToMmol(recordValue), "#0.0");
				break;
		}

		return recordText;
	}

	public static TDLinkEnum.PressureUnit getPressureUnitSetting(Context context){
		TDLinkEnum.PressureUnit unit = null;
		Object settingUnit = SharePreferencesUtils.getValueFromSharedPreferences(context, "PRESSURE_UNIT", "0");

		// As with glucose, only a stored 0 picks mmHg.
		if(String.valueOf(settingUnit).equals("0")){
			unit = TDLinkEnum.PressureUnit.mmHg;
		}else{
			unit = TDLinkEnum.PressureUnit.Kpa;
		}

		return unit;
	}

	public static String getPressureValue(double recordValue, TDLinkEnum.PressureUnit unitSetting, Resources res){
		String recordText="";

		switch (unitSetting) {
			case mmHg:
				recordText =  MathUtils.convertValueToString(recordValue, "###");
				break;
			case Kpa:
				recordText =  MathUtils.convertValueToString( MedicalRecordUtils.convertMmhgToKpa(recordValue), "#0.0");
				break;
		}

		return recordText;
	}

	public static TDLinkEnum.WeightUnit getWeightUnitSetting(Context context){
		TDLinkEnum.WeightUnit unit = null;
		Object settingUnit = SharePreferencesUtils.getValueFromSharedPreferences(context, "WEIGHT_UNIT", "0");

		if(String.valueOf(settingUnit).equals("0")){
			unit = TDLinkEnum.WeightUnit.kg;
		}else{
			unit = TDLinkEnum.WeightUnit.lb;
		}

		return unit;
	}

	public static String getWeightValue(double recordValue, TDLinkEnum.WeightUnit unitSetting, Resources res){
		String recordText="";

		// Weight arrives in kg; lb goes through the 2.2 factor of convertKgToLb.
		switch (unitSetting) {
			case kg:
				recordText =  MathUtils.convertValueToString(recordValue, "##0.0");
				break;
			case lb:
				recordText =  MathUtils.convertValueToString( MedicalRecordUtils.convertKgToLb(recordValue), "#0.0");
				break;
		}

		return recordText;
	}

	public static String getWeightValue(double recordValue, TDLinkEnum.WeightUnit unitSetting, Resources res, String pattern){
		String recordText="";

		// Same as the three-argument form, but the caller's pattern serves both units.
		switch (unitSetting) {
			case kg:
				recordText =  MathUtils.convertValueToString(recordValue, pattern);
				break;
			case lb:
				recordText =  MathUtils.convertValueToString( MedicalRecordUtils.convertKgToLb(recordValue), pattern);
				break;
		}

		return recordText;
	}

	public static String getBmiValue(Context context, float weight){
		// With no positive height stored, this formats 0.
		double bmi = calculateBmi(context, weight);
		String bmiText =  MathUtils.convertValueToString(bmi, "#0.0");
		return bmiText;
	}
}
