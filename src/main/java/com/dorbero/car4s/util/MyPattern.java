/*
 * Validates numeric input strings with whole-string regex matches and numeric range checks.
 */
package com.dorbero.car4s.util;

import java.util.regex.Pattern;

public class MyPattern {
/**
 * Matches digits only and, because of the *, also the empty string.
 */
private static final String REG_NUM="^[0-9]*$";
private static final String REG_NUM_WITHPOINT_1="[0-9]{1,2}";
private static final String REG_NUM_WITHPOINT_2="[0-9]{1,2}[.][0-9]{1}";
private static final String REG_NUM_WITHPOINT_3="[0-9]{1,3}[.][0-9]{1}";
/**
 * Up to three integer digits without a decimal, e.g. "100".
 */
private static final String REG_NUM_WITHPOINT_4="[0-9]{1,3}";
	
	public static boolean valiNUM(String id) {
	    return Pattern.matches(REG_NUM,id);
	}
	/**
	 * Allows up to two integer digits with an optional single decimal: "12" and "12.5" pass, while
	 * "123" and "1.25" fail.
	 */
	public static boolean valiNUM_WITHPOINT(String num){
		return Pattern.matches(REG_NUM_WITHPOINT_1, num)||Pattern.matches(REG_NUM_WITHPOINT_2, num);
	}
	/**
	 * Same rule widened to three integer digits, so "100" and "100.5" pass.
	 */
	public static boolean valiNUM_WITHPOINT_2(String num){
		return Pattern.matches(REG_NUM_WITHPOINT_4, num)||Pattern.matches(REG_NUM_WITHPOINT_3, num);
	}
	//数值不大于30为正确
	public static boolean COMEPARENUM(String num){
		// Non-numeric input throws NumberFormatException rather than returning false.
		return Float.parseFloat(num)<=30;
	}
	//数值不大于100为正确
	public static boolean COMEPARENUM_2(String num){
		return Float.parseFloat(num)<=100;
	}
	public static boolean COMEPARENUM_30wang(String num){
		// Accepts whole numbers from 0 to 300000 inclusive; "-1" fails the range, and "1.5" throws
		// NumberFormatException.
		return Integer.parseInt(num)<=300000&&Integer.parseInt(num)>=0;
		
	}

}
