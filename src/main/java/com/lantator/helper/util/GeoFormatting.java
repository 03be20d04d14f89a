/*
 * Formats a decimal latitude or longitude as a hemisphere letter followed by whole degrees,
 * minutes and seconds. Both public methods pick the letter from the sign and pass the value to
 * getCoordinateAsString for the digits.
 */
package com.lantator.helper.util;

public class GeoFormatting {

	public static String getDMSLat(double coordinate)
	{
		// Zero is not greater than 0, so 0.0 gets S here and W in getDMSLon.
		return (coordinate>0?"N "+getCoordinateAsString(coordinate):"S "+getCoordinateAsString(coordinate));
	}
	
	public static String getDMSLon(double coordinate)
	{
		return (coordinate>0?"E "+getCoordinateAsString(coordinate):"W "+getCoordinateAsString(coordinate));
	}
	
	static String getCoordinateAsString(double coordinate)
	{
		coordinate=Math.abs(coordinate);
		// The small offset lifts values that sit just under a boundary: 12.4999999 becomes
		// 12.5000099 and gives 12, 30, 0. Without it the result would be 12, 29, 59.
		coordinate=coordinate+0.00001;
		
		int deg = (int)Math.floor(coordinate);
        double fractTemp = coordinate - Math.floor(coordinate);
        double fract = 60.0 * (fractTemp); 
        int min = (int)Math.floor(fract);
        double fractTemp2 = fract - Math.floor(fract);
        double sec = 60.0 * (fractTemp2); 
         		
		return deg+"\ufffd "+min+"' "+ (int)Math.floor(sec)+"''";
	}
}
