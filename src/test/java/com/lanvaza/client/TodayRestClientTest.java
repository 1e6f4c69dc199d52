package com.lanvaza.client;

import com.google.gson.JsonObject;
import com.lanvaza.client.model.Card;
import com.lanvaza.client.model.Contact;
import com.lanvaza.client.model.Notification;
import com.lanvaza.client.model.Service;
import com.lanvaza.client.model.TodayCalendar;
import com.lanvaza.client.request.CreateContactRequest;
import com.lanvaza.client.response.UserResponse;
import com.lanvaza.client.service.TodayApi;
import com.lanvaza.today.AppTestBase;
import com.lanvaza.util.DateUtil;

import org.junit.Test;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The app's own REST client against the replacement server, call by call as the app makes them.
 */
public class TodayRestClientTest extends AppTestBase {

    private static final String ISO = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    @Test
    public void servesEveryCallOfTheApp() throws Exception {
        signUp("rest@example.com");
        TodayApi api = TodayRestClient.getInstance().provideTodayApi();

        UserResponse user = api.getUserInfo().toBlocking().single();
        assertEquals("rest@example.com", user.user.email);
        String cid = null;
        for (Service service : user.services) {
            for (TodayCalendar calendar : service.calendars) {
                if ("today".equals(service.name) && "reminder".equals(calendar.name)) {
                    cid = calendar._id;
                }
            }
        }
        assertNotNull(cid);

        // events: create, change, sync the changes since a time, delete
        String before = DateUtil.formatISO8601(new Date(System.currentTimeMillis() - 1000), ISO);
        Card card = new Card();
        card.content = "Dentist";
        card.startAt = new Date();
        Card created = api.createEvent(cid, card).toBlocking().single();
        assertNotNull(created._id);
        created.content = "Dentist at nine";
        assertEquals("Dentist at nine", api.updateEventSync(cid, created._id, created).content);
        List<Card> changed = api.syncEvents(cid, false, before).toBlocking().single();
        assertEquals(1, changed.size());
        assertEquals("Dentist at nine", changed.get(0).content);
        api.deleteEvent(cid, created._id).toBlocking().single();
        assertTrue(api.syncEvents(cid, false, before).toBlocking().single().get(0).isDeleted);
        assertTrue(api.initCalendar(cid).isEmpty());

        // contacts: add, find by email, and 404 for an unknown one
        Contact contact = new Contact();
        contact.fn = "Ann";
        contact.emails.add("ann@example.com");
        CreateContactRequest request = new CreateContactRequest();
        request.contacts.add(contact);
        String contactId = api.createContact(request).toBlocking().single().get(0)._id;
        assertEquals(contactId, api.queryByEmail("ann@example.com").toBlocking().single()._id);
        try {
            api.queryByEmail("nobody@example.com").toBlocking().single();
            fail("an unknown contact was found");
        } catch (RuntimeException e) {
            assertEquals(404, ((TodayNetworkException) e.getCause()).getErrorCode());
        }

        // notifications: list (newest first) and read one
        JsonObject event = new JsonObject();
        event.addProperty("content", "Lunch");
        server.addNotification("rest@example.com", "bob@example.com", "invite", event);
        server.addNotification("rest@example.com", "bob@example.com", "update", event);
        List<Notification> notifications = api.getNotifications().toBlocking().single();
        assertEquals("update", notifications.get(0).eventName);
        assertFalse(notifications.get(1).isRead);
        assertTrue(api.readNotification(notifications.get(1)._id).toBlocking().single().ok);
        assertTrue(api.getNotifications().toBlocking().single().get(1).isRead);
    }
}
