/*
 * Home-screen widget provider whose only job is to make a tap on the widget open this package's
 * MainActivity. On each update it rebuilds the widget's RemoteViews and pushes them by
 * ComponentName to every instance of this provider. The launch intents are built once and kept in
 * static fields for the life of the process.
 */
package com.quadevo.tattoocamera.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.quadevo.tattoocamera.R;

public class Providerw extends AppWidgetProvider {

    private static Intent appIntent = null;// the intent to be started
    private static PendingIntent appPendingIntent = null;// the pending intent

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.providerek);
        ComponentName thisWidget = new ComponentName(context, Providerw.class);
        // Build the intents that open the main activity once and reuse them afterwards
        if (appIntent == null) {
            String appPackageName = context.getApplicationContext().getPackageName();
            appIntent = new Intent();
            // The target is named by class, the package name plus ".MainActivity", so it follows
            // the application's package name.
            appIntent.setComponent(new ComponentName(appPackageName,
                    appPackageName + ".MainActivity"));
        }
        if (appPendingIntent == null) {
            Bundle b = new Bundle();
            appIntent.putExtras(b);
            // Request code 0 and no flags. The pending intent is cached, so later updates reuse
            // it.
            appPendingIntent = PendingIntent.getActivity(context, 0, appIntent, 0);
        }
        remoteViews.setOnClickPendingIntent(R.id.LinearLayout01, appPendingIntent);
        appWidgetManager.updateAppWidget(thisWidget, remoteViews);
    }
}
