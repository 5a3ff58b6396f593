/*
 * Static helpers shared across the SDK, in groups: logging under one tag with an optional caller
 * frame, conversion between bundles and plain maps and lists, device and application facts, an
 * asynchronous HTTP client, and notifications and alarms. The class holds no instance state. The
 * only shared state is the cached thread pool that runs every HTTP request and the private
 * preferences file that keeps the device id and the first-run flag. Requests made through
 * getHttpClient run on that pool and report back on the main looper. Scheduling and cancelling
 * alarms build their intent in the same helper, so an alarm can be found again by its id alone.
 */
package org.welnofen.lib.propeller;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.AsyncRequestExecutor;
import com.turbomanage.httpclient.AsyncRequestExecutorFactory;
import com.turbomanage.httpclient.HttpRequest;
import com.turbomanage.httpclient.HttpRequestException;
import com.turbomanage.httpclient.HttpResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logging, conversions, device and application details, HTTP, notifications and alarms.
 */
public final class PropellerSDKUtil {

    /**
     * Each level carries the matching android.util.Log priority, which the log methods pass
     * straight to Log.println, so the device's log filters treat these messages like any other.
     */
    public enum LogLevel {
        VERBOSE(Log.VERBOSE),
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARN(Log.WARN),
        ERROR(Log.ERROR);

        private final int mPriority;

        LogLevel(final int priority) {
            mPriority = priority;
        }
    }

    private static final String LOG_TAG = "PropellerSDK";

    private static final String PREFERENCES_NAME = "PropellerSDKUtil";

    private static final String NOTIFICATION_CHANNEL_ID = "PropellerSDK";

    /**
     * A cached pool makes a new thread when none is idle and reuses idle ones, so concurrent
     * requests never queue behind each other. It is shared by every client that getHttpClient
     * returns and is never shut down.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    private PropellerSDKUtil() {
        // Throwing here, and not only making the constructor private, also stops instantiation
        // through reflection.
        throw new AssertionError("Cannot instantiate " + getClass().getSimpleName());
    }

    // Logging

    public static void log(final LogLevel level, final String message) {
        Log.println(level.mPriority, LOG_TAG, message);
    }

    public static void log(final LogLevel level, final Exception exception,
        final String message) {
        // The exception's full stack trace follows the message on a new line, so one log entry
        // holds both.
        Log.println(level.mPriority, LOG_TAG, message + "\n" + Log.getStackTraceString(exception));
    }

    /**
     * Logs the message with the place it was reported from: index counts the frames between the
     * caller of this method and that place.
     */
    public static void log(final LogLevel level, final String message, final int index) {
        // The extra 1 accounts for this method's own frame. With index 0, logString receives 1 and
        // reads frame 2: frame 0 is logString, frame 1 is this method, and frame 2 is the code
        // that called this method.
        log(level, logString(message, index + 1));
    }

    public static void log(final LogLevel level, final Exception exception,
        final String message, final int index) {
        // Same frame arithmetic as the overload above, with the exception's stack trace appended
        // by the two-argument log.
        log(level, exception, logString(message, index + 1));
    }

    public static String getLogString(final String message, final int index) {
        // Returns the formatted text without logging it; the added 1 skips this method's frame, so
        // index 0 names the caller of getLogString.
        return logString(message, index + 1);
    }

    private static String logString(final String message, final int index) {
        // A fresh Throwable captures the current call stack, whose frame 0 is always this method.
        final StackTraceElement[] trace = new Throwable().getStackTrace();
        // The frame is clamped to the last one present, so an index larger than the stack depth
        // reports the outermost frame instead of throwing.
        final int frame = Math.min(index + 1, trace.length - 1);
        final StackTraceElement element = trace[frame];
        final String className = element.getClassName();
        return className.substring(className.lastIndexOf('.') + 1) + "."
            + element.getMethodName() + "(" + element.getLineNumber() + "): " + message;
    }

    static void logSDKVersion(final Context context) {
        // Logged at info level together with the application's visible label, so the log shows
        // which app the SDK runs in.
        log(LogLevel.INFO, "Propeller SDK 4.0 (127) in " + getApplicationLabel(context));
    }

