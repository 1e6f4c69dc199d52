package com.dorletix.antonchik.android.compat.javautil;

import java.util.Date;
import java.util.Iterator;

/**
 * Iterator over java.util.Date values that can also skip forward to a given date without
 * restarting.
 */
public interface DateIterator extends Iterator<Date> {
    /**
     * Advances to the first item greater or equal to the supplied argument (i.e. doesn't advance if current
     * item is already greater or equal).  Optimized for repeated calls, so call it repeatedly against your
     * collection of valid dates in order instead of resetting or restarting each time!
     */
    void advanceTo(Date value);
}
