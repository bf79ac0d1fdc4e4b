/*
 * An AlertDialog builder that inflates its own title and message layouts in the constructor and
 * sends setTitle and setMessage text to their TextViews instead of the default dialog areas. The
 * overrides return the subclass type, so chained calls keep it. The icon setters discard their
 * argument.
 */
package com.jalmeno.aione.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.jalmeno.aione.R;

public class CustomAlertDialogBuilder extends AlertDialog.Builder {
    private final Context mContext;
    private TextView mTitle;
    private TextView mMessage;

    public CustomAlertDialogBuilder(Context context) {
        super(context);
        mContext =context;

        // The custom title view is inflated and installed in the constructor because setTitle
        // writes straight into mTitle; without this step, mTitle would be null on the first
        // setTitle call.
        View custom_title = View.inflate(mContext, R.layout.alert_dialog_title, null);
        mTitle = custom_title.findViewById(R.id.titleTextView);
        setCustomTitle(custom_title);

        View custom_body = View.inflate(mContext, R.layout.alert_dialog_message, null);
        mMessage = custom_body.findViewById(R.id.messageTextView);
        // setView installs the message layout as the dialog content; if a caller calls setView
        // again later, that view replaces this one, and setMessage then writes into a TextView
        // that is no longer shown.
        setView(custom_body);
    }

    @Override
    public CustomAlertDialogBuilder setTitle(@StringRes int title) {
        mTitle.setText(title);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setTitle(CharSequence title) {
        mTitle.setText(title);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setIcon(int iconId) {
        //Unnecessary, but overridden to return type Custom
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setIcon(Drawable icon) {
        //Unnecessary, but overridden to return type Custom
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setMessage(@StringRes int message) {
        mMessage.setText(message);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setMessage(CharSequence message) {
        mMessage.setText(message);
        return this;
    }
}
