/*
 * Shared keys: the update-check base address and preference names for last update and check.
 */
package fr.daldetro.agenda2;

public class Constants {

    public static final String UPDATE_URL_BASE = "http://updates.example/iphone/update.php";
    public static final String LAST_UPDATED_PREF = "last_updated";
    public static final String LAST_CHECKED_PREF = "last_checked";

}
