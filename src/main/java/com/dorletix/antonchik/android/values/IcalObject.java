package com.dorletix.antonchik.android.values;

import java.util.Map;

/**
 * Common ical types interface.
 */
public interface IcalObject {
    /**
     * @return The name of the parameter for ical representation.
     */
    String getName();

    /**
     * @return The value for this parameter in ical string format.
     */
    String toIcal();

    /**
     * Return Extended parameters / non-RFC values
     *
     * @return map containing parameter name and value pairs
     */
    java.util.Map<java.lang.String, java.lang.String> getExtParams();
}
