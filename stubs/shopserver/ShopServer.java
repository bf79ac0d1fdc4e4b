/*
 * Stand-in for the shop backend the app calls (the paths under /api/v1/c/ and /oauth/v2/token, written in the
 * code under placeholder host names). It replaces that remote server, which cannot be reached here: one
 * com.sun.net.httpserver server on 127.0.0.1 answers by method and path alone (the Host header is ignored), on
 * state kept in memory and seeded from seed.json next to this class. POST /api/v1/c/auth/google reads Google's ID token
 * without checking it (a sign-in service, which can't be had here). Tests give the app client() through
 * AndroidNetworking.initialize(context, client); alone it runs as `java shopserver.ShopServer <port>`. Any GET
 * /img/... answers a small PNG of one colour that follows its path, for pictures the app loads from
 * http://127.0.0.1:<port>/img/... itself: the seed's pictures, QR codes and pushed pictures.
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The stand-in server. Store side and test side, as methods: {@link #registerUser}, {@link #token},
 * {@link #verificationCode}, {@link #setOrderStatus}, {@link #sendNotification}, {@link #devices}, {@link #clearProducts}.
 * Errors from the methods and the endpoints are RuntimeExceptions whose message is the error_description a request
 * would get.
 */
public class ShopServer {

    private static final String API = "/api/v1/c/";
    /** Every route, in match order; "*" takes one path segment. */
    private static final String[] ROUTES = {
            "POST register", "POST auth/google", "GET profile", "POST profile/edit", "POST profile/change-password",
            "GET security/password-reset", "POST phone-number/verification-request", "POST phone-number/verification",
            "POST device/register", "GET notifications",
            "GET stores", "GET store/popular", "GET store/nearby", "GET store/favorites", "GET store/autocomplete",
            "POST store/*/favorite", "POST store/*/unfavorite", "GET store/*/products", "GET store/*/openings",
            "POST store/*/rating", "GET store/*/delivery-cost", "GET store/*/cart", "POST store/*/cart/item",
            "POST store/*/prevalidate/*", "POST store/*/submit-order/*",
            "GET orders", "GET order/favorites", "GET order/*", "POST order/*/favorite", "POST order/*/unfavorite",
            "GET order/*/cancel", "POST order/*/payment", "POST order/*/arrival", "POST order/*/add-to-cart"};
    /** Routes the app also calls signed out: a token there only adds per-user bits. */
    private static final List<String> OPEN = Arrays.asList("POST register", "POST auth/google", "GET security/password-reset",
            "GET stores", "GET store/popular", "GET store/nearby", "GET store/favorites", "GET store/autocomplete",
            "GET store/*/products", "GET store/*/openings");
    private static final List<String> STATUSES = Arrays.asList("submitted", "in_process", "ready", "picked_up",
            "not_picked_up", "canceled", "declined", "delivered", "not_delivered");
    private static final String[] DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    private static final int MAX_DELIVERY_KM = 25;

    private static class User {
        String id, firstname, lastname, email, password, mobile, pendingMobile;
        final Set<String> favorites = new HashSet<>();
        final Map<String, JSONObject> devices = new LinkedHashMap<>();
        final List<JSONObject> notifications = new ArrayList<>();
    }

    private static class Order {
        final User user;
        final JSONObject store, o;

        Order(User user, JSONObject store, JSONObject o) {
            this.user = user;
            this.store = store;
            this.o = o;
        }
    }

    /** A reply other than 200, thrown from a route. */
    static class Fail extends RuntimeException {
        final int code;
        final JSONObject body;

        Fail(int code, String error, String description) {
            this(code, obj("error", error, "error_description", description));
        }

