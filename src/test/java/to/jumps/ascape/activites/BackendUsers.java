package to.jumps.ascape.activites;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/** Users on the local backend through its public REST API, as any other client would see them. */
final class BackendUsers {
    private static final String PARSE = "http://127.0.0.1:1337/parse/";

    /** A fresh address, so tests do not depend on each other's accounts. */
    static String newEmail(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8) + "@Example.com";
    }

    /** Signs up an account the way the app names it: the lower-cased email is the username. */
    static void signUp(String email, String password) throws Exception {
        // Lower-casing only the username leaves the email as typed, so a log-in must use the
        // lower-cased form.
        JSONObject body = new JSONObject().put("username", email.toLowerCase())
                .put("password", password).put("email", email);
        HttpURLConnection c = open("users");
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Parse answers 201 Created to a new user; any other code fails the test with the server's
        // error body.
        if (c.getResponseCode() != 201) {
            throw new AssertionError("sign-up failed: " + read(c.getErrorStream()));
        }
    }

    /** The server's user for the pair, or null when the server refuses the log-in. */
    static JSONObject logIn(String username, String password) throws Exception {
        // Log-in is a GET with the credentials URL-encoded into the query, so characters such as @
        // and & survive.
        HttpURLConnection c = open("login?username=" + URLEncoder.encode(username, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8"));
        return c.getResponseCode() == 200 ? new JSONObject(read(c.getInputStream())) : null;
    }

    private static HttpURLConnection open(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(PARSE + path).openConnection();
        // Every REST request carries the application id and client key headers.
        c.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        c.setRequestProperty("X-Parse-Client-Key", "YOUR_PARSE_CLIENT_KEY");
        return c;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }
}
