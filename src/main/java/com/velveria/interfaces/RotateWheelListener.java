package com.velveria.interfaces;

/**
 * Each callback receives the wheel's current time value, not a raw angle.
 */
public interface RotateWheelListener {
	
	/**
	 * when user start rotate clock
	 * 
	 * @param value rotate time value
	 */
	public void onRotateStart(float value);
	
	/**
	 * after rotate clock 
	 * 
	 * @param value rotate time value
	 */
	public void afterSetInitDegree(float value);

	/**
	 * rotate to appropriate angle 
	 * 
	 * @param value display value(time)
	 */
	public void onRotateChanged(float value);
	
	/**
	 * rotate finish, check to change wheel
	 * 
	 * @param value display value(time)
	 */
	public void onRotateFinish(float value);
}