        Fail(int code, JSONObject body) {
            super(body.optString("error_description"));
            this.code = code;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final Map<String, JSONObject> stores = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();             // by lower-case email
    private final Map<String, User> tokens = new HashMap<>();                  // access token -> user
    private final Map<String, Map<String, Integer>> carts = new HashMap<>();   // userId/storeId -> product -> quantity
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, Map<String, Integer>> ratings = new HashMap<>(); // storeId -> userId -> 1..5
    private final Map<String, String> codes = new HashMap<>();                 // mobile -> verification code
    private final Map<String, Order> transactions = new HashMap<>();
    private final Random random = new Random();
    private int nextId = 1;

    private ShopServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        // the seed's pictures are served here, under /img/
        JSONArray seed = parse(read(ShopServer.class.getResourceAsStream("seed.json"))
                .replace("https://img.shop.example/", "http://127.0.0.1:" + port() + "/img/")).optJSONArray("stores");
        for (int i = 0; i < seed.length(); i++) {
            JSONObject s = seed.optJSONObject(i);
            stores.put(s.optString("id"), s);
            ratings.put(s.optString("id"), new HashMap<String, Integer>());
        }
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port. */
    public static ShopServer start(int port) {
        try {
            ShopServer shop = new ShopServer(port);
            shop.server.start();
            return shop;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** An OkHttp client that sends every request here, keeping its path and query. */
    public OkHttpClient client() {
        return new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            return chain.proceed(request.newBuilder()
                    .url(request.url().newBuilder().scheme("http").host("127.0.0.1").port(port()).build()).build());
        }).build();
    }

    public static void main(String[] args) throws InterruptedException {
        ShopServer shop = start(Integer.parseInt(args[0]));
        System.out.println("Stand-in shop backend on http://127.0.0.1:" + shop.port());
        Thread.currentThread().join();
    }

    // ---- store side and test side ----

    /** Registers an account as POST register does; returns the user id. */
    public synchronized String registerUser(String firstname, String lastname, String email, String password, String mobile) {
        if (firstname.trim().isEmpty() || lastname.trim().isEmpty() || email.trim().isEmpty() || password.isEmpty() || mobile.trim().isEmpty())
            throw bad("First name, last name, email, password and mobile are all required");
        if (users.containsKey(email.trim().toLowerCase(Locale.ROOT)))
            throw bad("An account with " + email.trim() + " already exists");
        return addUser(firstname, lastname, email, password, mobile).id;
    }

    private User addUser(String firstname, String lastname, String email, String password, String mobile) {
        User u = new User();
        u.id = String.valueOf(nextId++);
        u.firstname = firstname.trim();
        u.lastname = lastname.trim();
        u.email = email.trim();
        u.password = password;
        u.mobile = mobile.trim();
        users.put(u.email.toLowerCase(Locale.ROOT), u);
        return u;
    }

    /** Signs in as POST /oauth/v2/token does; returns the access token. */
    public synchronized String token(String email, String password) {
        return signIn(email, password).optString("access_token");
    }

    /** The code the last verification request sent to this mobile by SMS, or null. */
    public synchronized String verificationCode(String mobile) {
        return codes.get(mobile);
    }

    /** The store moves an order on: submitted, in_process, ready, picked_up, delivered, ... The user is notified. */
    public synchronized void setOrderStatus(String orderId, String status) {
        Order order = orders.get(orderId);
        if (order == null || !STATUSES.contains(status))
            throw new IllegalArgumentException("No order " + orderId + " or no status " + status);
        JSONObject o = order.o;
        put(o, "status", status,
                "canBeCanceled", status.equals("submitted") || status.equals("in_process") || status.equals("ready"),
                "canSignalArrival", status.equals("ready") && o.optString("orderType").equals("curbside_pickup")
                        && o.optString("curbsideParkingNumber").isEmpty());
        notify(order.user, "Order #" + o.optString("nr"), "Your order at " + order.store.optString("name") + " is now "
                + status.replace('_', ' '), "order", orderId, order.store.optString("image"));
    }

    /** Adds a notification to the list of the user with this email; image may be empty. */
    public synchronized void sendNotification(String email, String title, String body, String type, String typeId, String image) {
        User u = users.get(email.trim().toLowerCase(Locale.ROOT));
        if (u == null) throw new IllegalArgumentException("No user " + email);
        notify(u, title, body, type, typeId, image);
    }

    /** The device tokens that the user with this email registered. */
    public synchronized Set<String> devices(String email) {
        return new HashSet<>(users.get(email.trim().toLowerCase(Locale.ROOT)).devices.keySet());
    }

    /** The store takes every product off its shelves, so its product list answers empty. */
    public synchronized void clearProducts(String storeId) {
        put(store(storeId), "products", new JSONArray(), "frequentItems", new JSONArray());
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().startsWith("/img/")) {
            // one solid colour that follows the path, so that two pictures can be told apart
            BufferedImage picture = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 64; i++) picture.setRGB(i % 8, i / 8, ex.getRequestURI().getPath().hashCode());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(picture, "png", png);
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, png.size());
            try (OutputStream os = ex.getResponseBody()) {
                png.writeTo(os);
            }
            return;
        }
        int code = 200;
        JSONObject out;
        try {
            out = answer(ex.getRequestMethod(), ex.getRequestURI(), ex.getRequestHeaders().getFirst("Authorization"),
                    read(ex.getRequestBody()));
        } catch (Fail f) {
            code = f.code;
            out = f.body;
        } catch (RuntimeException e) {
            code = 500;
            out = obj("error", "server_error", "error_description", String.valueOf(e));
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JSONObject answer(String method, URI uri, String auth, String text) {
        String path = uri.getPath();
        Map<String, String> q = query(uri.getRawQuery());
        JSONObject body = text.trim().isEmpty() ? new JSONObject() : parse(text);
        if (method.equals("POST") && path.equals("/oauth/v2/token"))
            return signIn(body.optString("username"), body.optString("password"));
        if (method.equals("GET") && path.startsWith("/pay/")) return paymentPage(path.substring(5));
        if (!path.startsWith(API)) throw new Fail(404, "not_found", "No such path: " + path);

        List<String> p = new ArrayList<>();
        String route = match(method, path.substring(API.length()).replaceAll("/+$", "").split("/"), p);
        User u = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (u == null && !OPEN.contains(route))
            throw new Fail(401, "invalid_grant", auth == null ? "An access token is required" : "The access token is invalid or expired");
        JSONObject store = route.startsWith(method + " store/*") ? store(p.get(0)) : null;
        Order order = route.startsWith(method + " order/*") ? order(u, p.get(0)) : null;
        String name = store != null ? store.optString("name") : null;

        switch (route) {
            case "POST register": {
                JSONObject in = part(body, "user");
                registerUser(s(in, "firstname"), s(in, "lastname"), s(in, "email"), in.optString("plainPassword"), s(in, "mobile"));
                return obj("message", "Your account was created. You can sign in now.");
            }
            case "POST auth/google":
                return googleSignIn(s(body, "id_token"));
            case "GET profile":
                return obj("payload", profile(u));
            case "POST profile/edit":
                return editProfile(u, part(body, "consumer"));
            case "POST profile/change-password": {
                JSONObject in = part(body, "user");
                if (!u.password.equals(in.optString("currentPassword"))) throw bad("The current password is not correct");
                if (in.optString("plainPassword").isEmpty()) throw bad("The new password can't be empty");
                u.password = in.optString("plainPassword");
                return obj("payload", obj("message", "Your password was changed"));
            }
            case "GET security/password-reset": {
                String email = q.containsKey("email") ? q.get("email").trim() : "";
                if (!users.containsKey(email.toLowerCase(Locale.ROOT)))
                    throw new Fail(404, "not_found", "No account uses the email address " + email);
                // Nothing is sent here. The reply only confirms that an account with this email
                // exists, and the password stays as it was.
                return obj("message", "We sent instructions to reset your password to " + email);
            }
            case "POST phone-number/verification-request": {
                String mobile = s(part(body, "user"), "mobile");
                if (mobile.isEmpty()) throw bad("A mobile number is required");
                // No SMS leaves this server. The six-digit code is only kept in codes, keyed by
                // the mobile as it was sent, and tests read it from there with verificationCode. A
                // new request for the same mobile replaces the old code.
                codes.put(mobile, String.format(Locale.US, "%06d", random.nextInt(1000000)));
                u.pendingMobile = mobile;
                return obj("message", "We sent a 6-digit code to " + mobile);
            }
            case "POST phone-number/verification": {
                if (u.pendingMobile == null || !s(body, "code").equals(codes.get(u.pendingMobile)))
                    throw bad("This code is not valid");
                codes.remove(u.pendingMobile);
                u.mobile = u.pendingMobile;
                u.pendingMobile = null;
                return obj("message", "Your mobile number " + u.mobile + " is verified");
            }
            case "POST device/register": {
                JSONObject device = part(body, "device");
                if (s(device, "token").isEmpty()) throw bad("A device token is required");
                u.devices.put(s(device, "token"), device);
                return obj("message", "Device registered");
            }
            case "GET notifications": {
                int page = integer(q.containsKey("page") ? q.get("page") : "1", 1, 100000, "page must be 1 or more");
                int limit = integer(q.containsKey("limit") ? q.get("limit") : "100", 1, 1000, "limit must be 1 to 1000");
                JSONArray data = new JSONArray();
                for (int i = (page - 1) * limit; i < Math.min(u.notifications.size(), page * limit); i++)
                    data.put(u.notifications.get(i));
                return obj("payload", obj("currentPage", String.valueOf(page), "data", data));
            }
            case "GET stores": case "GET store/popular": case "GET store/nearby": case "GET store/favorites":
                return storeList(route, q, u);
            case "GET store/autocomplete": {
                boolean byAddress = "address".equals(q.get("searchField"));
                Set<String> found = new LinkedHashSet<>();
                for (JSONObject s : stores.values()) {
                    String value = byAddress ? address(s) : s.optString("name");
                    if (contains(value, q.get("searchValue"))) found.add(value);
                }
                return obj("payload", new JSONArray(found));
            }
            case "POST store/*/favorite":
                u.favorites.add(store.optString("id"));
                return obj("message", name + " was added to your favorites");
            case "POST store/*/unfavorite":
                u.favorites.remove(store.optString("id"));
                return obj("message", name + " was removed from your favorites");
            case "GET store/*/products":
                return header(obj("payload", store.optJSONArray("products")), store, u);
            case "GET store/*/openings":
                return openings(store, auth != null);
            case "POST store/*/rating": {
                int rating = integer(s(part(body, "store"), "rating"), 1, 5, "The rating must be a whole number from 1 to 5");
                ratings.get(store.optString("id")).put(u.id, rating);
                return obj("message", "Thank you for rating " + name, "payload", obj("rating", String.valueOf(rating(store))));
            }
            case "GET store/*/delivery-cost": {
                String[] at = (q.containsKey("destination") ? q.get("destination") : "").split(",");
                double[] cost = delivery(store, at[0], at.length > 1 ? at[1] : "");
                return obj("payload", obj("name", "Delivery", "package", String.format(Locale.US, "%.1f km", cost[0]),
                        "category", "Delivery", "price", money(cost[1])));
            }
            case "GET store/*/cart": {
                Map<String, Integer> cart = cart(u, store);
                return obj("payload", header(obj("items", items(store, cart), "total", money(total(store, cart)),
                        "quantity", String.valueOf(count(cart))), store, u));
            }
            case "POST store/*/cart/item": {
                JSONObject item = part(body, "item");
                JSONObject product = product(store, s(item, "product"));
                if (product == null) throw new Fail(404, "not_found", name + " does not sell product " + s(item, "product"));
                int quantity = integer(s(item, "quantity"), 0, 99, "The quantity must be a whole number from 0 to 99");
                String label = product.optString("name") + " " + product.optString("package");
                if (quantity == 0) {
                    cart(u, store).remove(product.optString("id"));
                    return obj("message", label + " was removed from your cart");
                }
                cart(u, store).put(product.optString("id"), quantity);
                return obj("message", label + ": " + quantity + " in your cart");
            }
            case "POST store/*/prevalidate/*": {
                if (!Arrays.asList("delivery", "in_store_pickup", "curbside_pickup").contains(p.get(1)))
                    throw new Fail(404, "not_found", "No such service: " + p.get(1));
                Map<String, Integer> cart = cart(u, store);
                if (cart.isEmpty()) throw bad("Your cart at " + name + " is empty");
                return obj("message", count(cart) + " items for SRD " + money(total(store, cart)) + " can be ordered for "
                        + p.get(1).replace('_', ' '));
            }
            case "POST store/*/submit-order/*":
                return submit(u, store, p.get(1), part(body, "order"));
            case "GET orders": case "GET order/favorites": {
                List<Order> list = new ArrayList<>(orders.values());
                Collections.reverse(list);
                JSONArray out = new JSONArray();
                for (Order o : list) {
                    if (o.user != u || (route.equals("GET order/favorites") && !o.o.optBoolean("favorite"))) continue;
                    out.put(pick(o.o, obj("storeId", o.store.optString("id"), "storeName", o.store.optString("name"), "storeImage", o.store.optString("image")),
                            "id", "createdAt", "total", "quantity", "status", "nr", "orderType", "finalTotal", "finalQuantity"));
                }
                return obj("payload", out);
            }
            case "GET order/*":
                return obj("payload", header(parse(order.o.toString()), order.store, u));
            case "POST order/*/favorite": case "POST order/*/unfavorite": {
                boolean favorite = route.endsWith("/favorite");
                put(order.o, "favorite", favorite);
                return obj("message", "Order #" + order.o.optString("nr") + (favorite ? " was added to" : " was removed from") + " your favorites");
            }
            case "GET order/*/cancel": {
                if (!order.o.optBoolean("canBeCanceled"))
                    throw bad("Order #" + order.o.optString("nr") + " can no longer be canceled");
                put(order.o, "status", "canceled", "canBeCanceled", false, "canSignalArrival", false);
                return obj("message", "Order #" + order.o.optString("nr") + " was canceled");
            }
            case "POST order/*/payment":
                return pay(order, s(part(body, "order"), "paymentType"));
            case "POST order/*/arrival": {
                if (!order.o.optBoolean("canSignalArrival"))
                    throw bad("Order #" + order.o.optString("nr") + " can't signal arrival now");
                String parking = s(part(body, "order"), "curbsideParkingNumber");
                put(order.o, "curbsideParkingNumber", parking, "canSignalArrival", false);
                return obj("message", order.store.optString("name") + " knows you are waiting at parking spot " + parking,
                        "canSignalArrival", false);
            }
            case "POST order/*/add-to-cart": {
                Map<String, Integer> cart = cart(u, order.store);
                JSONArray items = order.o.optJSONArray("items");
                int added = 0;
                for (int i = 0; i < items.length(); i++) {
                    String id = items.optJSONObject(i).optString("productId");
                    if (product(order.store, id) == null) continue; // the delivery line
                    int quantity = Integer.parseInt(items.optJSONObject(i).optString("quantity"));
                    cart.put(id, Math.min(99, quantity + (cart.containsKey(id) ? cart.get(id) : 0)));
                    added += quantity;
                }
                return obj("message", added + " items of order #" + order.o.optString("nr") + " are back in your cart at "
                        + order.store.optString("name"), "payload", obj("storeId", order.store.optString("id")));
            }
            default:
                throw new IllegalStateException(route);
        }
    }

    private static String match(String method, String[] segments, List<String> params) {
        for (String route : ROUTES) {
            String[] r = route.split("[ /]");
            if (!r[0].equals(method) || r.length != segments.length + 1) continue;
            params.clear();
            boolean same = true;
            for (int i = 0; i < segments.length && same; i++) {
                if (r[i + 1].equals("*")) params.add(segments[i]);
                else same = r[i + 1].equals(segments[i]);
            }
            if (same) return route;
        }
        throw new Fail(404, "not_found", "No such path: " + method + " " + API + String.join("/", segments));
    }

    // ---- accounts ----

    private JSONObject signIn(String email, String password) {
        User u = users.get(email.trim().toLowerCase(Locale.ROOT));
        if (u == null || !u.password.equals(password))
            throw new Fail(400, "invalid_grant", "Invalid username and password combination");
        return tokens(u);
    }

    /**
     * Google's check of the ID token is a sign-in service that can't be had here, so this is a plain stand-in: the
     * token is read as the JWT it is, unverified, and the user with its email signs in, registered first if new.
     */
    private JSONObject googleSignIn(String idToken) {
        String[] parts = idToken.split("\\.");
        JSONObject claims = null;
        try {
            if (parts.length == 3) claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException ignored) {
        }
        if (claims == null || s(claims, "email").isEmpty())
            throw new Fail(400, "invalid_grant", "The Google ID token is missing or is not a JWT with an email");
        User u = users.get(s(claims, "email").toLowerCase(Locale.ROOT));
        if (u == null) u = addUser(s(claims, "given_name"), s(claims, "family_name"), s(claims, "email"), UUID.randomUUID().toString(), "");
        return tokens(u);
    }

    private JSONObject tokens(User u) {
        String access = UUID.randomUUID().toString().replace("-", "");
        // The access token is kept until the server stops: expires_in is reported as 3600 but
        // never checked. The refresh token is stored nowhere, so no request can use it. Each
        // sign-in adds a new token, and the user's earlier tokens still work.
        tokens.put(access, u);
        return obj("access_token", access, "refresh_token", UUID.randomUUID().toString().replace("-", ""),
                "token_type", "bearer", "expires_in", 3600);
    }

    private static JSONObject profile(User u) {
        return obj("id", u.id, "firstname", u.firstname, "lastname", u.lastname, "displayname", u.firstname + " " + u.lastname,
                "email", u.email, "mobile", u.mobile, "accountType", "consumer");
    }

    private JSONObject editProfile(User u, JSONObject in) {
        List<String> errors = new ArrayList<>();
        for (String key : new String[]{"firstname", "lastname", "email", "mobile"})
            if (s(in, key).isEmpty()) errors.add(key + ": This value should not be blank.");
        User other = users.get(s(in, "email").toLowerCase(Locale.ROOT));
        if (other != null && other != u) errors.add("email: This email address is already in use.");
        if (!errors.isEmpty())
            throw new Fail(400, obj("error", "invalid_request", "error_description", "The profile was not saved",
                    "validation_errors", new JSONArray(errors)));
        users.remove(u.email.toLowerCase(Locale.ROOT));
        u.firstname = s(in, "firstname");
        u.lastname = s(in, "lastname");
        u.email = s(in, "email");
        u.mobile = s(in, "mobile");
        users.put(u.email.toLowerCase(Locale.ROOT), u);
        return obj("message", "Your profile was saved", "payload", profile(u));
    }

    private void notify(User u, String title, String body, String type, String typeId, String image) {
        JSONObject n = obj("id", String.valueOf(nextId++), "title", title, "body", body, "type", type, "typeId", typeId,
                "date", now(), "userId", u.id);
        if (image != null && !image.isEmpty()) put(n, "data", obj("image", image));
        u.notifications.add(0, n);
    }

    // ---- stores ----

    private JSONObject store(String id) {
        JSONObject s = stores.get(id);
        if (s == null) throw new Fail(404, "not_found", "No store " + id);
        return s;
    }

    private static JSONObject product(JSONObject store, String id) {
        JSONArray products = store.optJSONArray("products");
        for (int i = 0; i < products.length(); i++)
            if (products.optJSONObject(i).optString("id").equals(id)) return products.optJSONObject(i);
        return null;
    }

    private static String address(JSONObject s) {
        return s.optString("street") + " " + s.optString("city");
    }

    /** The rounded average of the seed ratings and the users' ratings. */
    private int rating(JSONObject s) {
        JSONArray seed = s.optJSONArray("ratings");
        int sum = 0, n = seed.length();
        for (int i = 0; i < seed.length(); i++) sum += seed.optInt(i);
        for (int r : ratings.get(s.optString("id")).values()) {
            sum += r;
            n++;
        }
        return n == 0 ? 0 : Math.round((float) sum / n);
    }

    private JSONObject storeList(String route, Map<String, String> q, User u) {
        List<JSONObject> list = new ArrayList<>(stores.values());
        if (route.endsWith("popular")) list.sort((a, b) -> rating(b) - rating(a));
        if (route.endsWith("favorites")) list.removeIf(s -> u == null || !u.favorites.contains(s.optString("id")));
        if (route.endsWith("nearby")) {
            if (q.containsKey("name")) list.removeIf(s -> !contains(s.optString("name"), q.get("name")));
            if (q.containsKey("address")) list.removeIf(s -> !contains(address(s), q.get("address")));
        }
        JSONArray out = new JSONArray();
        for (JSONObject s : list) {
            JSONArray frequent = new JSONArray(), ids = s.optJSONArray("frequentItems");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject p = product(s, ids.optString(i));
                frequent.put(obj("id", p.optString("id"), "name", p.optString("name"), "image", p.optString("image"),
                        "rank", String.valueOf(i + 1)));
            }
            out.put(pick(s, obj("rating", String.valueOf(rating(s)), "favorite", u != null && u.favorites.contains(s.optString("id")),
                    "frequentItems", frequent), "id", "name", "image", "street", "state", "city", "status"));
        }
        return obj("payload", out);
    }

