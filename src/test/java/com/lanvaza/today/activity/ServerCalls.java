/*
 * Acts as a second party against the replacement server over plain HTTP while a test runs. signUp
 * posts the sign-up form and takes the token from the response's Set-Cookie header. call sends an
 * authenticated JSON request and parses the answer. Both go through send, which opens a fresh
 * connection to baseUrl() plus path, adds the OAuth2 Authorization header when a token is given,
 * writes any body and returns the connection still unread. The class holds no state, so calls are
 * independent and may come in any order.
 */
package com.lanvaza.today.activity;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import stubs.server.ReplacementServer;

/**
 * What other people and devices do on the replacement server meanwhile: sign up on its page and
 * call its REST API with their own token.
 */
final class ServerCalls {

    /**
     * Only static helpers live here, so instances are never made.
     */
    private ServerCalls() {
    }

    /** Signs up on the sign-up page; returns the token it hands out. */
    static String signUp(ReplacementServer server, String email, String name) throws IOException {
        // Email and name are spliced into the form body without encoding, so callers pass values
        // that need no form escaping.
        HttpURLConnection connection = send(server, "POST", "/account/signup", null,
                "application/x-www-form-urlencoded", "email=" + email + "&password=secret&name=" + name);
        // Redirects are not followed, so this header belongs to the sign-up response itself and
        // not to a page it redirects to.
        String cookie = connection.getHeaderField("Set-Cookie");
        if (cookie == null || !cookie.startsWith("token=")) {
            throw new IOException("sign-up of " + email + " failed");
        }
        // Keeps the text between "token=" and the first ';'; for example "token=abc; Path=/" gives
        // "abc". The header is expected to carry an attribute after the value.
        return cookie.substring("token=".length(), cookie.indexOf(';'));
    }

    /** A REST call with a JSON body (the server reads single quotes too) or none; returns the answer. */
    static JsonElement call(ReplacementServer server, String token, String method, String path, String json)
            throws IOException {
        HttpURLConnection connection = send(server, method, path, token, "application/json", json);
        // Reading the status code completes the request; any code other than 200, even another
        // 2xx, is reported as a failure.
        if (connection.getResponseCode() != 200) {
            throw new IOException(method + " " + path + " answered " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            // The "\A" delimiter makes the Scanner return the whole stream as one token; an empty
            // body makes next() throw NoSuchElementException.
            return JsonParser.parseString(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    private static HttpURLConnection send(ReplacementServer server, String method, String path, String token,
                                          String type, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        // Sign-up passes no token, so its request goes out without an Authorization header.
        if (token != null) {
            connection.setRequestProperty("Authorization", "OAuth2 " + token);
        }
        if (body != null) {
            connection.setRequestProperty("Content-Type", type);
            // Output must be enabled before getOutputStream; the Content-Type is only set when a
            // body is written, so GET calls carry neither.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        return connection;
    }
}
