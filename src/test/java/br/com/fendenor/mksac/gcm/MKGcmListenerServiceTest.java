package br.com.fendenor.mksac.gcm;

import static br.com.fendenor.mksac.AppHost.deliver;
import static br.com.fendenor.mksac.AppHost.notifications;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.os.Bundle;

import br.com.fendenor.mksac.AppHost;
import br.com.fendenor.mksac.WebrunStandIn;
import br.com.fendenor.mksac.activity.MainActivity;
import br.com.fendenor.mksac.helper.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MKGcmListenerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads its arguments as key, value pairs, so message("tipo", "aa") puts tipo=aa; an odd count
     * throws ArrayIndexOutOfBoundsException at the last key.
     */
    private static Bundle message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return bundle;
    }

    private String storedMessages() {
        try (SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase()) {
            // group_concat joins every stored mensagem with "|", and the tests expect delivery
            // order; with no rows the query gives null.
            return DatabaseUtils.stringForQuery(db, "SELECT group_concat(mensagem, '|') FROM notificacao", null);
        }
    }

    private String iconName(Notification notification) {
        return app.getResources().getResourceEntryName(notification.getSmallIcon().getResId());
    }

    @Test
    public void taskMessageIsStoredOnceAndShownWithItsSound() {
        // A tn message with som 2 is expected to post one notification with the schedule icon and
        // the default notification sound, carry cd_os in its content intent, and be stored once.
        deliver(message("tipo", "tn", "titulo", "Nova tarefa", "mensagem", "Visita às 14h", "cd_os", "77", "som", "2"));

        assertEquals(1, notifications(app).size());
        Notification notification = notifications(app).get(0);
        assertEquals("Nova tarefa", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Visita às 14h", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("ic_schedule", iconName(notification));
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);
        assertEquals("77", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("cd_os"));
        assertEquals("Visita às 14h", storedMessages());
    }

    @Test
    public void plainNoticeNeedsATitle() {
        // Neither a titleless aa message nor the unknown type xx posts anything, yet both are
        // stored, as the three texts joined at the end show.
        deliver(message("tipo", "aa", "mensagem", "sem título"));
        deliver(message("tipo", "xx", "titulo", "Desconhecido", "mensagem", "tipo desconhecido"));
        assertTrue(notifications(app).isEmpty());

        deliver(message("tipo", "aa", "titulo", "Aviso", "mensagem", "Manutenção"));
        Notification notification = notifications(app).get(0);
        // An aa message with a title uses the ic_mk_net_maps icon.
        assertEquals("ic_mk_net_maps", iconName(notification));
        assertEquals("sem título|tipo desconhecido|Manutenção", storedMessages());
    }

    @Test
    public void evaluationNoticeOpensMainActivityWithItsExtras() throws Exception {
        // tipo_msg 5 with codatendimento is expected to open MainActivity with renamed extras:
        // codatendimento becomes cd_os, the value 5 moves to cd_integracao as a string, tipo_msg
        // becomes the int 0, and cd_evento becomes msg_id.
        deliver(message("tipo", "aa", "tipo_msg", "5", "codatendimento", "321", "mensagem", "Avalie",
                "cd_evento", "9"));

        // Firing the PendingIntent lets the started activity intent be read back from the
        // application shadow.
        notifications(app).get(0).contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra("tipo_msg", -1));
        assertEquals("321", started.getStringExtra("cd_os"));
        assertEquals("5", started.getStringExtra("cd_integracao"));
        assertEquals("Avalie", started.getStringExtra("mensagem"));
        assertEquals("9", started.getStringExtra("msg_id"));
    }

    @Test
    public void stoppedNoticeIsStoredAndConfirmedWithoutShowing() throws Exception {
        try (WebrunStandIn server = new WebrunStandIn("stubs/zones.json")) {
            // The server URL gets the /mk path, and the call-me URL is left null.
            AppHost.storePreferences(app, server.url + "/mk", null, WebrunStandIn.TOKEN);
            AppHost.runTasks(() -> deliver(message("tipo", "np", "mensagem", "parada", "cd_evento", "42")));

            assertTrue(notifications(app).isEmpty());
            assertEquals("parada", storedMessages());
            // The confirmation sends the stored token, the event code, and fixed sys and
            // dataConnection values.
            assertEquals("confirmacao {\"token\": \"" + WebrunStandIn.TOKEN
                    + "\", \"cd_evento\": \"42\", \"sys\": \"MK0\", \"dataConnection\": \"MK\"}", server.nextLine());
        }
    }
}
