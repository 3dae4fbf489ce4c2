/*
 * Static string cleaners: keep only digits ("a1-2" gives "12"), strip every non-letter and
 * non-digit, underscores included ("a_b-1" gives "ab1"), or turn null into "".
 */
package velvavik.com.fatweb.stteresa.Helper;

public class StringHelper {

    public static String retainNum(String val) {
        return val.replaceAll("[^\\d]", "");
    }

    public static String removeQuotes(String val) {
        return val.replaceAll("[\\W]|_", "");
    }

    public static String removeNull(String value) {
        return (value == null ) ? "" : value;
    }
}
