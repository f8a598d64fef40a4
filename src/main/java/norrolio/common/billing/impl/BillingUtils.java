/*
 * Pulls a float price out of a store price string: non-numeric characters are trimmed from both
 * ends, the rest is parsed with the default-locale NumberFormat, and any failure returns -1 and is
 * reported to analytics.
 */
package norrolio.common.billing.impl;

import com.dalrodex.utils.L;

import java.text.NumberFormat;
import java.text.ParseException;

import norrolio.common.services.analytics.IAnalytics;
import norrolio.gameconsole.common.StringEscapeUtils;

public class BillingUtils {

    /**
     * Try to parse string price and return it as a float.
     * @param stringPrice string to parse
     * @param analytics analytics service for reporting
     * @return parsed price or -1 if cannot be parsed
     */
    public static float parsePrice(String stringPrice, IAnalytics analytics) {
        float floatValue = -1;
        // A null string returns -1 without logging anything.
        if (stringPrice != null) {
            int start = 0;
            // Leading and trailing characters other than digits, '.', ':' and ',' are dropped, so
            // "$4.99 " becomes "4.99".
            while (start < stringPrice.length() && !isValidChar(stringPrice.charAt(start))) {
                start++;
            }
            int end = stringPrice.length() - 1;
            while (end >= 0 && !isValidChar(stringPrice.charAt(end))) {
                end--;
            }
            // start passes end when no valid character exists, such as "USD", which leaves -1 and
            // is logged below.
            if (start <= end) {
                stringPrice = stringPrice.substring(start, end + 1);
                NumberFormat numberFormat = NumberFormat.getInstance();
                Number number;
                try {
                    // NumberFormat stops at the first character it cannot use, so only a leading
                    // number is required.
                    number = numberFormat.parse(stringPrice);
                    floatValue = number.floatValue();
                } catch (ParseException e) {
                    if (L.isEnabled())
                        L.e(e, "Error parsing price: %s", stringPrice);
                }
            }
            if (floatValue == -1) {
                analytics.logAnalytics(String.format("queryPrice/fail/reason=PARSE_FAILED/price=%s",
                        StringEscapeUtils.escapeJava(stringPrice)));
            }
        }
        return floatValue;
    }
    
    private static boolean isValidChar(char c) {
        return c >= '0' && c <= '9' || c == '.' || c == ':' || c == ',';
    }
}
