// Stand-in for the app's backend (not the real service): the HTML pages ReplacementServer serves, and its article extraction.
package stubs.server;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sign-in and sign-up forms, the landing page, the service authorize pages, and the reduction of
 * an HTML page to its article body for /v2/parse.
 */
final class Pages {
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ARTICLE = Pattern.compile("<article[^>]*>(.*)</article>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(</body>|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern NOISE = Pattern.compile(
            "<!--.*?-->|<script[^>]*>.*?</script>|<style[^>]*>.*?</style>|<noscript[^>]*>.*?</noscript>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    private Pages() {
    }

    static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + escape(title) + "</title></head>\n<body>\n" + body + "\n</body></html>\n";
    }

    /**
     * The sign-in form (signUp false) or sign-up form (true), posting back to its own path.
     */
    static String accountForm(boolean signUp, String error, String email, String name) {
        String path = signUp ? "/account/signup" : "/account/signin";
        StringBuilder body = new StringBuilder();
        body.append("<h1>").append(signUp ? "Sign up" : "Sign in").append("</h1>\n");
        if (error != null) {
            body.append("<p class=\"error\" id=\"error\">").append(escape(error)).append("</p>\n");
        }
        body.append("<form method=\"post\" action=\"").append(path).append("\">\n");
        if (signUp) {
            body.append("<label>Name <input type=\"text\" name=\"name\" value=\"")
                    .append(escape(name)).append("\"></label><br>\n");
        }
        body.append("<label>Email <input type=\"email\" name=\"email\" value=\"")
                .append(escape(email)).append("\"></label><br>\n");
        body.append("<label>Password <input type=\"password\" name=\"password\"></label><br>\n");
        body.append("<button type=\"submit\">").append(signUp ? "Sign up" : "Sign in").append("</button>\n");
        body.append("</form>\n");
        body.append(signUp
                ? "<p><a href=\"/account/signin\">Already have an account? Sign in</a></p>"
                : "<p><a href=\"/account/signup\">No account yet? Sign up</a></p>");
        return page(signUp ? "Sign up" : "Sign in", body.toString());
    }

    static String landing(String email) {
        String body = email == null
                ? "<h1>Account</h1>\n<p><a href=\"/account/signin\">Sign in</a> or <a href=\"/account/signup\">sign up</a>.</p>"
                : "<h1>Account</h1>\n<p>Signed in as " + escape(email) + ".</p>";
        return page("Account", body);
    }

    static String authorize(String serviceId, String state) {
        String body = "<h1>Connect " + escape(serviceId) + "</h1>\n"
                + "<p>Allow the app to use your " + escape(serviceId) + " account?</p>\n"
                + "<p><a id=\"allow\" href=\"/v3/services/" + escape(serviceId) + "/authorize/confirm?state="
                + escape(state) + "\">Allow</a></p>\n"
                + "<p><a id=\"deny\" href=\"tb-today://connect/failure\">Cancel</a></p>";
        return page("Connect " + serviceId, body);
    }

    static String authorizeError(String message) {
        return page("Connect", "<p class=\"error\">" + escape(message) + "</p>\n"
                + "<p><a href=\"tb-today://connect/failure\">Back</a></p>");
    }

    /**
     * The article part of a page: the inside of its article element, or else of its body, with
     * comments, scripts and styles removed. Null when no text is left.
     */
    static String extractArticle(String html) {
        if (html == null) {
            return null;
        }
        String cleaned = NOISE.matcher(html).replaceAll("");
        String content;
        Matcher article = ARTICLE.matcher(cleaned);
        Matcher body = BODY.matcher(cleaned);
        if (article.find()) {
            content = article.group(1);
        } else if (body.find()) {
            content = body.group(1);
        } else {
            content = TITLE.matcher(cleaned).replaceAll("");
        }
        content = content.trim();
        if (TAG.matcher(content).replaceAll("").trim().isEmpty()) {
            return null;
        }
        return content;
    }
}
