/*
 * Holds app-wide static values: a development flag, preference key names, FCM token flags and
 * topics, store service codes, and endpoint URLs built by appending path segments to URL_BASE or
 * URL_MOPE_BASE. Markers in braces, such as {id} and {service}, stay in the strings and must be
 * replaced before a request is sent; MopeHelper.buildLink does this for {id} with a plain string
 * replace. Every field is static, and all but DEV_MODE are final, so their values are fixed once
 * the class is initialised.
 */
package com.jalmeno.aione.helpers;

public class Constants {
    /**
     * DEV_MODE is a mutable static Boolean rather than a final constant, so any code can change it
     * at runtime and every reader in the process sees the new value.
     */
    public static Boolean DEV_MODE = false;
    /**
     * MopeHelper.Payment sets its currency from its own "SRD" literal rather than reading this
     * field, so changing APP_CURRENCY does not change the currency of payment requests.
     */
    public static final String APP_CURRENCY = "SRD";

    public static final String EMAIL = "tester+1337@mail.example";
    public static final String PASSWORD = "PASSWORD_PLACEHOLDER";

    /**
     * These are the preference key names under which tokens are stored, not the tokens themselves;
     * renaming a key leaves values saved under the old name unreachable.
     */
    public static final String PREF_ACCESS_TOKEN = "ACCESS_TOKEN";
    public static final String PREF_REFRESH_TOKEN = "REFRESH_TOKEN";

    public static final String PREF_FCM_TOKEN = "FCM_TOKEN";

    /**
     * Key names for flags that record whether fetching and registering the FCM token were already
     * attempted.
     */
    public static final String DID_TRY_TO_GET_FCM_TOKEN = "DID_TRY_TO_GET_FCM_TOKEN";
    public static final String DID_TRY_TO_REGISTER_FCM_TOKEN = "DID_TRY_TO_REGISTER_FCM_TOKEN";

    public static final boolean FCM_PRODUCTION = true;

    public static final String FCM_TOPIC = "news";
    public static final String FCM_CONSUMER_TOPIC = "news_consumers";

    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    // Other params
    public static final String STORE_SERVICE_DELIVERY = "delivery";
    public static final String STORE_SERVICE_IN_STORE_PICKUP = "in_store_pickup";
    public static final String STORE_SERVICE_CURBSIDE_PICKUP = "curbside_pickup";

    public static final String URL_BASE = "https://web.shopapp.example";

    public static final String URL_OAUTH = (URL_BASE + "/oauth/v2/token");

    public static final String URL_GOOGLE_AUTH = URL_BASE + "/api/v1/c/auth/google";
    /**
     * buildLink swaps {id} for the given value; for example, id "42" turns this template into
     * .../api/v1/c/order/42/add-to-cart.
     */
    public static final String URL_RE_ORDER = URL_BASE + "/api/v1/c/order/{id}/add-to-cart";
    /**
     * Unlike the endpoint constants, this is not built from URL_BASE, and its host name has no
     * "web." prefix.
     */
    public static final String URL_GRANT_TYPE = "https://shopapp.example/grants/login";
    public static final String URL_CHANGE_PASSWORD = URL_BASE + "/api/v1/c/profile/change-password";
    public static final String URL_FORGOT_PASSWORD = URL_BASE + "/api/v1/c/security/password-reset";

    public static final String URL_GET_STORE_AUTOCOMPLETE = URL_BASE + "/api/v1/c/store/autocomplete";
    public static final String URL_GET_PROFILE = URL_BASE + "/api/v1/c/profile";
    public static final String URL_GET_PROFILE_EDIT = URL_BASE + "/api/v1/c/profile/edit";
    public static final String URL_GET_NOTIFICATIONS = URL_BASE + "/api/v1/c/notifications";

    public static final String URL_REGISTER = (URL_BASE + "/api/v1/c/register");
    public static final String URL_REGISTER_FCM_TOKEN = (URL_BASE + "/api/v1/c/device/register");
    public static final String URL_POST_RATING = URL_BASE + "/api/v1/c/store/{id}/rating";

    public static final String URL_CART = URL_BASE + "/api/v1/c/store/{id}/cart";
    public static final String URL_CART_ITEM = URL_BASE + "/api/v1/c/store/{id}/cart/item";
    /**
     * This template has two markers; buildLink replaces only {id}, so {service} needs its own
     * replace before use.
     */
    public static final String URL_PRE_VALIDATE = URL_BASE + "/api/v1/c/store/{id}/prevalidate/{service}";

