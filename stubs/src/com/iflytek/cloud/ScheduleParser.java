// Stand-in for the iFlytek semantic understanding service (part of the speech SDK stand-in): turns
// a sentence into the result JSON by plain pattern matching. Not the vendor's library or service.
package com.iflytek.cloud;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Understands a reminder sentence: a date ("today", "tomorrow", "day after tomorrow", a weekday,
 * 2026-12-20; 今天/明天/后天) and a time (9:30, 9am, 9:30 pm, 15:00; 下午3点, 9点半, 9点15分). When
 * either is found, the result is a "schedule":
 * <pre>
 * {"text": sentence, "service": "schedule",
 *  "semantic": {"slots": {"content": rest of the sentence,
 *                         "datetime": {"date": "yyyy-MM-dd", "time": "HH:mm:ss"}}}}
 * </pre>
 * "date" or "time" is left out when not found; a time with no date means today, or tomorrow when
 * that time of today has passed. The content is the sentence without the date, the time and a
 * leading "提醒(我)" / "remind me (to)". When neither is found, the result is only {"text": sentence}.
 */
final class ScheduleParser {

    public static final String SERVICE_SCHEDULE = "schedule";

    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String TIME_FORMAT = "HH:mm:ss";

    private static final String MERIDIEM = "(a\\.?m\\.?|p\\.?m\\.?)";
    private static final String[] WEEKDAYS = {
            "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};

    private static final Pattern FULL_DATE = Pattern.compile(
            "(?:\\bon\\s+)?(?<!\\d)(\\d{4})[-/.](\\d{1,2})[-/.](\\d{1,2})(?!\\d)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern DAY_AFTER_TOMORROW = Pattern.compile(
            "(?:\\b(?:the\\s+)?day\\s+after\\s+tomorrow\\b|后天)", Pattern.CASE_INSENSITIVE);
    private static final Pattern TOMORROW = Pattern.compile(
            "(?:\\btomorrow\\b|明天)", Pattern.CASE_INSENSITIVE);
    private static final Pattern TODAY = Pattern.compile(
            "(?:\\btoday\\b|今天)", Pattern.CASE_INSENSITIVE);
    private static final Pattern WEEKDAY = Pattern.compile(
            "(?:\\b(?:on|next|this)\\s+)?\\b(sunday|monday|tuesday|wednesday|thursday|friday|saturday)\\b",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern CLOCK_TIME = Pattern.compile(
            "(?:\\bat\\s+)?(?<![\\d:])(\\d{1,2}):(\\d{2})(?::(\\d{2}))?(?:\\s*" + MERIDIEM + ")?(?![\\w:])",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern HOUR_TIME = Pattern.compile(
            "(?:\\bat\\s+)?(?<![\\d:])(\\d{1,2})\\s*" + MERIDIEM + "(?!\\w)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern CHINESE_TIME = Pattern.compile(
            "(上午|早上|中午|下午|晚上)?(\\d{1,2})点(?:(半)|(\\d{1,2})分?)?");

    private static final Pattern REMINDER_VERB = Pattern.compile(
            "^\\s*(?:提醒我?|remind\\s+me(?:\\s+to\\b)?)", Pattern.CASE_INSENSITIVE);
    private static final Pattern EDGE_PUNCTUATION = Pattern.compile(
            "^[\\s,.;:!?，。；：！？、]+|[\\s,.;:!?，。；：！？、]+$");

    private ScheduleParser() {
    }

    /**
     * The result JSON for the sentence, as a string.
     */
    static String understand(String text) {
        try {
            return parse(text).toString();
        } catch (JSONException e) {
            // Only strings are put in, so this does not happen.
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject parse(String text) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("text", text);

        Calendar now = Calendar.getInstance();
        // Matched words are blanked out here, so later patterns and the content skip them.
        StringBuilder rest = new StringBuilder(text);

        Calendar date = findDate(rest, now);
        int[] time = findTime(rest);
        if (date == null && time == null) {
            return result;
        }

        JSONObject dateTime = new JSONObject();
        if (date == null) {
            date = (Calendar) now.clone();
            int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            if (time[0] * 60 + time[1] <= nowMinutes) {
                date.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        dateTime.put("date", new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date.getTime()));
        if (time != null) {
            Calendar clock = (Calendar) date.clone();
            clock.set(Calendar.HOUR_OF_DAY, time[0]);
            clock.set(Calendar.MINUTE, time[1]);
            clock.set(Calendar.SECOND, time[2]);
            dateTime.put("time", new SimpleDateFormat(TIME_FORMAT, Locale.US).format(clock.getTime()));
        }

        JSONObject slots = new JSONObject();
        slots.put("content", content(rest.toString()));
        slots.put("datetime", dateTime);
        JSONObject semantic = new JSONObject();
        semantic.put("slots", slots);
        result.put("service", SERVICE_SCHEDULE);
        result.put("semantic", semantic);
        return result;
    }

    private static Calendar findDate(StringBuilder rest, Calendar now) {
        Matcher m = FULL_DATE.matcher(rest);
        while (m.find()) {
            Calendar date = Calendar.getInstance();
            date.clear();
            date.setLenient(false);
            date.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
                    Integer.parseInt(m.group(3)));
            try {
                date.getTimeInMillis();
            } catch (IllegalArgumentException e) {
                // Not a real date, such as 2026-02-30.
                continue;
            }
            blank(rest, m);
            return date;
        }

        Pattern[] relative = {DAY_AFTER_TOMORROW, TOMORROW, TODAY};
        int[] offsets = {2, 1, 0};
        for (int i = 0; i < relative.length; i++) {
            m = relative[i].matcher(rest);
            if (m.find()) {
                blank(rest, m);
                Calendar date = (Calendar) now.clone();
                date.add(Calendar.DAY_OF_MONTH, offsets[i]);
                return date;
            }
        }

        m = WEEKDAY.matcher(rest);
        if (m.find()) {
            int weekday = Calendar.SUNDAY;
            for (int i = 0; i < WEEKDAYS.length; i++) {
                if (WEEKDAYS[i].equalsIgnoreCase(m.group(1))) {
                    weekday = Calendar.SUNDAY + i;
                }
            }
            blank(rest, m);
            // The coming one, never today: said on a Monday, "monday" is a week ahead.
            Calendar date = (Calendar) now.clone();
            do {
                date.add(Calendar.DAY_OF_MONTH, 1);
            } while (date.get(Calendar.DAY_OF_WEEK) != weekday);
            return date;
        }
        return null;
    }

    /**
     * {hour, minute, second} of the first time found, or null.
     */
    private static int[] findTime(StringBuilder rest) {
        Matcher m = CLOCK_TIME.matcher(rest);
        while (m.find()) {
            int second = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
            int hour = toHour(Integer.parseInt(m.group(1)), m.group(4));
            int minute = Integer.parseInt(m.group(2));
            if (hour >= 0 && minute < 60 && second < 60) {
                blank(rest, m);
                return new int[]{hour, minute, second};
            }
        }

        m = HOUR_TIME.matcher(rest);
        while (m.find()) {
            int hour = toHour(Integer.parseInt(m.group(1)), m.group(2));
            if (hour >= 0) {
                blank(rest, m);
                return new int[]{hour, 0, 0};
            }
        }

        m = CHINESE_TIME.matcher(rest);
        while (m.find()) {
            int hour = Integer.parseInt(m.group(2));
            int minute = m.group(3) != null ? 30 : m.group(4) != null ? Integer.parseInt(m.group(4)) : 0;
            String period = m.group(1);
            if (period != null && !period.equals("上午") && !period.equals("早上") && hour < 12) {
                hour += 12;
            }
            if (hour < 24 && minute < 60) {
                blank(rest, m);
                return new int[]{hour, minute, 0};
            }
        }
        return null;
    }

    /**
     * The 24-hour hour, or -1 when the hour does not fit the (possibly missing) am/pm.
     */
    private static int toHour(int hour, String meridiem) {
        if (meridiem == null) {
            return hour < 24 ? hour : -1;
        }
        if (hour < 1 || hour > 12) {
            return -1;
        }
        boolean pm = meridiem.toLowerCase(Locale.ROOT).startsWith("p");
        return (hour % 12) + (pm ? 12 : 0);
    }

    private static void blank(StringBuilder rest, Matcher m) {
        for (int i = m.start(); i < m.end(); i++) {
            rest.setCharAt(i, ' ');
        }
    }

    private static String content(String rest) {
        String content = REMINDER_VERB.matcher(rest).replaceFirst("");
        content = content.replaceAll("\\s+", " ");
        // Chinese words are not spaced, so a gap left between two of them closes up.
        content = content.replaceAll("(?<=[\\u4e00-\\u9fff]) (?=[\\u4e00-\\u9fff])", "");
        return EDGE_PUNCTUATION.matcher(content).replaceAll("");
    }
}
