package br.com.fendenor.mksac;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import br.com.fendenor.mksac.gcm.MKGcmListenerService;
import br.com.fendenor.mksac.helper.Preferences;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app's start in its host, run by the README's start command (not named like a test, so the test
 * command skips it). Robolectric creates the application from the manifest; the server URL and token
 * given as -Dserver and -Dtoken go into the app's preferences; one push message made of the -D fields
 * reaches MKGcmListenerService the way the GCM stand-in receives it. Then it waits for the receipt
 * confirmation and prints each notification posted.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static final String[] FIELDS = {"tipo", "titulo", "mensagem", "cd_evento", "cd_os", "som", "tipo_msg",
            "codatendimento"};

    @Test
    public void start() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        storePreferences(context, System.getProperty("server"), null, System.getProperty("token"));
        Bundle message = new Bundle();
        for (String field : FIELDS) {
            if (System.getProperty(field) != null) {
                message.putString(field, System.getProperty(field));
            }
        }
        runTasks(() -> deliver(message));
        List<Notification> notifications = notifications(context);
        System.out.println(notifications.size() + " notice(s) posted");
        for (Notification notification : notifications) {
            Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
            StringBuilder extras = new StringBuilder();
            for (String key : new TreeSet<>(opens.getExtras().keySet())) {
                extras.append(' ').append(key).append('=').append(opens.getExtras().get(key));
            }
            System.out.println("notice: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " | icon " + context.getResources().getResourceEntryName(notification.getSmallIcon().getResId())
                    + " | opens " + opens.getComponent().getShortClassName() + extras);
        }
    }

    /** Stores the settings under the keys that Preferences reads. */
    public static void storePreferences(Context context, String serverUrl, String callMeServerUrl, String token) {
        context.getSharedPreferences(Preferences.NAME, Context.MODE_PRIVATE).edit()
                .putString(Preferences.KEY_SERVER_URL, serverUrl)
                .putString(Preferences.KEY_CALL_ME_SERVER_URL, callMeServerUrl)
                .putString(Preferences.KEY_TOKEN_ACESSO, token).commit();
    }

    /** Hands a push message to MKGcmListenerService as the GCM stand-in receives it. */
    public static void deliver(Bundle message) {
        Intent intent = new Intent(GcmListenerService.ACTION_RECEIVE).putExtras(message);
        Robolectric.buildService(MKGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    /** Runs the action, then waits for the AsyncTasks it started and for their results on the main thread. */
    public static void runTasks(Runnable action) throws InterruptedException {
        ExecutorService executor = Executors.newCachedThreadPool();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        action.run();
        executor.shutdown();
        executor.awaitTermination(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static List<Notification> notifications(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }
}
