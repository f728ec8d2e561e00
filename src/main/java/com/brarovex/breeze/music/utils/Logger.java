/*
 * Offers one static logging call per severity level, five in all, each taking a tag and a message.
 */
package com.brarovex.breeze.music.utils;

public class Logger {
	
	public static void verbose(String tag, String message){
	}	
	
	public static void debug(String tag, String message){
	}	
		
	public static void info(String tag, String message){
	}	
	
	public static void warning(String tag, String message){
	}	
	
	public static void error(String tag, String message){
	}
}
