/*
 * Integer codes for activity results and requests: results run from 901 to 904, and request codes
 * fall between 100 and 105.
 */
package norrolio.gameconsole.controllers;

public class Codes {
    public static final int RESULT_SUCCESS = 901;
    public static final int RESULT_CANCELED = 902;
    public static final int RESULT_ERROR = 903;
    public static final int RESULT_SUCCESS_BILLED = 904;

    public static final int REQUEST_CODE_START_DOWNLOAD = 100;
    public static final int REQUEST_CODE_INSTALLATION = 101;
    public static final int REQUEST_CODE_UPDATE = 103;

    public static final int REQUEST_LAUNCH_APP= 104;

    public static final int REQUEST_CODE_TUTORIAL = 105;
}