    /** Adds the store keys that products, cart and order details carry. */
    private JSONObject header(JSONObject target, JSONObject s, User u) {
        return put(target, "storeId", s.optString("id"), "storeName", s.optString("name"), "storeStreet", s.optString("street"),
                "storeState", s.optString("state"), "storeCity", s.optString("city"), "storeRating", String.valueOf(rating(s)),
                "storePickupTime", s.optString("status").equals("closed") ? "" : s.optString("pickupTime"), "storeFavorite", u != null && u.favorites.contains(s.optString("id")),
                "storeImage", s.optString("image"),
                "storeContact", obj("phone", s.optString("phone"), "whatsapp", s.optString("whatsapp")));
    }

    /**
     * Two shapes on one path: StoreHoursDialogFragment asks without Authorization and reads payload[]
     * {day (int), dayName, opening, closing}; the time pickers send Authorization and read payload.store.openings[].
     */
    private static JSONObject openings(JSONObject s, boolean pickerShape) {
        JSONArray days = s.optJSONArray("openings"), list = new JSONArray();
        for (int i = 0; i < days.length(); i++) {
            JSONObject d = days.optJSONObject(i);
            int day = d.optInt("day");
            list.put(obj("day", pickerShape ? String.valueOf(day) : day, "dayName", DAYS[day],
                    "opening", d.optString("opening"), "closing", d.optString("closing")));
        }
        return obj("payload", pickerShape ? obj("store", obj("id", s.optString("id"), "openings", list)) : list);
    }