    public static final String URL_GET_POPULAR = URL_BASE + "/api/v1/c/store/popular";
    public static final String URL_GET_NEARBY = URL_BASE + "/api/v1/c/store/nearby";
    public static final String URL_GET_FAVOURITES = URL_BASE + "/api/v1/c/store/favorites";
    public static final String URL_POST_FAVOURITE = URL_BASE + "/api/v1/c/store/{id}/favorite";      // use for POST
    public static final String URL_POST_UNFAVOURITE = URL_BASE + "/api/v1/c/store/{id}/unfavorite";

    public static final String URL_POST_ORDERS_FAVOURITE = URL_BASE + "/api/v1/c/order/{id}/favorite";      // use for POST
    public static final String URL_POST_ORDERS_UNFAVOURITE = URL_BASE + "/api/v1/c/order/{id}/unfavorite";

    public static final String URL_POST_ARRIVAL = URL_BASE + "/api/v1/c/order/{id}/arrival";
    public static final String URL_GET_ORDER_CANCEL = URL_BASE + "/api/v1/c/order/{id}/cancel";
    public static final String URL_GET_ORDERS_FAVOURITE = URL_BASE + "/api/v1/c/order/favorites";

    public static final String URL_GET_ORDERS = URL_BASE + "/api/v1/c/orders";
    /**
     * The trailing slash is part of the template, so id "7" yields .../api/v1/c/order/7/ with the
     * slash kept.
     */
    public static final String URL_GET_ORDER_DETAILS = URL_BASE + "/api/v1/c/order/{id}/";
    public static final String URL_GET_PRODUCTS = URL_BASE + "/api/v1/c/store/{id}/products";
    public static final String URL_DELIVERY_COST = URL_BASE + "/api/v1/c/store/{id}/delivery-cost";
    /**
     * URL_STORE_OPENING_HOURS and URL_STORE_HOURS hold the same template, so either one produces
     * the same link for a given id.
     */
    public static final String URL_STORE_OPENING_HOURS = URL_BASE + "/api/v1/c/store/{id}/openings";
    public static final String URL_STORE_HOURS = URL_BASE + "/api/v1/c/store/{id}/openings";

    public static final String URL_STORES = URL_BASE + "/api/v1/c/stores";
    public static final String URL_SUBMIT_ORDER_DELIVERY = URL_BASE + "/api/v1/c/store/{id}/submit-order/delivery";
    public static final String URL_SUBMIT_ORDER_CURBSIDE_PICKUP = URL_BASE + "/api/v1/c/store/{id}/submit-order/curbside";
    public static final String URL_SUBMIT_ORDER_IN_STORE_PICKUP = URL_BASE + "/api/v1/c/store/{id}/submit-order/in-store-pickup";

    public static final String URL_ORDER_PAYMENT = URL_BASE + "/api/v1/c/order/{id}/payment";
    public static final String URL_PHONE_VERIFICATION_REQUEST = URL_BASE + "/api/v1/c/phone-number/verification-request";
    public static final String URL_PHONE_VERIFICATION = URL_BASE + "/api/v1/c/phone-number/verification";

    /**
     * Payment endpoints live on a separate host from URL_BASE; the GET template below uses the
     * same {id} marker that buildLink handles.
     */
    public static final String URL_MOPE_BASE = "https://api.mope.sr/api";
    public static final String URL_MOPE_GET_PAYMENT = URL_MOPE_BASE + "/shop/payment_request/{id}";
    public static final String URL_MOPE_POST_PAYMENT = URL_MOPE_BASE + "/shop/payment_request";

    public static final String MOPE_API_KEY_TEST = "YOUR_MOPE_TEST_API_KEY";
    public static final String MOPE_API_KEY_LIVE = "YOUR_MOPE_LIVE_API_KEY";


    /**
     * DOC points at a staging host and is not derived from URL_BASE.
     */
    public static final String DOC = "https://staging-web.shopapp.example/dashboard/api/doc/consumer";

    /**
     * Fields declared in an interface are implicitly public, static and final, so MAIN_ACTION is a
     * constant even though it is not marked final.
     */
    public interface ACTION {
        public static String MAIN_ACTION = "com.jalmeno.notificationservice.action.main";
    }
}
