package com.dorletix.antonchik.android.values;

import java.text.ParseException;
import java.util.Map;

/**
 * An RFC 2445 RRULE (or EXRULE) content line, such as "RRULE:FREQ=WEEKLY;BYDAY=MO". Parsing and
 * writing are done by the com.google.ical RRule this wraps.
 */
public class RRule implements IcalObject {
    private final com.google.ical.values.RRule rule;

    /**
     * @param icalString the whole content line, including its "RRULE:" name
     * @throws ParseException if the text is not a valid rule
     */
    public RRule(String icalString) throws ParseException {
        rule = new com.google.ical.values.RRule(icalString);
    }

    /**
     * Sets the UNTIL part; null removes it. A DateTimeValue is written as a UTC date-time
     * ("UNTIL=20150301T083000Z"), any other DateValue as a date ("UNTIL=20150301").
     */
    public void setUntil(DateValue until) {
        rule.setUntil(toIcalValue(until));
    }

    @Override
    public String getName() {
        return rule.getName();
    }

    /**
     * The rule as a content line, for example "RRULE:FREQ=DAILY;UNTIL=20150301T083000Z".
     */
    @Override
    public String toIcal() {
        return rule.toIcal();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, String> getExtParams() {
        return rule.getExtParams();
    }

    private static com.google.ical.values.DateValue toIcalValue(DateValue value) {
        if (value == null) {
            return null;
        }
        if (value instanceof TimeValue) {
            TimeValue time = (TimeValue) value;
            return new com.google.ical.values.DateTimeValueImpl(value.year(), value.month(),
                    value.day(), time.hour(), time.minute(), time.second());
        }
        return new com.google.ical.values.DateValueImpl(value.year(), value.month(), value.day());
    }
}
