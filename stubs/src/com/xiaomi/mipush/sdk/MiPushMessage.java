// Stand-in for the Xiaomi push SDK: a message pushed to the app.
// Not the vendor's library; written from the app's calls only.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MiPushMessage implements Serializable {

    /**
     * Holds only description and extra; the SDK's class also has getContent and getTitle.
     */
    private final String description;
    private final HashMap<String, String> extra;

    /**
     * @param extra the message's custom key/value pairs; null means none
     */
    public MiPushMessage(String description, Map<String, String> extra) {
        this.description = description;
        this.extra = extra == null ? new HashMap<>() : new HashMap<>(extra);
    }

    public String getDescription() {
        return description;
    }

    public Map<String, String> getExtra() {
        return extra;
    }
}
