/*
 * A dialog with a 24-hour TimePicker that hands the chosen time to its parent fragment through
 * OnFragmentInteractionListener.setDate, together with the type it was created with. Changes in
 * the picker write hour and minute into selectedCalendar, and submit passes that calendar's time
 * to the listener and dismisses. loadOpeningHours fetches the store's openings, picks today's
 * entry by weekday index and calls updateUI. updateUI renders today's hours and an OPEN or CLOSED
 * status, then sets the picker from the date argument. A single SimpleDateFormat is shared by all
 * of these, and each step switches its pattern before using it.
 */
package com.jalmeno.aione.fragments.dialogs;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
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
import android.widget.TimePicker;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimePickerDialogFragment extends DialogFragment {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Argument keys under which newInstance stores its parameters and onCreate reads them back.
     */
    private static final String ARG_DATE = "date";
    private static final String ARG_TYPE = "type";

    private static final String ARG_START = "start";
    private static final String ARG_END = "end";
    private static final String ARG_ID = "id";


    private String mDate;
    private OnFragmentInteractionListener mListener;

    private TextView statusTextView;
    private TextView dateTextView;
    private TextView timeTextView;

    /**
     * Set by updateUI to today's date combined with the opening and closing times. They stay null
     * until a parse succeeds, and the status logic treats null as closed.
     */
    private Date openingDate;
    private Date closingDate;

    private int mType;

    private String mStart;
    private String mEnd;
    private String mId;

    private ProgressBar progressBar;
    private TextView progressTextView;
    private LinearLayout progressLayout;
    private TextView errorTextView;

    /**
     * Today's entry, chosen in loadOpeningHours; it stays null when no entry's day matches today's
     * index.
     */
    private StoreHour openingHours;

    public TimePickerDialogFragment() {
        // Required empty public constructor
    }

    private TimePicker timePicker;
    private Button cancelButton;
    private Button submitButton;

    private SimpleInterface anInterface = new SimpleInterface() {
        @Override
        public void didTap(int position) {

        }

        @Override
        public void didTapAdd(int position) {

        }
    };

    private Calendar selectedCalendar;
    /**
     * One formatter is reused throughout and its pattern is changed in place, so every use sets
     * the pattern it needs first instead of relying on the pattern left by the last one.
     */
    private SimpleDateFormat dateFormat;

    private SharedPreferences sharedPreferences;
    private ConstraintLayout infoLayout;

    private ArrayList<StoreHour> storeHours;
    private Calendar shopHoursCalendar;

    private boolean valid = true;
    /**
     * Maps lowercase English weekday names to the day indexes, Sunday "0" to Saturday "6"; it is
     * filled in loadOpeningHours.
     */
    private HashMap<String, String> dayMap = new HashMap<>();



    /**
     * Every value goes into the arguments bundle so that it survives recreation through the empty
     * constructor.
     */
    public static TimePickerDialogFragment newInstance(int type, String date, String start, String end, String storeId) {
        TimePickerDialogFragment fragment = new TimePickerDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DATE, date);
        args.putInt(ARG_TYPE, type);

        args.putString(ARG_START, start);
        args.putString(ARG_END, end);
        args.putString(ARG_ID, storeId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDate = getArguments().getString(ARG_DATE);
            mType = getArguments().getInt(ARG_TYPE);

            mStart = getArguments().getString(ARG_START);
            mEnd = getArguments().getString(ARG_END);
            mId = getArguments().getString(ARG_ID);
        }

        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Locale.US keeps the digits and the weekday names English whatever the device locale;
        // applyPattern later keeps this locale.
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        // The listener is bound here by calling onAttachFragment directly. That method reads
        // getParentFragment itself, so the dialog must be shown by a parent fragment that
        // implements the listener, or creation throws.
        Fragment fragment = getParentFragment();
        onAttachFragment(fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_time_picker_dialog, container, false);
        // requestFeature must come before the dialog's content is set, which happens after
        // onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        getDialog().setCanceledOnTouchOutside(true);

        this.statusTextView = view.findViewById(R.id.statusTextView);
        this.timePicker = view.findViewById(R.id.datePicker);
        this.cancelButton = view.findViewById(R.id.cancelButton);
        this.submitButton = view.findViewById(R.id.submitButton);

        this.progressBar = view.findViewById(R.id.progressBar);
        this.progressLayout = view.findViewById(R.id.progressLayout);
        this.progressTextView = view.findViewById(R.id.progressTextView);

        this.infoLayout = view.findViewById(R.id.infoLayout);
        // Needs infoLayout and progressLayout, which are looked up above, so this call cannot move
        // before those lookups.
        showProgress(false);

        this.dateTextView = view.findViewById(R.id.dateTextView);
        this.errorTextView = view.findViewById(R.id.errorTextView);
        this.errorTextView.setVisibility(View.GONE);

        this.timeTextView = view.findViewById(R.id.timeTextView);

        this.shopHoursCalendar = Calendar.getInstance();

        // Starting at the current time means that submitting without touching the picker returns
        // the moment the dialog was built.
        this.selectedCalendar = Calendar.getInstance();
        this.selectedCalendar.setTime(new Date());

        this.timeTextView.setVisibility(View.GONE);

        this.statusTextView.setVisibility(View.GONE);


        timePicker.setIs24HourView(true);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
                Log.d(TAG, "onTimeChanged: hourOfDay" + hourOfDay +  " minute: " + minute);
                // Only hour and minute are replaced, so the day and seconds stay as they were set.
                // For example, a calendar set at 09:15:42 and a pick of 14:30 give 14:30:42 on the
                // same day.
                selectedCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                selectedCalendar.set(Calendar.MINUTE, minute);

                dateFormat.applyPattern("HH:mm");
                errorTextView.setVisibility(View.GONE);
            }
        });

        view.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        view.findViewById(R.id.submitButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validate();
            }
        });

        showProgress(false);

        return view;
    }


    /**
     * When no listener is bound (after detach), the tap does nothing and the dialog stays open.
     */
    private void validate() {
        if (mListener != null) {
            mListener.setDate(mType, selectedCalendar.getTime());
            dismiss();
        }
    }

    /**
     * infoLayout and progressLayout are always shown opposite each other.
     */
    private void showProgress(boolean show) {
        if (show) {
            infoLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
        } else {
            infoLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
        }
    }

    private void updateUI() {
        if (openingHours != null) {
            // Today's date is formatted first so that the opening and closing times become full
            // timestamps. For example, "09:00" becomes today at 09:00, which can then be compared
            // with now.
            dateFormat.applyPattern("yyyy-MM-dd");
            String todayDate = dateFormat.format(new Date());
            dateFormat.applyPattern("yyyy-MM-dd HH:mm");

            // A parse failure, such as a time not in HH:mm form, is caught. The text is then left
            // unchanged and the dates keep their earlier values, which are null on the first run.
            try {
                openingDate = dateFormat.parse(String.format("%s %s", todayDate, openingHours.getOpening()));
                closingDate = dateFormat.parse(String.format("%s %s", todayDate, openingHours.getClosing()));

                String opening = "";
                String closing = "";
                if (openingDate != null) {
                    dateFormat.applyPattern("HH:mm");
                    opening = dateFormat.format(openingDate);
                }

                if (closingDate != null) {
                    dateFormat.applyPattern("HH:mm");
                    closing = dateFormat.format(closingDate);
                }

                SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                stringBuilder.append("Today open from: ");
                // Each start offset is taken before the time is appended, so the bold span covers
                // only the time and not the label.
                int start = stringBuilder.length();
                stringBuilder.append(opening.toUpperCase());
                stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), start, stringBuilder.length(), 0);

                stringBuilder.append(" to ");
                start = stringBuilder.length();
                stringBuilder.append(closing.toUpperCase());
                stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), start, stringBuilder.length(), 0);

                timeTextView.setText(stringBuilder);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            timeTextView.setText("No opening hours available today");
        }

        dateFormat.applyPattern("HH:mm");

        Date now = new Date();
        // Without both times there is nothing to compare now against, so the store is reported
        // closed.
        if (openingDate == null || closingDate == null) {
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
            stringBuilder.append("Store is ");
            int start = stringBuilder.length();
            stringBuilder.append("CLOSED");
            stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), start, stringBuilder.length(), 0);
            stringBuilder.setSpan(new ForegroundColorSpan(Color.RED), start, stringBuilder.length(), 0);

            statusTextView.setText(stringBuilder);
        } else if (now.before(openingDate) || now.after(closingDate)) {
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
            stringBuilder.append("Store is ");
            int start = stringBuilder.length();
            stringBuilder.append("CLOSED");
            stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), start, stringBuilder.length(), 0);
            stringBuilder.setSpan(new ForegroundColorSpan(Color.RED), start, stringBuilder.length(), 0);

            statusTextView.setText(stringBuilder);
        } else {
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
            stringBuilder.append("Store is ");
            int start = stringBuilder.length();
            stringBuilder.append("OPEN");
            stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), start, stringBuilder.length(), 0);
            stringBuilder.setSpan(new ForegroundColorSpan(Color.GREEN), start, stringBuilder.length(), 0);

            statusTextView.setText(stringBuilder);
        }

        // Falls back to the current time when mDate is null or is not in HH:mm form, since parse
        // then throws and the exception is caught. A successful parse carries the formatter's
        // default day, not today, and selectedCalendar takes that day too.
        Date date = new Date();
        try {
            dateFormat.applyPattern("HH:mm");
            date = dateFormat.parse(this.mDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (date != null) {
            this.selectedCalendar.setTime(date);
            int hour = this.selectedCalendar.get(Calendar.HOUR_OF_DAY);
            int minute = this.selectedCalendar.get(Calendar.MINUTE);

            // setHour and setMinute exist from API 23; older versions use the equivalent older
            // setters. Setting the picker fires onTimeChanged, which writes the same hour and
            // minute back into selectedCalendar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.timePicker.setHour(hour);
                this.timePicker.setMinute(minute);
            } else {
                this.timePicker.setCurrentHour(hour);
                this.timePicker.setCurrentMinute(minute);
            }

            dateFormat.applyPattern("HH:mm");
        }

        showProgress(false);
    }

    /**
     * Fetches the store's openings with the saved access token, picks the entry for today and then
     * renders it through updateUI.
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

        this.storeHours = new ArrayList<>();
        // Falls back to an empty token, so the header is then sent with the word Bearer and no
        // token after it.
        String accessToken = this.sharedPreferences.getString("ACCESS_TOKEN", "");

        AndroidNetworking.get("https://backend.example/api/v1/c/store/{id}/openings")

                .setPriority(Priority.HIGH)
                .addPathParameter("id", mId)

                .addHeaders("Authorization", String.format("Bearer %s", accessToken))
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject object) {
                Log.d(TAG, " > OnSuccess: " + object);
                try {
                    storeHours.clear();

                    // Expects the response to hold payload.store.openings as an array. A missing
                    // level throws JSONException and skips straight to the outer catch, so
                    // updateUI does not run.
                    JSONArray jsonArray = object.getJSONObject("payload").getJSONObject("store").getJSONArray("openings");
                    int count = jsonArray.length();

                    // With the Locale.US formatter, the pattern EEEE yields English names. For
                    // example, "Monday" is lowercased to "monday" and maps to "1"; an unknown name
                    // falls back to "0".
                    dateFormat.applyPattern("EEEE");
                    String todayDay = dateFormat.format(new Date());
                    Log.d(TAG, "onResponse: today: " + todayDay);
                    String todayIndex = dayMap.get(todayDay.toLowerCase());
                    if (todayIndex == null) {
                        todayIndex = "0";
                    }

                    for (int i = 0; i < count; i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Each entry has its own try, so one malformed entry is skipped while the
                        // others are still read.
                        try {
                            String day = jsonObject.getString("day");
                            String opening = jsonObject.getString("opening");
                            String closing = jsonObject.getString("closing");
                            StoreHour storeHour = new StoreHour(day, opening, closing);

                            // The day is compared as text, so the server must send the same index
                            // string, for example "1" for Monday. If several entries match, the
                            // last one wins.
                            if (storeHour.getDay().equals(todayIndex)) {
                                openingHours = storeHour;
                            }

                            storeHours.add(storeHour);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Runs even when no entry matched, in which case it shows that no hours are
                    // available today.
                    updateUI();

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
                // Only logged, so the dialog keeps its current text and picker value.
                anError.printStackTrace();
            }
        });
    }

    @Override
    public void onResume() {
        // Before calling super, the dialog window is widened to the full screen width while its
        // height wraps its content.
        Window window = getDialog().getWindow();
        ViewGroup.LayoutParams windowParams = window.getAttributes();
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes((WindowManager.LayoutParams) windowParams);

        super.onResume();
    }

    /**
     * The argument is ignored; the listener always comes from the parent fragment.
     */
    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        Fragment fragment = getParentFragment();
        if (fragment instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) fragment;
        } else {
            throw new RuntimeException(getParentFragment().toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Implemented by the parent fragment to receive the picked time.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the type given to newInstance unchanged, so a parent can tell apart several
         * pickers it opened.
         */
        void setDate(int type, Date date);
    }
}
