/*
 * Tests notification settings and tournament alarms through ExampleGameActivity against a local
 * server. startGame starts the server with the given data, installs a listener that appends each
 * enable or disable call to mTold, builds the game and waits for start-up to finish. Alarms and
 * posted notifications are read back from the Robolectric shadows of AlarmManager and
 * NotificationManager.
 */
package org.welnofen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPackageManager;
import org.welnofen.example.ExampleGameActivity;

/**
 * Issue 7, notification settings and local alarms, driven as a game does: the game's activity
 * starts the SDK against the stand-in server; a second start in one test is a restart of the
 * game (fresh SDK statics, same device storage).
 */
@RunWith(RobolectricTestRunner.class)
public class PropellerSDKNotificationTest {

    private static final PropellerSDKNotificationType ALL = PropellerSDKNotificationType.ALL;

    private static final PropellerSDKNotificationType PUSH = PropellerSDKNotificationType.PUSH;

    private static final PropellerSDKNotificationType LOCAL = PropellerSDKNotificationType.LOCAL;

    /**
     * Each listener call as "on TYPE" or "off TYPE", in call order. Tests clear it before each
     * step they check.
     */
    private final List<String> mTold = new ArrayList<String>();

    private ExampleGameActivity mGame;

    @After
    public void tearDown() {
        SdkTestSupport.stopServer();
    }

    private void startGame(final String data) {
        SdkTestSupport.startServer(data);
        // Installed before the game is built, so the enable calls made during start-up are
        // recorded too.
        PropellerSDK.setNotificationListener(new PropellerSDKNotificationListener() {
            @Override
            public void sdkOnNotificationEnabled(final Context context,
                final PropellerSDKNotificationType type) {
                mTold.add("on " + type);
            }

            @Override
            public void sdkOnNotificationDisabled(final Context context,
                final PropellerSDKNotificationType type) {
                mTold.add("off " + type);
            }
        });
        mGame = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        SdkTestSupport.settle(300);
    }

    private boolean enabled(final PropellerSDKNotificationType type) {
        return PropellerSDK.isNotificationEnabled(mGame, type);
    }

    /** One tournament in this country: start at 12:00 in 2 days, end at 15:00 in 5 days. */
    private static String tournamentData() {
        // Dates are sent in epoch seconds, and the country is the default locale's. The empty
        // tournamentStartWarn text is what suppresses the start warning.
        return "{\"tournaments\": [{\"id\": \"t1\", \"name\": \"Spring Cup\", \"startDate\": "
            + localTime(2, 12) / 1000L + ", \"endDate\": " + localTime(5, 15) / 1000L
            + ", \"countries\": [\"" + Locale.getDefault().getCountry() + "\"],"
            + " \"notifications\": {\"tournamentStart\": \"Spring Cup is on\","
            + " \"tournamentStartWarn\": \"\"}}]}";
    }

