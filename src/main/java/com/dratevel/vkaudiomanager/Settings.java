package com.dratevel.vkaudiomanager;

/**
 * Holds the name of the app's preferences file ("design", "api").
 */
public class Settings {
    public static final String SPreferences = "settings";
}
