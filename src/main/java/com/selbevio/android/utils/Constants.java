/*
 * Holds only public static final String constants, each namespaced under com.selbevio.android,
 * with no state or logic. Because they are compile-time constants, Java inlines their values into
 * any code that references them, so a changed value only reaches callers once they are recompiled.
 */
package com.selbevio.android.utils;

public final class Constants
{
	/**
	 * The keys from here through LICENSE_AGREEMENT carry an .action. segment in their value, while
	 * the keys from CHECK_IF_DISPLAY_RATING onward omit it.
	 */
	public static final String SAVED_USERNAME = "com.selbevio.android.action.SAVED_USERNAME";
	public static final String SAVED_PASSWORD = "com.selbevio.android.action.SAVED_PASSWORD";
	
	public static final String TILE_ADDED = "com.selbevio.android.action.TILE_ADDED";
	public static final String TILE_DISPLAYED_UNIX_TIME = "com.selbevio.android.action.TILE_DISPLAYED_UNIX_TIME";
	
	public static final String SET_ERROR_VIEW_BASE_ACTIVITY = "com.selbevio.android.action.SET_ERROR_VIEW_BASE_ACTIVITY";
	
	/**
	 * The value reads TITLE_ERROR_VIEW_BASE_ACTIVITY, without the SET_ in the field name, so
	 * searches for the raw string must use that spelling.
	 */
	public static final String TITLE_SET_ERROR_VIEW_BASE_ACTIVITY = "com.selbevio.android.action.TITLE_ERROR_VIEW_BASE_ACTIVITY";
	
	/**
	 * As with the title key, the value drops the SET_ that the field name contains.
	 */
	public static final String TEXT_SET_ERROR_VIEW_BASE_ACTIVITY = "com.selbevio.android.action.TEXT_ERROR_VIEW_BASE_ACTIVITY";
	
	public static final String LICENSE_AGREEMENT = "com.selbevio.android.action.LICENSE_AGREEMENT";
	
	public static final String CHECK_IF_DISPLAY_RATING = "com.selbevio.android.CHECK_IF_DISPLAY_RATING";
	
	public static final String RATING_DISPLAYED_UNIX_TIME = "com.selbevio.android.RATING_DISPLAYED_UNIX_TIME";
	
	public static final String LOCATION_CHANGE_COUNTER = "com.selbevio.android.LOCATION_CHANGE_COUNTER";
	
	public static final String DISPLAY_RATING = "com.selbevio.android.DISPLAY_RATING";
	
	public static final String STARTUP_COUNTER = "com.selbevio.android.STARTUP_COUNTER";
	

	/**
	 * Each value is the identity that code compares against, so editing a string creates a
	 * different key even when the field name stays the same.
	 */
	public static final String USER_DATA_ID = "com.selbevio.android.USER_DATA_ID";
	
	public static final String IP_LIST_ID = "com.selbevio.android.IP_LIST_ID";
	
	public static final String SHOW_CLOSE_BUTTON = "com.selbevio.android.SHOW_CLOSE_BUTTON";
	
	/**
	 * The value contains LOAD_TIME__ID with two underscores, so the string has to be matched
	 * exactly as written.
	 */
	public static final String IP_LIST_LOAD_TIME_ID = "com.selbevio.android.IP_LIST_LOAD_TIME__ID";
	
	public static final String SELECTED_COUNTRY_ID = "com.selbevio.android.SELECTED_COUNTRY_ID";
	
	public static final String SELECTED_REGION_ID = "com.selbevio.android.SELECTED_REGION_ID";
	
	public static final String RANDOM_USER_ID = "com.selbevio.android.RANDOM_USER_ID";
	
	public static final String PREMIUM_CHANGED = "com.selbevio.android.PREMIUM_CHANGED";
	
	public static final String PREMIUM_CHANGED_SERVICE = "com.selbevio.android.PREMIUM_CHANGED_SERVICE";
	
	public static final String DID_CANCEL_RATING = "com.selbevio.android.DID_CANCEL_RATING";
	
	public static final String LAST_SHOW_NO_BATTERY_OPTIMIZATIONS = "com.selbevio.android.LAST_SHOW_NO_BATTERY_OPTIMIZATIONS";
	
	public static final String RESTORE_PURCHASE_RESULT_SERVICE = "com.selbevio.android.RESTORE_PURCHASE_RESULT_SERVICE";
	
	public static final String RESTORE_PURCHASE_RESULT_GUI = "com.selbevio.android.RESTORE_PURCHASE_RESULT_GUI";
	
	public static final String LOADING_CLOSE_CLICKED = "com.selbevio.android.LOADING_CLOSE_CLICKED";
}