    static void dumpMemoryInfo(final boolean collectGarbage) {
        if (collectGarbage) {
            // Requesting a collection first is only a hint to the runtime, but it makes the free
            // figure closer to what is really in use.
            System.gc();
        }
        final Runtime runtime = Runtime.getRuntime();
        // All four figures are in bytes: heap size so far, free part of it, the most the heap may
        // grow to, and native memory currently allocated.
        log(LogLevel.DEBUG, "Memory: heap " + runtime.totalMemory() + " bytes, free "
            + runtime.freeMemory() + " bytes, max " + runtime.maxMemory()
            + " bytes, native " + android.os.Debug.getNativeHeapAllocatedSize() + " bytes");
    }

    // Conversions

    /**
     * Bundles become maps and lists stay lists, nested ones too; a value other than null, a
     * string, a number, a boolean, a bundle or a list is unsupported.
     */
    public static Map<String, Object> toMap(final Bundle bundle) {
        // A null bundle gives null, not an empty map, so nested null bundles stay null too.
        if (bundle == null) {
            return null;
        }
        final Map<String, Object> map = new HashMap<String, Object>();
        for (final String key : bundle.keySet()) {
            // Each value is converted recursively, so a bundle inside a list inside a bundle also
            // ends up as a map inside a list inside a map.
            map.put(key, toMapValue(bundle.get(key)));
        }
        return map;
    }

    public static List<Object> toList(final ArrayList<?> list) {
        // The result is always a new list; the input list must be non-null, and its items are
        // converted one by one in order.
        final List<Object> result = new ArrayList<Object>();
        for (final Object item : list) {
            result.add(toMapValue(item));
        }
        return result;
    }

    /**
     * Bundles and array lists are tested first so that they recurse; null and simple values pass
     * through unchanged.
     */
    private static Object toMapValue(final Object value) {
        if (value instanceof Bundle) {
            return toMap((Bundle) value);
        } else if (value instanceof ArrayList) {
            return toList((ArrayList<?>) value);
        } else if ((value == null) || (value instanceof String) || (value instanceof Number)
            || (value instanceof Boolean)) {
            return value;
        }
        // Any other type, such as a parcelable or an array, aborts the whole conversion with the
        // type's name in the message.
        throw new IllegalArgumentException("Unsupported value type "
            + value.getClass().getName());
    }