    /** Distance in km from the store to lat,lon and the fee for it: SRD 10 plus 2.50 a km, up to 25 km. */
    private static double[] delivery(JSONObject s, String lat, String lon) {
        double la, lo;
        try {
            la = Double.parseDouble(lat.trim());
            lo = Double.parseDouble(lon.trim());
        } catch (NumberFormatException e) {
            throw bad("The destination must be given as latitude,longitude");
        }
        double sLa = s.optDouble("latitude"), dLa = Math.toRadians(la - sLa), dLo = Math.toRadians(lo - s.optDouble("longitude"));
        double h = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(Math.toRadians(la)) * Math.cos(Math.toRadians(sLa)) * Math.pow(Math.sin(dLo / 2), 2);
        double km = 2 * 6371 * Math.asin(Math.sqrt(h));
        if (km > MAX_DELIVERY_KM)
            throw bad(String.format(Locale.US, "%s does not deliver this far (%.1f km, at most %d km)", s.optString("name"), km, MAX_DELIVERY_KM));
        return new double[]{km, Math.round((10 + 2.5 * km) * 100) / 100.0};
    }

    // ---- carts and orders ----

    private Map<String, Integer> cart(User u, JSONObject store) {
        String key = u.id + "/" + store.optString("id");
        if (!carts.containsKey(key)) carts.put(key, new LinkedHashMap<String, Integer>());
        return carts.get(key);
    }

