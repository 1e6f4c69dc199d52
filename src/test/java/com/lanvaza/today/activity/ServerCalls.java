package com.lanvaza.today.activity;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import stubs.server.ReplacementServer;

/**
 * What other people and devices do on the replacement server while the app runs: signing up on
 * its page and calling its REST API with their own token.
 */
final class ServerCalls {

    private ServerCalls() {
    }

    /** Signs up on the sign-up page and returns the token the page hands out. */
    static String signUp(ReplacementServer server, String email, String name) throws IOException {
        HttpURLConnection connection = open(server, "POST", "/account/signup", null);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        write(connection, "email=" + URLEncoder.encode(email, "UTF-8") + "&password=secret&name="
                + URLEncoder.encode(name, "UTF-8"));
        String cookie = connection.getHeaderField("Set-Cookie");
        if (cookie == null || !cookie.startsWith("token=")) {
            throw new IOException("sign-up of " + email + " failed");
        }
        return cookie.substring("token=".length(), cookie.indexOf(';'));
    }

    /** A REST call with a JSON body (or none; the server reads single quotes too); returns the JSON answer. */
    static JsonElement call(ReplacementServer server, String token, String method, String path, String json)
            throws IOException {
        HttpURLConnection connection = open(server, method, path, token);
        if (json != null) {
            connection.setRequestProperty("Content-Type", "application/json");
            write(connection, json);
        }
        int status = connection.getResponseCode();
        if (status != 200) {
            throw new IOException(method + " " + path + " answered " + status);
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        in.close();
        return new JsonParser().parse(body.toString("UTF-8"));
    }

    private static HttpURLConnection open(ReplacementServer server, String method, String path, String token)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", "OAuth2 " + token);
        }
        return connection;
    }

    private static void write(HttpURLConnection connection, String body) throws IOException {
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
    }
}
