/*
 * Holds one mutable static setting that the whole program and its tests share: the configuration
 * folder, which tests may reassign.
 */
package com.dalralin;

public class GlobalUtil {
	
	/**
	 * The folder that holds the configuration files; its sibling "data" holds the broker's store.
	 * Relative to where the program starts.
	 */
	public static String configDir = "conf";
}
