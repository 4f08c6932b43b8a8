/*
 * Shared codes for the two key types and paired start/end codes for date and time fields.
 */
package tw.com.velvetor.ezlock.Key;

public class KeyConstant {
    public static final String KEY_TYPE_FAMILY = "M";
    public static final String KEY_TYPE_GUEST = "G";

    public static final int DATE_TYPE_START = 4;
    public static final int DATE_TYPE_END = 5;

    public static final int TIME_TYPE_START = 6;
    public static final int TIME_TYPE_END = 7;
}
