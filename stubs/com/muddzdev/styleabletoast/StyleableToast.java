/*
 * A stand-in for StyleableToast, written for this project from the app's calls.
 * It replaces com.muddzdev:styleabletoast, which no registry here serves. It shows a plain
 * android.widget.Toast; the style resource is not applied.
 */
package com.muddzdev.styleabletoast;

import android.content.Context;
import android.widget.Toast;

public class StyleableToast {

    private final Context context;
    private final String text;
    private final int length;

    private StyleableToast(Context context, String text, int length) {
        this.context = context;
        this.text = text;
        this.length = length;
    }

    /** length is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1); style is ignored. */
    public static StyleableToast makeText(Context context, String text, int length, int style) {
        return new StyleableToast(context, text, length);
    }

    public void show() {
        Toast.makeText(context, text, length == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
