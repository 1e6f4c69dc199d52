/*
 * Turns one card JSON object into a Card, then fills in its source payload and view type by hand.
 * A private Gson with ISO dates, which skips the source field, maps the plain fields first. The
 * raw creator and source JSON are kept as strings. Then refer and type choose the concrete source
 * class and the view. Last, any card that ends up as an event view with no reminders gets one
 * default popup reminder.
 */
package com.lanvaza.client.model.convert;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.lanvaza.client.model.Card;
import com.lanvaza.client.model.Dribbble;
import com.lanvaza.client.model.Evernote;
import com.lanvaza.client.model.GoogleCal;
import com.lanvaza.client.model.HeadLines;
import com.lanvaza.client.model.Pocket;
import com.lanvaza.client.model.Reminder;
import com.lanvaza.client.model.TbEvent;
import com.lanvaza.client.model.TbTask;
import com.lanvaza.client.model.Weather;
import com.lanvaza.util.LogUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CardDeserializer implements JsonDeserializer<Card> {
    public static final String TAG = CardDeserializer.class.getSimpleName();

    @Override
    public Card deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // getAsJsonObject throws if the element is not an object, so no mapping is tried for
        // arrays or primitives.
        JsonObject jsonObj = json.getAsJsonObject();
        // Mapping through the caller's context would run Card back into this deserializer. A
        // separate Gson with no Card adapter is therefore built on every call.
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, new ISODateAdapter());
        // "source" is parsed by hand below, depending on refer/type
        builder.addDeserializationExclusionStrategy(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                return f.getName().equals("source");
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        });
        Gson self = builder.create();

        Card card;
        try {
            // Any mapping failure is logged and returns a null Card instead of throwing, so
            // callers must handle null.
            card = self.fromJson(json, Card.class);
        } catch (Exception ex) {
            LogUtil.e(TAG, "deserialize err", ex);
            return null;
        }

        JsonElement creatorElement = jsonObj.get("creator");
        if (creatorElement != null) {
            // The creator JSON is kept as text, so {"name":"x"} stays exactly that string.
            card.creatorStr = creatorElement.toString();
        }

        JsonElement sourceElement = jsonObj.get("source");
        // The view set here for refer reminder or task holds even when source is absent, because
        // no later branch handles those refers.
        if ("reminder".equals(card.refer)) {
            card.viewType = Card.EVENT_VIEW;
        } else if ("task".equals(card.refer)) {
            card.viewType = Card.TASK_VIEW;
        }
        if (sourceElement != null) {
            card.sourceStr = sourceElement.toString();
            // An array source is sorted by type, not by refer. images becomes a Dribbble picture
            // list and articles becomes a HeadLines article list. Any other type leaves source
            // unparsed.
            if (sourceElement.isJsonArray()) {
                if ("images".equals(card.type)) {
                    Type listType = new TypeToken<List<Dribbble.Picture>>() {}.getType();
                    Dribbble source = new Dribbble();
                    source.pictures = self.fromJson(sourceElement, listType);
                    card.source = source;
                    card.viewType = Card.IMAGES_VIEW;
                } else if ("articles".equals(card.type)) {
                    Type listType = new TypeToken<List<HeadLines.Article>>() {}.getType();
                    HeadLines source = new HeadLines();
                    source.content = self.fromJson(sourceElement, listType);
                    card.source = source;
                    card.viewType = Card.ARTICLES_VIEW;
                }
            } else {
                // An object source is sorted by refer. feed sets a view only when type is event,
                // and holiday never parses the object. Unknown refers leave source unparsed and
                // viewType unchanged.
                if ("tbtask".equals(card.refer)) {
                    card.source  = self.fromJson(sourceElement, TbTask.class);
                    card.viewType = Card.TASK_VIEW;
                } else if ("tbevent".equals(card.refer)) {
                    card.source = self.fromJson(sourceElement, TbEvent.class);
                    card.viewType = Card.EVENT_VIEW;
                } else if ("evernote".equals(card.refer)) {
                    card.source = self.fromJson(sourceElement, Evernote.class);
                    card.viewType = Card.EVENT_VIEW;
                } else if ("google_calendar".equals(card.refer)) {
                    card.source = self.fromJson(sourceElement, GoogleCal.class);
                    card.viewType = Card.EVENT_VIEW;
                } else if ("pocket".equals(card.refer)) {
                    card.source = self.fromJson(sourceElement, Pocket.class);
                    card.viewType = Card.ARTICLES_VIEW;
                } else if ("weather".equals(card.refer)) {
                    card.source = self.fromJson(sourceElement, Weather.class);
                    card.viewType = Card.WEATHER_VIEW;
                } else if ("feed".equals(card.refer)) {
                    if ("event".equals(card.type)) {
                        card.viewType = Card.EVENT_VIEW;
                    }
                } else if ("holiday".equals(card.refer)) {
                    card.viewType = Card.EVENT_VIEW;
                }
            }
        }
        // github cards always show as tasks, whatever their source.
        if ("github".equals(card.refer)) {
            card.viewType = Card.TASK_VIEW;
        }
        // events without reminders get a default popup reminder
        if (card.viewType == Card.EVENT_VIEW && (card.reminder == null || card.reminder.isEmpty())) {
            Reminder reminder;
            if (card.isAllDay()) {
                reminder = new Reminder(Reminder.METHOD_POPUP, Card.REMINDER_8AM);
            } else {
                reminder = new Reminder(Reminder.METHOD_POPUP, Card.REMINDER_15_MIN);
            }
            if (card.reminder == null) {
                card.reminder = new ArrayList<>();
            }
            card.reminder.add(reminder);
        }
        return card;
    }
}
