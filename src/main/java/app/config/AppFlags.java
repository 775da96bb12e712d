/*
 * Holds two global static switches: enabled starts true and debugEnabled starts false.
 */
package app.config;

public class AppFlags {
    public static Boolean enabled = true;
    public static boolean debugEnabled = false;
}
