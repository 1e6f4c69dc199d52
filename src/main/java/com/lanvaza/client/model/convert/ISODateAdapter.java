package com.lanvaza.client.model.convert;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads and writes java.util.Date as ISO 8601 text in UTC, for example
 * "2015-03-01T08:30:00.000Z". JSON null maps to a null Date and back.
 */
public class ISODateAdapter extends TypeAdapter<Date> {
    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    // SimpleDateFormat is not thread-safe, so each call makes its own.
    private static SimpleDateFormat newFormat() {
        SimpleDateFormat format = new SimpleDateFormat(ISO_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.value(newFormat().format(value));
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String text = in.nextString();
        try {
            return newFormat().parse(text);
        } catch (ParseException e) {
            throw new JsonSyntaxException(text, e);
        }
    }
}
