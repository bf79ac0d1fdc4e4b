/*
 * Shows a delivery date-and-time picker dialog and hands the chosen Date to the parent fragment
 * through OnFragmentInteractionListener when the user submits. loadOpeningHours fetches the
 * store's weekly openings, keeps every entry in storeHours and picks today's entry as
 * openingHours. updateUI reads openingHours to build the "Today open from" text and an OPEN or
 * CLOSED status. One SimpleDateFormat field is shared by all of these methods, so each use sets
 * its own pattern before formatting or parsing. The listener is bound in onCreate and cleared in
 * onDetach, so submitting only works between those two points.
 */
package com.jalmeno.aione.fragments.dialogs;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.jalmeno.aione.R;
import com.jalmeno.aione.helpers.StoreHour;
import com.jalmeno.aione.interfaces.SimpleInterface;
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DateTimePickerDialogFragment extends DialogFragment {
    private final String TAG = getClass().getSimpleName();

    private static final String ARG_DATE = "date";
    private static final String ARG_START = "start";
    private static final String ARG_END = "end";
    private static final String ARG_TYPE = "type";
    private static final String ARG_ID = "id";

    private String mDate;
    private String mStart;
    private String mEnd;
    private String mId;
    private int mType;

    private TextView errorTextView;
    /**
     * Assigned only by the picker's change listener, so it stays null until the user moves the
     * picker, and validate then shows an error instead of submitting.
     */
    private Date selectedDate;
    private SingleDateAndTimePicker datePicker;
    private Button cancelButton;
    private Button submitButton;

    private OnFragmentInteractionListener mListener;

    private ProgressBar progressBar;
    private LinearLayout progressLayout;
    private TextView progressTextView;
    private ConstraintLayout infoLayout;
    private TextView dateTextView;
    private TextView timeTextView;
    /**
     * Today's opening and closing instants, built in updateUI from today's date plus the time
     * strings of openingHours. As fields, they keep their last values when a later parse throws.
     */
    private Date openingDate;
    private Date closingDate;

    private Calendar selectedCalendar;
    private Calendar shopHoursCalendar;
    private TextView statusTextView;
    /**
     * Shared formatter whose pattern is changed with applyPattern before each use. Code that
     * formats or parses must set its own pattern first and not rely on the one left by an earlier
     * call.
     */
    private SimpleDateFormat dateFormat;


    /**
     * Creates the dialog with an empty arguments bundle.
     */
    public static DateTimePickerDialogFragment newInstance() {
        DateTimePickerDialogFragment fragment = new DateTimePickerDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private SharedPreferences sharedPreferences;

    private ArrayList<StoreHour> storeHours;
    private StoreHour openingHours;
    /**
     * Maps lowercase English weekday names to the day codes "0" (sunday) to "6" (saturday), which
     * are compared with the day field of each opening.
     */
    private HashMap<String, String> dayMap = new HashMap<>();

    /**
     * No-op click interface
     */
    private SimpleInterface anInterface = new SimpleInterface() {
        @Override
        public void didTap(int position) {

        }

        @Override
        public void didTapAdd(int position) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();

        // Get SharedPreferences
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        // Binds mListener from the parent fragment here. onAttachFragment throws a
        // RuntimeException when that parent does not implement OnFragmentInteractionListener.
        onAttachFragment(getParentFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_datetime_picker_dialog, container, false);

        // Remove title bar & background
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);

        // Setup views
        statusTextView = view.findViewById(R.id.statusTextView);
        datePicker = view.findViewById(R.id.datePicker);
        cancelButton = view.findViewById(R.id.cancelButton);
        submitButton = view.findViewById(R.id.submitButton);
        progressBar = view.findViewById(R.id.progressBar);
        progressLayout = view.findViewById(R.id.progressLayout);
        progressTextView = view.findViewById(R.id.progressTextView);
        infoLayout = view.findViewById(R.id.infoLayout);

        showProgress(false);

        dateTextView = view.findViewById(R.id.dateTextView);
        errorTextView = view.findViewById(R.id.errorTextView);
        errorTextView.setVisibility(View.GONE);
        timeTextView = view.findViewById(R.id.timeTextView);

        // Both calendars start at the current time. updateUI later resets selectedCalendar from
        // the parsed selected time.
        shopHoursCalendar = Calendar.getInstance();
        selectedCalendar = Calendar.getInstance();
        selectedCalendar.setTime(new Date());

        timeTextView.setVisibility(View.GONE);
        statusTextView.setVisibility(View.GONE);

        // Setup date picker
        datePicker.setIsAmPm(false);
        // Keeps the latest picked Date. The displayed string the picker passes in is ignored.
        datePicker.addOnDateChangedListener(new SingleDateAndTimePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(String displayed, Date date) {
                selectedDate = date;
            }
        });

        // Add onClick for cancel button to dismiss
        view.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Add onClick for submit button
        view.findViewById(R.id.submitButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validate();
            }
        });

        showProgress(false);

        return view;
    }

    private boolean valid = true;

    /**
     * Submits only when a date has been picked. With a date but no listener, nothing happens and
     * the dialog stays open.
     */
    private void validate() {
        // Check if selected date is valid
        if (selectedDate == null) {
            errorTextView.setText("Please select a date");
            errorTextView.setVisibility(View.VISIBLE);
        } else {
            if (mListener != null) {
                mListener.setDeliveryDate(selectedDate);
                dismiss();
            }
        }
    }

    /**
     * Shows either the info layout or the progress layout, never both at once. true means loading.
     */
    private void showProgress(boolean isLoading) {
        if (isLoading) {
            infoLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
        } else {
            infoLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the opening-hours line and the OPEN/CLOSED status from openingHours and the current
     * time, then hides the progress layout.
     */
    private void updateUI() {
        if (openingHours != null) {
            try {
                // Gets today's date so the opening and closing time strings can be parsed as
                // instants on today's date.
                dateFormat.applyPattern("yyyy-MM-dd");
                String todayDate = dateFormat.format(new Date());

                dateFormat.applyPattern("yyyy-MM-dd HH:mm");

                // For example, an opening of "09:30" is parsed with "yyyy-MM-dd HH:mm" as 09:30
                // today and then shown with "hh : mm aa" as "09 : 30 AM". A closing of "17:00"
                // becomes "05 : 00 PM".
                openingDate = dateFormat.parse(String.format("%s %s", todayDate, openingHours.getOpening()));
                closingDate = dateFormat.parse(String.format("%s %s", todayDate, openingHours.getClosing()));

                String openingHour = "";
                String closingHour = "";

                if (openingDate != null) {
                    dateFormat.applyPattern("hh : mm aa");
                    openingHour = dateFormat.format(openingDate);
                }
                if (closingDate != null) {
                    dateFormat.applyPattern("hh : mm aa");
                    closingHour = dateFormat.format(closingDate);
                }

                SpannableStringBuilder ssb = new SpannableStringBuilder();
                // Each time is appended and then made bold over the range from its start index to
                // the builder's new length, so only the time and not the label is bold.
                ssb.append("Today open from: ");
                int indexSub1 = ssb.length();
                ssb.append(openingHour.toUpperCase());
                ssb.setSpan(new StyleSpan(Typeface.BOLD), indexSub1, ssb.length(), 0);

                ssb.append(" to ");
                int indexSub2 = ssb.length();
                ssb.append(closingHour.toUpperCase());
                ssb.setSpan(new StyleSpan(Typeface.BOLD), indexSub2, ssb.length(), 0);

                timeTextView.setText(ssb);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            timeTextView.setText("No opening hours available today");
        }

        dateFormat.applyPattern("hh:mm aa");

        if (openingDate != null && closingDate != null) {
            Date today = new Date();

            // Open only between opening and closing time
            boolean isValid = !today.before(openingDate) && !today.after(closingDate);

            if (isValid) {
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                ssb.append("Store is ");
                int indexSub1 = ssb.length();
                ssb.append("OPEN");
                ssb.setSpan(new StyleSpan(Typeface.BOLD), indexSub1, ssb.length(), 0);
                ssb.setSpan(new ForegroundColorSpan(Color.GREEN), indexSub1, ssb.length(), 0);
                statusTextView.setText(ssb);
            } else {
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                ssb.append("Store is ");
                int indexSub1 = ssb.length();
                ssb.append("CLOSED");
                ssb.setSpan(new StyleSpan(Typeface.BOLD), indexSub1, ssb.length(), 0);
                ssb.setSpan(new ForegroundColorSpan(Color.RED), indexSub1, ssb.length(), 0);
                statusTextView.setText(ssb);
            }
        } else {
            // If either instant is missing, the store is shown as CLOSED without comparing times.
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append("Store is ");
            int indexSub1 = ssb.length();
            ssb.append("CLOSED");
            ssb.setSpan(new StyleSpan(Typeface.BOLD), indexSub1, ssb.length(), 0);
            ssb.setSpan(new ForegroundColorSpan(Color.RED), indexSub1, ssb.length(), 0);
            statusTextView.setText(ssb);
        }

        Date selectedTime = new Date();

        // Parses mDate as a 12-hour time such as "02 :15 PM". If the parse throws, selectedTime
        // keeps the current time set above.
        try {
            dateFormat.applyPattern("hh : mm aa");
            selectedTime = dateFormat.parse(mDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (selectedTime != null) {
            selectedCalendar.setTime(selectedTime);
            int hour = selectedCalendar.get(Calendar.HOUR_OF_DAY);
            int minutes = selectedCalendar.get(Calendar.MINUTE);
            dateFormat.applyPattern("hh:mm aa");
        }

        showProgress(false);
    }

    /**
     * Requests the store's openings with the stored bearer token and mId as the path id. It fills
     * storeHours with every well-formed entry and sets openingHours to today's entry.
     */
    void loadOpeningHours() {
        dayMap.clear();
        dayMap.put("sunday", "0");
        dayMap.put("monday", "1");
        dayMap.put("tuesday", "2");
        dayMap.put("wednesday", "3");
        dayMap.put("thursday", "4");
        dayMap.put("friday", "5");
        dayMap.put("saturday", "6");

        storeHours = new ArrayList<>();

        // Get access_token
        String token = sharedPreferences.getString("ACCESS_TOKEN", "");

        // GET request
        AndroidNetworking
                .get("https://api.shop.example/api/v1/c/store/{id}/openings")
                .setPriority(Priority.HIGH)
                .addPathParameter("id", mId)
                .addHeaders("Authorization", String.format("Bearer %s", token))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, " > OnSuccess: " + response);
                        try {
                            storeHours.clear();

                            // Expects the openings array at payload.store.openings. If any level
                            // is missing, the outer catch stops processing and openingHours keeps
                            // its earlier value.
                            JSONArray openings = response.getJSONObject("payload").getJSONObject("store").getJSONArray("openings");
                            int length = openings.length();
                            // "EEEE" with the formatter's US locale gives the English weekday
                            // name, such as "Tuesday", which lowercases to the "tuesday" key and
                            // the code "2".
                            dateFormat.applyPattern("EEEE");
                            String todayDay = dateFormat.format(new Date());
                            Log.d(TAG, "onResponse: today: " + todayDay);

                            String todayKey = dayMap.get(todayDay.toLowerCase());
                            // If today's name is not in dayMap, sunday's code "0" is used.
                            if (todayKey == null) {
                                todayKey = "0";
                            }

                            for (int i = 0; i < length; i++) {
                                JSONObject result = openings.getJSONObject(i);
                                try {
                                    String day = result.getString("day");
                                    String opening = result.getString("opening");
                                    String closing = result.getString("closing");
                                    StoreHour storeHour = new StoreHour(day, opening, closing);
                                    // Compares day codes as strings. If several entries match
                                    // today, the last one in the array wins.
                                    if (storeHour.getDay().equals(todayKey)) {
                                        openingHours = storeHour;
                                    }
                                    storeHours.add(storeHour);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            Log.d(TAG, "onResponse: opendingHours: " + openingHours);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.d(TAG, "onError: " + anError.getErrorDetail());
                        Log.d(TAG, "onError: " + anError.getErrorBody());
                        Log.d(TAG, "onError: " + anError.getErrorCode());
                        anError.printStackTrace();
                    }
                });
    }

    @Override
    public void onResume() {
        // Makes the dialog window full width and only as tall as its content, applied on every
        // resume before the dialog is shown again.
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = width;
        params.height = height;
        getDialog().getWindow().setAttributes(params);

        super.onResume();
    }

    /**
     * Binds the listener from getParentFragment(), not from the fragment argument. It throws a
     * RuntimeException when that parent does not implement OnFragmentInteractionListener.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Verify that the parent fragment implements the callback interface
        if (!(getParentFragment() instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(getParentFragment().toString() + " must implement OnFragmentInteractionListener");
        }
        mListener = (DateTimePickerDialogFragment.OnFragmentInteractionListener) getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes validate skip submitting after the fragment has been
        // detached.
        mListener = null;
    }

    /**
     * Implemented by the parent fragment to receive the picked delivery date.
     */
    public interface OnFragmentInteractionListener {
        void setDeliveryDate(Date date);
    }
}
