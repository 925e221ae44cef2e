/*
 * Checks that tapping the home-screen widget of Providerw starts MainActivity. A shadowed
 * AppWidgetManager passes the provider's updates on to its widgets.
 */
package com.quadevo.tattoocamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import com.quadevo.tattoocamera.service.Providerw;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProviderwTest.HomeScreen.class)
public class ProviderwTest {

    /** The home screen: an update for a provider reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Forwards an update sent for the whole provider to each of its widget ids, so the
            // widget created in the test is given the views the provider sends.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    public void tappingWidgetOpensCameraScreen() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager homeScreen = shadowOf(AppWidgetManager.getInstance(app));
        // Creates one widget on the providerek layout, which the provider's update then fills in.
        int widgetId = homeScreen.createWidget(Providerw.class, R.layout.providerek);
        homeScreen.getViewFor(widgetId).findViewById(R.id.LinearLayout01).performClick();
        // The click on the LinearLayout01 view must start MainActivity through the application.
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