    private static int count(Map<String, Integer> cart) {
        int n = 0;
        for (int q : cart.values()) n += q;
        return n;
    }

    private static double total(JSONObject store, Map<String, Integer> cart) {
        double sum = 0;
        for (Map.Entry<String, Integer> e : cart.entrySet())
            sum += Double.parseDouble(product(store, e.getKey()).optString("price")) * e.getValue();
        return sum;
    }

    private static JSONArray items(JSONObject store, Map<String, Integer> cart) {
        JSONArray items = new JSONArray();
        for (Map.Entry<String, Integer> e : cart.entrySet()) {
            JSONObject p = product(store, e.getKey());
            items.put(put(item(p.optString("id"), p.optString("name"), p.optString("package"), p.optString("wholesaler"),
                    Double.parseDouble(p.optString("price")), e.getValue(), p.optString("image")), "oldPrice", p.optString("oldPrice")));
        }
        return items;
    }

    private static JSONObject item(String id, String name, String pack, String wholesaler, double price, int quantity, String image) {
        return obj("productId", id, "productName", name, "productPackage", pack, "wholesaler", wholesaler, "price", money(price),
                "oldPrice", "", "quantity", String.valueOf(quantity), "total", money(price * quantity), "productImage", image, "inStock", true);
    }

    private Order order(User u, String id) {
        Order o = orders.get(id);
        if (o == null || o.user != u) throw new Fail(404, "not_found", "No order " + id);
        return o;
    }

