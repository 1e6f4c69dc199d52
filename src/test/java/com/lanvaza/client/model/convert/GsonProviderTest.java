/*
 * Checks that the shared Gson reads Card dates written as ISO-8601 UTC text with milliseconds,
 * keeps a null date null, and writes dates back in the same UTC form. A full JSON round trip must
 * leave dates, recurrence and content unchanged. The default zone is moved to Shanghai during the
 * test, so a conversion that used local time would show up as an eight-hour shift.
 */
package com.lanvaza.client.model.convert;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lanvaza.client.model.Card;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class GsonProviderTest {

    /**
     * Zone in force before the test; restoreZone puts it back so later tests are unaffected.
     */
    private TimeZone savedZone;

    @Before
    public void useZone() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void cardDatesTravelAsUtcIsoText() {
        Gson gson = GsonProvider.getInstance();
        Card card = gson.fromJson("{\"_id\":\"c1\",\"content\":\"Standup\",\"refer\":\"reminder\","
                + "\"startAt\":\"2015-03-08T01:30:00.250Z\",\"endAt\":\"2015-03-08T02:00:00.000Z\","
                + "\"createdAt\":null,\"recurrence\":[\"RRULE:FREQ=DAILY\"]}", Card.class);
        // 01:30 UTC is 09:30 in Shanghai.
        assertEquals(1425778200250L, card.startAt.getTime());
        // endAt falls 30 minutes after the whole second of the start: 1425778200000 + 1800000 =
        // 1425780000000.
        assertEquals(1425780000000L, card.endAt.getTime());
        assertNull(card.createdAt);
        // viewType is absent from the JSON and is expected to read as 0.
        assertEquals(0, card.viewType);

        JsonObject json = gson.toJsonTree(card).getAsJsonObject();
        assertEquals("2015-03-08T01:30:00.250Z", json.get("startAt").getAsString());
        // A null date may be left out or written as JSON null, depending on the serializer's null
        // setting; the test accepts either.
        assertTrue(!json.has("createdAt") || json.get("createdAt").isJsonNull());

        Card back = gson.fromJson(gson.toJson(card), Card.class);
        assertEquals(card.startAt, back.startAt);
        assertEquals(card.endAt, back.endAt);
        // updatedAt was never set, so it must still be null after the round trip.
        assertNull(back.updatedAt);
        assertEquals(card.recurrence, back.recurrence);
        assertEquals("Standup", back.content);
    }
}
