/*
 * Stand-in for the account calls of the account API (api.telterel.com): sign-in, registration,
 * password reset and the account's details, answered from the users and tokens the stand-in
 * server keeps.
 */
package com.telterel.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * POST /auth/token (form apiKey, email, password) answers a new access token as text for a
 * registered user, else 401. POST /auth/register (also givenName, familyName) registers the user
 * and answers a token, or an error status with a readable text when a field is missing or the
 * email is taken. POST /auth/doForgotPassword?email= answers 200 for a registered email, else 404.
 * GET /v2/account.json (token as the accessToken parameter or the X-FullContact-AccessToken
 * header) answers the account, its card-reader quota and the cards used; 401 for an unknown
 * token. The account's photo is a picture of one colour drawn from its email, served under
 * /v2/account/photo/.
 */
public class AccountApi implements StandInServer.Route {

    public static final String HOST = "api.telterel.com";
    private static final String PHOTO_PATH = "/v2/account/photo/";

    private final StandInServer mServer;

    public AccountApi(StandInServer server) {
        mServer = server;
    }

    public static void register(StandInServer server) {
        AccountApi api = new AccountApi(server);
        server.route(HOST, "/auth/", api);
        server.route(HOST, "/v2/account", api);
    }

    @Override
    public void handle(StandInServer.Request request) throws IOException {
        String path = request.path;
        if (path.equals("/auth/token") && request.method.equals("POST")) {
            token(request);
        } else if (path.equals("/auth/register") && request.method.equals("POST")) {
            registerUser(request);
        } else if (path.equals("/auth/doForgotPassword") && request.method.equals("POST")) {
            String email = request.params.get("email");
            if (email != null && user(email) != null) {
                request.reply(200, "text/plain", "A password reset link was sent to " + email);
            } else {
                request.reply(404, "text/plain", "No account uses this email");
            }
        } else if (path.equals("/v2/account.json") && request.method.equals("GET")) {
            account(request);
        } else if (path.startsWith(PHOTO_PATH) && request.method.equals("GET")) {
            photo(request, path.substring(PHOTO_PATH.length()));
        } else {
            request.reply(404, "text/plain", "Not found: " + request.method + " " + path);
        }
    }

    private String[] user(String email) {
        synchronized (mServer) {
            return mServer.users.get(email);
        }
    }

    private void token(StandInServer.Request request) throws IOException {
        String email = request.params.get("email");
        String[] user = email == null ? null : user(email);
        if (isEmpty(request.params.get("apiKey"))) {
            request.reply(403, "text/plain", "An API key is required");
        } else if (user == null || !user[0].equals(request.params.get("password"))) {
            request.reply(401, "text/plain", "Invalid email or password");
        } else {
            request.reply(200, "text/plain", mServer.newToken(email));
        }
    }

    private void registerUser(StandInServer.Request request) throws IOException {
        String[] names = {"apiKey", "email", "password", "givenName", "familyName"};
        for (String name : names) {
            if (isEmpty(request.params.get(name))) {
                request.reply(400, "text/plain", name + " is required");
                return;
            }
        }
        String email = request.params.get("email");
        synchronized (mServer) {
            if (mServer.users.containsKey(email)) {
                request.reply(409, "text/plain", "An account with the email " + email + " already exists.");
                return;
            }
            mServer.users.put(email, new String[]{request.params.get("password"),
                    request.params.get("givenName"), request.params.get("familyName")});
        }
        request.reply(200, "text/plain", mServer.newToken(email));
    }

    private void account(StandInServer.Request request) throws IOException {
        String token = request.params.get("accessToken");
        if (token == null) {
            token = request.header("X-FullContact-AccessToken");
        }
        String email = mServer.userOf(token);
        String[] user = email == null ? null : user(email);
        if (user == null) {
            request.reply(401, "text/plain", "Invalid access token");
            return;
        }
        int used;
        int quota;
        synchronized (mServer) {
            Integer count = mServer.cardsUsed.get(email);
            used = count == null ? 0 : count;
            quota = mServer.cardQuota;
        }
        JsonObject account = new JsonObject();
        account.addProperty("email", email);
        account.addProperty("givenName", user[1]);
        account.addProperty("familyName", user[2]);
        account.addProperty("photoUrl", "https://" + HOST + PHOTO_PATH + userId(email) + ".png");
        account.addProperty("isPremium", mServer.premium.contains(email));
        JsonObject externalIds = new JsonObject();
        externalIds.addProperty("appboy", userId(email));
        account.add("externalIds", externalIds);
        JsonObject usage = new JsonObject();
        usage.addProperty("current", used);
        JsonObject feature = new JsonObject();
        feature.addProperty("id", "cardreader");
        feature.addProperty("quota", quota);
        feature.add("usage", usage);
        JsonArray features = new JsonArray();
        features.add(feature);
        JsonObject plan = new JsonObject();
        plan.add("features", features);
        account.add("plan", plan);
        request.json(200, account.toString());
    }

    /** The photo of the user with this id, one colour taken from the id. */
    private void photo(StandInServer.Request request, String name) throws IOException {
        String id = name.endsWith(".png") ? name.substring(0, name.length() - 4) : name;
        boolean known = false;
        synchronized (mServer) {
            for (String email : mServer.users.keySet()) {
                known |= userId(email).equals(id);
            }
        }
        if (!known) {
            request.reply(404, "text/plain", "No such photo");
            return;
        }
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(id.hashCode() & 0xffffff).getRGB();
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        byte[] bytes = png.toByteArray();
        request.exchange.getResponseHeaders().set("Content-Type", "image/png");
        request.exchange.sendResponseHeaders(200, bytes.length);
        request.exchange.getResponseBody().write(bytes);
        request.exchange.getResponseBody().close();
    }

    /** The id the account is known by to other services, the same for each call. */
    private static String userId(String email) {
        try {
            return UUID.nameUUIDFromBytes(email.getBytes("UTF-8")).toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