    /** Makes an order of the user's cart at this store; the cart empties. Delivery adds a fee line. */
    private JSONObject submit(User u, JSONObject store, String kind, JSONObject in) {
        String type = kind.equals("delivery") ? "delivery" : kind.equals("curbside") ? "curbside_pickup"
                : kind.equals("in-store-pickup") ? "in_store_pickup" : null;
        if (type == null) throw new Fail(404, "not_found", "No such order type: " + kind);
        Map<String, Integer> cart = cart(u, store);
        if (cart.isEmpty()) throw bad("Your cart at " + store.optString("name") + " is empty");
        JSONArray items = items(store, cart);
        double total = total(store, cart);
        JSONArray methods = new JSONArray();
        if (type.equals("delivery")) {
            double[] cost = delivery(store, s(in, "deliveryLatitude"), s(in, "deliveryLongitude"));
            items.put(item("delivery", "Delivery", String.format(Locale.US, "%.1f km", cost[0]), store.optString("name"), cost[1], 1, ""));
            total += cost[1];
            methods.put(obj("type", "delivery", "name", "Pay on delivery"));
        } else {
            methods.put(type.equals("curbside_pickup") ? obj("type", "pickup", "name", "Pay on pickup") : obj("type", "in_store", "name", "Pay in store"));
        }
        methods.put(obj("type", "mope", "name", "Mope"));
        methods.put(obj("type", "uni5pay", "name", "Uni5Pay"));
        boolean delivery = type.equals("delivery");
        String id = String.valueOf(nextId++), nr = String.valueOf(1001 + orders.size());
        JSONObject o = obj("id", id, "nr", nr, "createdAt", now(), "status", "submitted", "orderType", type,
                "total", money(total), "quantity", String.valueOf(count(cart)), "finalTotal", money(total), "finalQuantity", String.valueOf(count(cart)),
                "paymentType", "", "paymentStatus", "payment_none", "favorite", false, "canBeCanceled", true, "mopeId", "",
                "pickupTime", delivery ? "" : s(in, "pickupTime"), "comment", s(in, "comment"),
                "deliveryAddress", delivery ? s(in, "deliveryAddress") : "", "deliveryDate", delivery ? s(in, "deliveryDate") : "",
                "deliveryLatitude", delivery ? s(in, "deliveryLatitude") : "", "deliveryLongitude", delivery ? s(in, "deliveryLongitude") : "",
                "curbsideParkingNumber", "", "canSignalArrival", false,
                "paymentTransaction", transaction("", "", "", ""), "paymentMethods", methods, "items", items);
        orders.put(id, new Order(u, store, o));
        cart.clear();
        return obj("message", "Your order #" + nr + " at " + store.optString("name") + " was submitted", "payload", obj("id", id));
    }

