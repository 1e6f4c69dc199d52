/*
 * Shares one Gson that sends every Card through CardDeserializer and every Date through
 * ISODateAdapter, so cards inside lists or responses get the same handling.
 */
package com.lanvaza.client.model.convert;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanvaza.client.model.Card;

import java.util.Date;

/**
 * 动态映射json字段
 */
public class GsonProvider {

    private static Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Card.class, new CardDeserializer())
            .registerTypeAdapter(Date.class,
                new ISODateAdapter()).create();

    private GsonProvider() {}

    public static Gson getInstance() {
        return GSON;
    }
}
