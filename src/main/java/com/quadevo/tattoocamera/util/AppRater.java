/*
 * Counts app launches in the "apprater" preferences and, once enough launches have passed, shows a
 * dialog asking the user to rate the app. app_launched updates the counter and the first-launch
 * time, then hands its editor to showRateDialog before applying it. The dialog's "no thanks"
 * button later writes the stop flag through that same editor.
 */
package com.quadevo.tattoocamera.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadevo.tattoocamera.R;

public class AppRater {
    /**
     * Zero days, so only the launch count decides when the prompt appears.
     */
    private final static int DAYS_UNTIL_PROMPT = 0;
    /**
     * The second launch is the first one that prompts.
     */
    private final static int LAUNCHES_UNTIL_PROMPT = 2;
    private final static String PREF_DONT_SHOW_AGAIN = "dont_show_again";
    private final static String PREF_FIRST_LAUNCH_TIME = "first_launch_time";
    private final static String PREF_LAUNCH_COUNT = "launch_count";

    public static void app_launched(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Once "no thanks" has stored this flag, nothing is counted or shown again.
        if (prefs.getBoolean(PREF_DONT_SHOW_AGAIN, false)) { return ; }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong(PREF_LAUNCH_COUNT, 0) + 1;
        editor.putLong(PREF_LAUNCH_COUNT, launch_count);

        // Get date of first launch
        Long first_launch_time = prefs.getLong(PREF_FIRST_LAUNCH_TIME, 0);
        // 0 is the default for a missing value, so it means no first launch has been recorded yet.
        if (first_launch_time == 0)
        {
            first_launch_time = System.currentTimeMillis();
            editor.putLong(PREF_FIRST_LAUNCH_TIME, first_launch_time);
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT)
        {
            if (System.currentTimeMillis() >= first_launch_time +
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))
            {
                showRateDialog(context, editor);
            }
        }
        // apply() writes asynchronously. It runs after showRateDialog returns, which only builds
        // and shows the dialog without waiting for a choice.
        editor.apply();
    }

    public static void showRateDialog(final Context context, final SharedPreferences.Editor editor)
    {
        final String appTitle = context.getString(R.string.app_name);
        final Dialog dialog = new Dialog(context);
        dialog.setTitle(String.format(context.getString(R.string.rate_app), appTitle));

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(10, 10, 10, 10);

        TextView tv = new TextView(context);
        tv.setText(String.format(context.getString(R.string.rate_app_details_text),
                appTitle));
        tv.setWidth(240);
        tv.setPadding(0, 0, 0, 10);
        ll.addView(tv);

        Button b1 = new Button(context);
        b1.setText(String.format(context.getString(R.string.rate_app), appTitle));
        b1.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                // Opens the market details page for this app's package and dismisses the dialog.
                // The counter and flag are left as they are, so rating alone does not stop later
                // prompts.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                        + context.getApplicationContext().getPackageName())));
                dialog.dismiss();
            }
        });
        ll.addView(b1);

        Button b2 = new Button(context);
        b2.setText(context.getString(R.string.remind_later));
        b2.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ll.addView(b2);

        Button b3 = new Button(context);
        b3.setText(context.getString(R.string.no_thanks));
        b3.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                // With a null editor this button only closes the dialog. commit() writes
                // synchronously.
                if (editor != null)
                {
                    editor.putBoolean(PREF_DONT_SHOW_AGAIN, true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        ll.addView(b3);

        dialog.setContentView(ll);
        dialog.show();
    }
}