    /** Pay in store, on pickup or on delivery; mope and uni5pay open a transaction that stays pending here. */
    private JSONObject pay(Order order, String method) {
        JSONObject o = order.o;
        if (!o.optString("status").equals("ready")) throw bad("Order #" + o.optString("nr") + " is not ready for payment");
        boolean offered = false;
        JSONArray methods = o.optJSONArray("paymentMethods");
        for (int i = 0; i < methods.length(); i++) offered |= methods.optJSONObject(i).optString("type").equals(method);
        if (!offered) throw bad("\"" + method + "\" is not a payment method of order #" + o.optString("nr"));
        String status = method.equals("in_store") ? "payment_in_store" : method.equals("pickup") ? "payment_on_pickup"
                : method.equals("delivery") ? "payment_on_delivery" : "payment_pending";
        JSONObject tx = transaction("", "", "", "");
        if (status.equals("payment_pending")) {
            String id = "TX" + nextId++, url = "http://127.0.0.1:" + port() + "/pay/" + id;
            tx = transaction(id, url, "http://127.0.0.1:" + port() + "/img/qr-" + id + ".png", method);
            transactions.put(id, order);
            if (method.equals("mope")) put(o, "mopeId", id);
        }
        put(o, "paymentType", method, "paymentStatus", status, "paymentTransaction", tx);
        return pick(tx, obj("message", "Payment of order #" + o.optString("nr") + ": " + status.replace('_', ' '),
                "paymentMethod", method, "paymentStatus", status), "transactionId", "transactionUrl", "transactionQrCode", "transactionType");
    }