    /**
     * Maps become bundles; a list becomes a list of bundles, strings or integers. Any other value
     * than null, a string, a number, a boolean, a map or such a list is unsupported.
     */
    @SuppressWarnings("unchecked")
    public static Bundle toBundle(final Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        final Bundle bundle = new Bundle();
        for (final Map.Entry<String, Object> entry : map.entrySet()) {
            final String key = entry.getKey();
            final Object value = entry.getValue();
            // A null value is stored as a null string, so the key still exists in the bundle.
            if ((value == null) || (value instanceof String)) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Number) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Map) {
                // Nested maps are converted recursively into nested bundles.
                bundle.putBundle(key, toBundle((Map<String, Object>) value));
            } else if (value instanceof List) {
                // Lists are handled by putList, which needs every item to be of one kind.
                putList(bundle, key, (List<Object>) value);
            } else {
                throw new IllegalArgumentException("Unsupported value type "
                    + value.getClass().getName() + " for " + key);
            }
        }
        return bundle;
    }

    @SuppressWarnings("unchecked")
    private static void putList(final Bundle bundle, final String key, final List<Object> list) {
        // Items are first sorted into three candidate lists; the list's single kind is decided
        // only after all items have been seen.
        final ArrayList<Parcelable> bundles = new ArrayList<Parcelable>();
        final ArrayList<String> strings = new ArrayList<String>();
        final ArrayList<Integer> integers = new ArrayList<Integer>();
        for (final Object item : list) {
            if (item instanceof Map) {
                // Maps inside the list are converted to bundles, so a list can freely mix maps and
                // bundles and still count as a bundle list.
                bundles.add(toBundle((Map<String, Object>) item));
            } else if (item instanceof Bundle) {
                bundles.add((Bundle) item);
            } else if (item instanceof String) {
                strings.add((String) item);
            } else if (item instanceof Integer) {
                integers.add((Integer) item);
            } else {
                // A null item fails here as well, because instanceof is false for null.
                throw new IllegalArgumentException("Unsupported list item for " + key);
            }
        }
        // The list is stored as a string list only if every item was a string; the isEmpty check
        // keeps an empty list from matching this branch.
        if (strings.size() == list.size() && !list.isEmpty()) {
            bundle.putStringArrayList(key, strings);
        } else if (integers.size() == list.size() && !list.isEmpty()) {
            bundle.putIntegerArrayList(key, integers);
        } else if (bundles.size() == list.size()) {
            bundle.putParcelableArrayList(key, bundles);
        } else {
            // For example, the list ["a", 1] gives one string and one integer against two items,
            // so no branch matches and it is rejected.
            throw new IllegalArgumentException("Mixed list items for " + key);
        }
    }

    public static boolean isTrue(final String value) {
        // Accepts "true" in any case or exactly "1"; null and any other text, such as "yes", give
        // false.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    public static boolean isFalse(final String value) {
        // Mirrors isTrue: a value such as "yes" or null is neither true nor false.
        return "false".equalsIgnoreCase(value) || "0".equals(value);
    }

    // Device and application

    public static boolean hasNetworkConnection(final Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated like having no active network.
        final NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // An active network can exist while still connecting, so isConnected is what decides the
        // answer.
        return (info != null) && info.isConnected();
    }

    private static SharedPreferences preferences(final Context context) {
        // The application context is used so every caller reaches the same private preferences
        // file, whatever context it passes in.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME,
            Context.MODE_PRIVATE);
    }

    /**
     * A random id made on the first call and kept on the device.
     */
    public static String getUID(final Context context) {
        final SharedPreferences preferences = preferences(context);
        // The id is read back on every call, so it stays the same for as long as the app's data is
        // kept.
        String uid = preferences.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is on disk before it is returned and used
            // elsewhere.
            preferences.edit().putString("uid", uid).commit();
        }
        return uid;
    }

    /**
     * True only the first time it is asked after the application was installed.
     */
    static boolean isApplicationFirstRun(final Context context) {
        final SharedPreferences preferences = preferences(context);
        // A missing flag reads as false, so only the first call sees firstRun true.
        final boolean firstRun = !preferences.getBoolean("hasRun", false);
        if (firstRun) {
            // The flag is set as soon as it is read, so a second call in the same run already
            // returns false; clearing the app's data restores the first-run state.
            preferences.edit().putBoolean("hasRun", true).commit();
        }
        return firstRun;
    }

    public static String getApplicationLabel(final Context context) {
        // The label is whatever the package manager shows for this app, turned from a CharSequence
        // into a String.
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo())
            .toString();
    }

    static Point getDisplaySize(final Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Sizes are in pixels from the current display metrics, so width and height swap when the
        // screen rotates.
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    static void hideSystemUi(final Window window) {
        // The sticky immersive flag brings the bars back only briefly after a swipe; the layout
        // flags let content sit under where the bars would be, so it does not jump when they show.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * The credentials of a player the SDK knows nothing of yet: the device's id.
     */
    static String getDefaultCredentials(final Context context) {
        // The result is a JSON object of the form {"deviceId": "<uid>"}, built from the id stored
        // by getUID.
        final JSONObject credentials = new JSONObject();
        try {
            credentials.put("deviceId", getUID(context));
        } catch (final JSONException e) {
            log(LogLevel.WARN, e, "Problem constructing the default credentials");
        }
        // If the put ever failed, the logged object without the key would still be returned as
        // "{}".
        return credentials.toString();
    }

    // HTTP

    public static String getBaseUrl(final Uri url) {
        // Gives scheme and authority only, keeping port and user info as encoded and dropping
        // path, query and fragment.
        return url.getScheme() + "://" + url.getEncodedAuthority();
    }

    public static String getUrlPath(final Uri url) {
        final String path = url.getEncodedPath();
        // A URL with no path gives an empty string, so callers can always append their own path to
        // it.
        return path == null ? "" : path;
    }

    /**
     * A client whose requests run on a background thread and whose callbacks run on the main
     * looper: onComplete with any answer the server gave, onError when there was none.
     */
    public static AsyncHttpClient getHttpClient(final String baseUrl) {
        return new AsyncHttpClient(new AsyncRequestExecutorFactory() {
            @Override
            public AsyncRequestExecutor getAsyncRequestExecutor(final AsyncHttpClient client,
                final AsyncCallback callback) {
                return new AsyncRequestExecutor() {
                    @Override
                    public void execute(final HttpRequest request) {
                        // The handler is bound to the main looper, not to the calling thread, so
                        // callbacks reach the main thread even when execute is called from a
                        // background thread.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        sExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                HttpResponse response = null;
                                Exception error = null;
                                try {
                                    // tryMany runs the request, retrying as the client is
                                    // configured, on a pool thread; it blocks that thread until it
                                    // ends.
                                    response = client.tryMany(request);
                                } catch (final HttpRequestException e) {
                                    // An HTTP error still counts as an answer when the exception
                                    // carries a response, such as a 404 with a body, so the
                                    // callback can read its status and content.
                                    response = e.getHttpResponse();
                                    error = e;
                                }
                                final HttpResponse answer = response;
                                // When no exception was caught but no response came either, a
                                // made-up IOException names the base URL, so onError never
                                // receives null.
                                final Exception failure = error != null ? error
                                    : new IOException("No answer from " + baseUrl);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Exactly one callback runs for each request: onComplete
                                        // whenever a response exists, even one taken from an
                                        // exception, and onError otherwise.
                                        if (answer != null) {
                                            callback.onComplete(answer);
                                        } else {
                                            callback.onError(failure);
                                        }
                                    }
                                });
                            }
                        });
                    }
                };
            }
        }, baseUrl);
    }

    static void downloadFile(final Context context, final String url, final File directory,
        final String filename,
        final PropellerSDKDownloader.PropellerSDKDownloaderListener listener) {
        // A null directory means the file is saved in the app's cache directory.
        final File folder = directory != null ? directory : context.getCacheDir();
        // Each call starts its own downloader for a single item, and the listener hears of its
        // result.
        new PropellerSDKDownloader(listener).start(
            new PropellerSDKDownloader.PropellerSDKDownloaderItem(url, new File(folder, filename)));
    }

    // Notifications and alarms

    static void clearNotifications(final Context context) {
        final NotificationManager manager = (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app is showing, not only those posted by
        // postNotification.
        manager.cancelAll();
    }

    static int getNotificationSmallIconResId(final Context context) {
        final int icon = context.getApplicationInfo().icon;
        // An icon value of 0 means the application declares none, so the platform's default app
        // icon is used instead.
        return icon != 0 ? icon : android.R.drawable.sym_def_app_icon;
    }

    static Bitmap getNotificationLargeIconBitmap(final Context context) {
        final Drawable icon = context.getPackageManager().getApplicationIcon(
            context.getApplicationInfo());
        final int width = icon.getIntrinsicWidth();
        final int height = icon.getIntrinsicHeight();
        // Some drawables, such as plain colors, report -1 for their intrinsic size; no bitmap can
        // be made from them, so null is returned.
        if ((width <= 0) || (height <= 0)) {
            return null;
        }
        // ARGB_8888 keeps the icon's transparency; the drawable is drawn over the whole bitmap
        // through the canvas.
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        return bitmap;
    }

    static boolean postNotification(final Context context, final Intent intentToLaunch,
        final int smallIconResId, final String ticker, final Bitmap largeIcon,
        final String title, final String text, final int number) {
        final NotificationManager manager = (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return false;
        }
        final Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 a notification needs a channel. Creating a channel that already
            // exists only updates its name, so calling this before every notification is harmless.
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                getApplicationLabel(context), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(smallIconResId).setTicker(ticker).setContentTitle(title)
            .setContentText(text).setNumber(number).setAutoCancel(true);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        if (intentToLaunch != null) {
            // Pending intents are matched by the intent's action, data, component and categories,
            // not its extras, and request code 0 is always used. So with FLAG_UPDATE_CURRENT, a
            // new notification with an equal launch intent replaces the extras of an earlier one.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intentToLaunch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // The tag joins title and text, and the id is always 0, so posting the same title and text
        // again replaces the earlier notification instead of adding one; a null title becomes the
        // text "null".
        manager.notify(String.valueOf(title) + ":" + text, 0, builder.build());
        return true;
    }

    private static Intent alarmIntent(final Context context, final String notificationId,
        final Class<?> receiver) {
        final Intent intent = new Intent(context, receiver);
        // The id is carried in the data URI, escaped by Uri.encode, because intent matching
        // ignores extras. This makes alarms with different ids distinct pending intents even
        // though all use request code 0.
        intent.setData(Uri.parse("propellersdk://notification/" + Uri.encode(notificationId)));
        return intent;
    }

    /**
     * The alarm broadcasts to the receiver with the extras and the SDK's notification marker; an
     * alarm with the same id replaces it.
     */
    static boolean scheduleAlarm(final Context context, final String notificationId,
        final Class<?> receiver, final Bundle extras, final long time, final int flags) {
        final AlarmManager alarmManager = (AlarmManager) context
            .getSystemService(Context.ALARM_SERVICE);
        if ((alarmManager == null) || (receiver == null)) {
            return false;
        }
        final Intent intent = alarmIntent(context, notificationId, receiver);
        // The caller's extras come first, then a fixed marker extra that the receiving side can
        // check.
        intent.putExtras(extras);
        intent.putExtra("welnofenId", "faddface");
        intent.addFlags(flags);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent for the same id,
        // and setting an alarm with an equal pending intent replaces the earlier alarm.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // RTC_WAKEUP reads time as wall-clock milliseconds since the epoch and wakes the device
        // when the alarm fires; from Android 4.4, set may deliver it somewhat late to batch
        // alarms.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        return true;
    }

    static void cancelAlarm(final Context context, final String notificationId,
        final Class<?> receiver) {
        final AlarmManager alarmManager = (AlarmManager) context
            .getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE returns null when no matching alarm intent exists, so cancelling an id
        // that was never scheduled does nothing.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
            alarmIntent(context, notificationId, receiver),
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if ((alarmManager != null) && (pendingIntent != null)) {
            alarmManager.cancel(pendingIntent);
            // Cancelling the pending intent as well as the alarm removes it from the system, so a
            // later lookup with FLAG_NO_CREATE finds nothing.
            pendingIntent.cancel();
        }
    }

    /**
     * Moves a time in the night (22:00 to 9:00, local time) to 9:00 of the next morning, so that
     * no notification wakes the player.
     */
    static long normalizeLocalNotificationTime(final long time) {
        // The calendar uses the device's default time zone, so night is judged by the player's
        // local clock.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // For example, 21:59 and 9:00 are returned unchanged.
        if ((hour >= 9) && (hour < 22)) {
            return time;
        }
        if (hour >= 22) {
            // A late-evening time moves to the next day: 23:30 becomes 9:00 the next morning, and
            // so does exactly 22:00.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // An early-morning time stays on its own day: 03:15 becomes 9:00 the same morning.
        // Minutes, seconds and milliseconds are cleared so the result is exactly 9:00:00.000.
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Whether a process of this application runs, or with foreground set, runs in front.
     */
    static boolean isApplicationRunning(final Context context, final boolean foreground) {
        final ActivityManager manager = (ActivityManager) context
            .getSystemService(Context.ACTIVITY_SERVICE);
        // A missing activity service or a null process list gives false.
        final List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null
            : manager.getRunningAppProcesses();
        if (processes != null) {
            for (final ActivityManager.RunningAppProcessInfo process : processes) {
                // Only a process whose name equals the package name matches, which is the app's
                // default process; processes with a custom name, such as one ending in ":remote",
                // are not counted.
                if (context.getPackageName().equals(process.processName)
                    && (!foreground || (process.importance
                        == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND))) {
                    return true;
                }
            }
        }
        return false;
    }
}
