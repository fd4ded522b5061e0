/*
 * Static helpers that read sizes from display metrics and views, show or hide the soft keypad,
 * close dialog fragments by tag, and build the app's alert_dialog. showAlertDialog sends both
 * buttons to one click handler. That handler records the don't-ask choice, then passes the tag,
 * the dialog and the clicked view to the caller's listener, which decides what each button means.
 */
package com.velveria.tdlink.ws.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velveria.interfaces.CustomAlertOnClickListener;
import com.velveria.tdlink.ws.R;

import java.util.HashMap;

/**
 * Screen measures, the keypad and the app's own alert dialog.
 */
public class GuiUtils {

    public static float convertTypeValueToPixel(Context context, float value, int unit) {
        // Example: 16 in TypedValue.COMPLEX_UNIT_DIP at a display density of 2.0 gives 32.0 px.
        return TypedValue.applyDimension(unit, value, context.getResources().getDisplayMetrics());
    }

    /**
     * The screen's size in pixels under the keys "SCREEN_WIDTH" and "SCREEN_HEIGHT".
     */
    public static HashMap<String, Integer> getScreenResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        map.put("SCREEN_WIDTH", metrics.widthPixels);
        map.put("SCREEN_HEIGHT", metrics.heightPixels);
        return map;
    }

    /**
     * The height of the activity's tab bar, 0 where it has none.
     */
    public static int getTabBarHeight(Activity activity) {
        View tabs = activity.findViewById(android.R.id.tabs);
        // A tab bar that has not been laid out yet also reports a height of 0.
        return tabs == null ? 0 : tabs.getHeight();
    }

    public static int getStatusBarHeight(Activity activity) {
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // The visible frame starts below the status bar, so its top offset equals that bar's
        // height.
        return rect.top;
    }

    public static float calTextWidth(String text, Paint paint) {
        // Width in pixels at the Paint's current text size and typeface.
        return paint.measureText(text);
    }

    /**
     * Shows the soft keypad for the view with View.VISIBLE, and hides it otherwise.
     */
    public static void setKeypadVisibility(Context context, View view, int visibility) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visibility == View.VISIBLE) {
            // SHOW_IMPLICIT is only a request, and the system may not show the keypad.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Hiding goes through the view's window token, so the view must be attached to a
            // window.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void dismissDialogFragment(FragmentManager fm, String tag) {
        Fragment fragment = fm.findFragmentByTag(tag);
        // instanceof is false for null, so an unknown tag does nothing. dismissAllowingStateLoss
        // also works after the fragment state has been saved.
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    /**
     * Shows the alert_dialog layout. Both buttons go to the listener, which dismisses the dialog:
     * btn_yes is tagged "1", btn_no "0". With showDontAsk, a ticked cb_dont_ask stores DONT_ASK.
     */
    public static Dialog showAlertDialog(final String tag, final FragmentActivity activity,
            boolean cancelable, final boolean showDontAsk, String title, String message,
            final CustomAlertOnClickListener listener) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog);
        // When not cancelable, back presses and outside taps leave the dialog open, so only the
        // buttons, through the listener, can close it.
        dialog.setCancelable(cancelable);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        // A null or empty title hides the title row instead of leaving a blank line.
        tvTitle.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
        ((TextView) dialog.findViewById(R.id.tvContent1)).setText(message);
        final CheckBox dontAsk = (CheckBox) dialog.findViewById(R.id.cb_dont_ask);
        dontAsk.setVisibility(showDontAsk ? View.VISIBLE : View.GONE);

        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is written only when the box is shown and ticked, and before the
                // listener runs, so the listener can already read DONT_ASK.
                if (showDontAsk && dontAsk.isChecked()) {
                    SharePreferencesUtils.setValueToSharedPreferences(activity, "DONT_ASK", true);
                }
                // The tag lets one listener tell several dialogs apart, and v shows which button
                // was pressed.
                listener.onClick(tag, dialog, v);
            }
        };
        dialog.findViewById(R.id.btn_yes).setOnClickListener(onClick);
        dialog.findViewById(R.id.btn_no).setOnClickListener(onClick);
        dialog.show();
        return dialog;
    }
}
