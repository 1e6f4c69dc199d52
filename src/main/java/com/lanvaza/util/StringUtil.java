/*
 * Checks strings without throwing on null. Blank means null or only whitespace. The email and
 * mobile checks first reject blank input, then match a precompiled pattern against a cleaned copy:
 * trimmed for email, and with spaces and dashes removed for phone numbers.
 */
package com.lanvaza.util;

import java.util.regex.Pattern;

/**
 * Null-safe string checks.
 */
public class StringUtil {

    private static final Pattern EMAIL =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    /**
     * A mainland China mobile number: 11 digits starting 13 to 19, with an optional +86 or 86
     * prefix, e.g. "13800138000" or "+86 138-0013-8000".
     */
    private static final Pattern MOBILE_PHONE = Pattern.compile("^(\\+?86)?1[3-9]\\d{9}$");

    private StringUtil() {
    }

    /**
     * True for null, empty or whitespace only.
     */
    public static boolean isBlank(CharSequence str) {
        if (str == null) {
            return true;
        }
        // Whitespace here follows Character.isWhitespace, so a non-breaking space counts as
        // content and the method returns false.
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence str) {
        return !isBlank(str);
    }

    public static boolean isEmail(String str) {
        // Trimming only forgives leading and trailing spaces; a space inside the address still
        // fails the match.
        return isNotBlank(str) && EMAIL.matcher(str.trim()).matches();
    }

    /**
     * Spaces and dashes between the digits are ignored.
     */
    public static boolean isMobilePhone(String str) {
        // "+86 138-0013-8000" becomes "+8613800138000" before matching. Other separators, such as
        // parentheses or dots, stay in the string and make the match fail.
        return isNotBlank(str) && MOBILE_PHONE.matcher(str.replaceAll("[\\s-]", "")).matches();
    }
}
