/*
 * Collects the names of locally stored app files and two fixed text lines, so every reader and
 * writer of these files uses the same strings.
 */
package com.tortevia.tictactoenew;

public class FileConstants {

    public static final String SCORE_HISTORY_FILE_NAME = "score_history.txt";
    public static final String APP_UUID_FILE_NAME = "appUuid.txt";
    public static final String APP_PREFERENCES_FILE_NAME = "appPreferences.txt";
    public static final String USER_CONSENT_FILE_NAME = "userConsent.txt";
    public static final String RATE_US_DIALOG_DETAILS_FILE_NAME = "RateUsDialogDetails.txt";

    public static final String USER_CONSENT_LINE = "User consent: yes";
    public static final String USER_CLICKED_RATE_US_LINE = "Rate Us: Yes";
}
