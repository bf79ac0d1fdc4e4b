/*
 * Creates and polls payment requests on an external payment API through the AndroidNetworking
 * library, then opens the returned payment page in a browser. startPayment posts a Payment's
 * fields as a JSON body with a bearer token. On success it stores the returned id in the instance
 * field and passes the returned url to inflateBrowser, which sends an ACTION_VIEW intent through
 * the held Context. checkPayment builds its URL from that stored id, so it depends on an earlier
 * successful startPayment on the same instance. Both requests are asynchronous, and their results
 * arrive only in listener callbacks, where errors are just logged.
 */
package com.jalmeno.aione.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MopeHelper {

    /**
     * Kept for the lifetime of the helper and used only to start the browser intent.
     */
    private Context context;
    /**
     * Stays null until a startPayment response parses successfully; each later success overwrites
     * it.
     */
    private String id;

    public MopeHelper(Context context){
        this.context = context;
    }

    /**
     * String.replace swaps every literal "{id}" and leaves other markers alone; for example,
     * URL_MOPE_GET_PAYMENT with "abc" becomes .../shop/payment_request/abc. A null id throws
     * NullPointerException.
     */
    public static String buildLink(String url, String id){
        return url.replace("{id}", id);
    }

    private void startPayment(Payment payment){
        // Every value is a String, so the JSON body carries amount as a string such as "1500", not
        // as a number.
        HashMap<String, String> data = new HashMap<String, String>();

        data.put("description", payment.getDescription());
        data.put("amount", payment.getAmountInCents());
        data.put("order_id", payment.getOrderID());
        data.put("currency", payment.getCurrency());
        data.put("redirect_url", payment.getRedirectURL());

        String TOKEN = Constants.MOPE_API_KEY_TEST;
        String url = Constants.URL_MOPE_POST_PAYMENT;

        Log.d("Constraints", "Attempting MOPE Payment " + url);

        // build connection
        AndroidNetworking.post(url)
                .addHeaders("Authorization", String.format("Bearer %s", TOKEN))
                .addHeaders("Content-Type", "application/json")
                .addJSONObjectBody(new JSONObject(data))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Constraints", " > OnSuccess: " + response);
                        try{
                            // Both keys are required; if either is missing, getString throws
                            // JSONException, and neither the id is stored nor the browser opened.
                            String id = response.getString("id");
                            String url = response.getString("url");

                            // MopeHelper.this is needed here because the local id declared above
                            // shadows the field.
                            MopeHelper.this.id = id;
                            MopeHelper.this.inflateBrowser(url);

                        } catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onError(ANError error) {
                        // Failures are only logged, with detail, body and code; nothing is
                        // reported back to the caller.
                        Log.d("Constraints", "onError: " + error.getErrorDetail());
                        Log.d("Constraints", "onError: " + error.getErrorBody());
                        Log.d("Constraints", "onError: " + error.getErrorCode());
                        error.printStackTrace();
                    }
                });
    }


    private void checkPayment(Payment payment){
        String TOKEN = Constants.MOPE_API_KEY_TEST;
        // If no startPayment has succeeded yet, id is null and buildLink throws
        // NullPointerException before any request is made.
        String url = buildLink(Constants.URL_MOPE_GET_PAYMENT, id);

        Log.d("Constraints", "Attempting MOPE Payment " + url);

        AndroidNetworking.get(url)
                .addHeaders("Authorization", String.format("Bearer %s", TOKEN))
                .addHeaders("Content-Type", "application/json")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Constraints", " > OnSuccess: " + response);
                        try{
                            // A response without a status key throws JSONException, which is
                            // caught and printed.
                            String status = response.getString("status");
                        } catch (JSONException e){
                            e.printStackTrace();
                        }


                    }
                    @Override
                    public void onError(ANError error) {
                        Log.d("Constraints", "onError: " + error.getErrorDetail());
                        Log.d("Constraints", "onError: " + error.getErrorBody());
                        Log.d("Constraints", "onError: " + error.getErrorCode());
                        error.printStackTrace();
                    }
                });
    }

    public void inflateBrowser(String url){
        // ACTION_VIEW with the parsed URL lets the system choose a handling app; if none exists,
        // startActivity throws ActivityNotFoundException.
        Intent openURL = new Intent(android.content.Intent.ACTION_VIEW);
        openURL.setData(Uri.parse(url));
        context.startActivity(openURL);
    }

    /**
     * A value holder whose string fields become the keys of startPayment's request body.
     */
    public static class Payment{
        String AmountInCents;
        String OrderID;
        String RedirectURL;
        String Description;
        String Currency;

        /**
         * Description and currency are derived, not passed in: order "42" gives Description "AiOne
         * Order #42", and the currency is always "SRD".
         */
        public Payment(String amount, String order, String redirect){
            this.AmountInCents = amount;
            this.OrderID = order;
            this.RedirectURL = redirect;
            this.Description = "AiOne Order #" + order;
            this.Currency = "SRD";
        }

        /**
         * Returned unchanged; no unit conversion happens anywhere in this class.
         */
        public String getAmountInCents(){
            return AmountInCents;
        }
        public String getOrderID(){
            return OrderID;
        }
        public String getRedirectURL(){
            return RedirectURL;
        }
        public String getDescription(){
            return Description;
        }
        public String getCurrency(){
            return Currency;
        }

        @Override
        public String toString() {
            return "Payment{" +
                    "AmountInCents='" + AmountInCents + '\'' +
                    ", OrderID='" + OrderID + '\'' +
                    ", RedirectURL='" + RedirectURL + '\'' +
                    ", Description='" + Description + '\'' +
                    ", Currency='" + Currency + '\'' +
                    '}';
        }
    }
}