    private static JSONObject transaction(String id, String url, String qrCode, String type) {
        return obj("transactionId", id, "transactionUrl", url, "transactionQrCode", qrCode, "transactionType", type);
    }

    /** What a billing service's page for a transaction would show; it is never paid here. */
    private JSONObject paymentPage(String id) {
        Order order = transactions.get(id);
        if (order == null) throw new Fail(404, "not_found", "No transaction " + id);
        return pick(order.o, obj("transactionId", id, "store", order.store.optString("name"), "amount", order.o.optString("finalTotal")),
                "nr", "paymentType", "paymentStatus");
    }

    // ---- small helpers ----

    private static Fail bad(String description) {
        return new Fail(400, "invalid_request", description);
    }

    private static JSONObject obj(Object... keysAndValues) {
        return put(new JSONObject(), keysAndValues);
    }

    private static JSONObject put(JSONObject o, Object... keysAndValues) {
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Copies the keys from one object into another and returns the other. */
    private static JSONObject pick(JSONObject from, JSONObject to, String... keys) {
        for (String key : keys) put(to, key, from.opt(key));
        return to;
    }

    private static JSONObject part(JSONObject body, String key) {
        JSONObject o = body.optJSONObject(key);
        return o == null ? new JSONObject() : o;
    }

    private static String s(JSONObject o, String key) {
        return o.optString(key, "").trim();
    }

    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw bad("The request body is not JSON: " + e.getMessage());
        }
    }

    private static int integer(String text, int min, int max, String description) {
        try {
            int n = Integer.parseInt(text.trim());
            if (n >= min && n <= max) return n;
        } catch (NumberFormatException ignored) {
        }
        throw bad(description);
    }

    private static boolean contains(String text, String part) {
        return text.toLowerCase(Locale.ROOT).contains(part == null ? "" : part.trim().toLowerCase(Locale.ROOT));
    }

    private static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        try {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                q.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return q;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