    /**
     * Uses the local time zone with minutes, seconds and milliseconds set to zero, because alarm
     * trigger times are compared to it exactly. For example, localTime(5, 15) is 15:00:00.000 five
     * days from today.
     */
    private static long localTime(final int days, final int hour) {
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) mGame.getSystemService(Context.ALARM_SERVICE))
            .getScheduledAlarms();
    }

    /**
     * The intent saved in the alarm's PendingIntent, which is what the alarm would deliver.
     */
    private static Intent intentOf(final ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) mGame.getSystemService(
            Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void settingsPerTypeAreKeptAcrossRestartsAndTold() {
        startGame("{}");
        // A first start with nothing stored turns both types on, PUSH first and then LOCAL; ALL
        // counts as enabled only while both are on.
        assertEquals(Arrays.asList("on PUSH", "on LOCAL"), mTold);
        assertTrue(enabled(ALL) && enabled(PUSH) && enabled(LOCAL));

        mTold.clear();
        assertTrue(PropellerSDK.instance().disableNotification(LOCAL));
        assertEquals(Arrays.asList("off LOCAL"), mTold);
        assertTrue(enabled(PUSH));
        assertFalse(enabled(LOCAL) || enabled(ALL));

        // Restart: the settings are read back; push, left on, is turned on again.
        mTold.clear();
        startGame("{}");
        assertEquals(Arrays.asList("on PUSH"), mTold);
        assertTrue(enabled(PUSH));
        assertFalse(enabled(LOCAL));

        mTold.clear();
        assertTrue(PropellerSDK.instance().disableNotification(ALL));
        // Disabling ALL reports both types, PUSH first and then LOCAL.
        assertEquals(Arrays.asList("off PUSH", "off LOCAL"), mTold);
        mTold.clear();
        startGame("{}");
        // With both types off, a restart turns nothing on, so nothing is reported.
        assertTrue(mTold.isEmpty());
        assertFalse(enabled(PUSH) || enabled(LOCAL));
        assertTrue(PropellerSDK.instance().enableNotification(ALL));
        assertEquals(Arrays.asList("on PUSH", "on LOCAL"), mTold);
        assertTrue(enabled(ALL));
    }

    @Test
    public void syncTournamentInfoSchedulesAlarmsAndLocalOffCancelsThem() {
        startGame(tournamentData());
        // Turned off, the start-up request's alarms are cancelled; turned on, sync schedules.
        assertTrue(PropellerSDK.instance().disableNotification(LOCAL));
        assertTrue(alarms().isEmpty());
        assertTrue(PropellerSDK.instance().enableNotification(LOCAL));
        PropellerSDK.instance().syncTournamentInfo();
        SdkTestSupport.waitFor(() -> alarms().size() == 2);

        // The start with the server's text; the end warning 3 hours before the end with the
        // default text; the start warning suppressed by its empty text; no end alert.
        for (final ScheduledAlarm alarm : alarms()) {
            final Intent intent = intentOf(alarm);
            assertEquals(PropellerSDKLocalNotificationReceiver.class.getName(),
                intent.getComponent().getClassName());
            // The two alarms are told apart by trigger time: only the start alarm falls exactly at
            // 12:00 two days ahead.
            if (alarm.getTriggerAtMs() == localTime(2, 12)) {
                assertEquals("Spring Cup is on", intent.getStringExtra("text"));
            } else {
                assertEquals(localTime(5, 15) - 3 * DateUtils.HOUR_IN_MILLIS,
                    alarm.getTriggerAtMs());
                assertTrue(intent.getStringExtra("text").startsWith("Tournament is ending soon"));
            }
        }

        assertTrue(PropellerSDK.instance().disableNotification(LOCAL));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void alarmPostsNotificationOnlyWithLocalOnAndGameNotInFront() throws Exception {
        startGame(tournamentData());
        SdkTestSupport.waitFor(() -> alarms().size() == 2);
        // The earliest alarm is the start alarm, because two days ahead comes before five days
        // ahead minus three hours.
        ScheduledAlarm start = alarms().get(0);
        for (final ScheduledAlarm alarm : alarms()) {
            start = alarm.getTriggerAtMs() < start.getTriggerAtMs() ? alarm : start;
        }
        final Intent alarmIntent = intentOf(start);
        // Registers the game as the MAIN/LAUNCHER activity so that the package's launch intent
        // resolves; the notification's content intent is then expected to target it.
        final ShadowPackageManager packageManager = shadowOf(mGame.getPackageManager());
        final ComponentName launcher = new ComponentName(mGame, ExampleGameActivity.class);
        packageManager.addActivityIfNotPresent(launcher);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);

        // The game is in front (Robolectric's process is foreground): nothing is posted.
        mGame.sendBroadcast(alarmIntent);
        SdkTestSupport.settle(100);
        assertTrue(notifications().isEmpty());

        // The game is gone: the alarm fires and its notification is posted.
        shadowOf((ActivityManager) mGame.getSystemService(Context.ACTIVITY_SERVICE))
            .setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        shadowOf((AlarmManager) mGame.getSystemService(Context.ALARM_SERVICE)).fireAlarm(start);
        SdkTestSupport.waitFor(() -> notifications().size() == 1);
        final Notification notification = notifications().get(0);
        assertEquals(PropellerSDKUtil.getApplicationLabel(mGame),
            String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Spring Cup is on",
            String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(launcher,
            shadowOf(notification.contentIntent).getSavedIntent().getComponent());

        // Local notifications off: an alarm broadcast still on its way posts nothing.
        mGame.getSystemService(NotificationManager.class).cancelAll();
        assertTrue(PropellerSDK.instance().disableNotification(LOCAL));
        mGame.sendBroadcast(alarmIntent);
        SdkTestSupport.settle(100);
        assertTrue(notifications().isEmpty());
        // handleNotification is documented to handle nothing.
        assertFalse(PropellerSDK.handleNotification(alarmIntent.getExtras(), true));
        assertTrue(notifications().isEmpty());
    }
}
