/*
 * Static logging entry points that take a tag and a message, one per level, plus helpers for stack
 * traces, memory info and file output. As shown, every method body is empty, so every call returns
 * without doing anything.
 */
package com.lantator.helper;

/**
 * General logger
 * 
 */
public class UCLogger {

    
    public static void e(String TAG, String msg, Throwable tr){
    }
    
    public static void e(String TAG, String msg){
    }
    
    public static void w(String TAG, String msg){
    }
    
    public static void i(String TAG, String msg){
    }
    
    public static void d(String TAG, String msg){
    }
    
    public static void v(String TAG, String msg){
    }
    
    public static void printStackTrace(Exception e) {
	}
    
    public static void printMemoryInfo(){
    }
    
    public static void writeStringToFile(String str, String file) {
	}
}
