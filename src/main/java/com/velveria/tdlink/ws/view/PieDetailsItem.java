/*
 * Plain holder for one pie slice's count, percent, label and color.
 */
package com.velveria.tdlink.ws.view;

public class PieDetailsItem {

	public double count;
	public double percent;
	public String label;
	public int color;
	
}
