/*
 * Handles each incoming push message: it stores the "mensagem" text through DatabaseHelper, picks
 * a display path from the "tipo" code, posts a status-bar notification that opens MainActivity,
 * and then asks WebrunConnector to confirm delivery when the message carries a "cd_evento". Task
 * codes go through exibirTarefa into exibirNotificacao, while announcements go to exibirAvaliacao
 * or exibirNotificacao depending on "tipo_msg". Both builders draw two ids from the shared static
 * counter: one for the PendingIntent request code and one for the notification.
 */
package br.com.fendenor.mksac.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import br.com.fendenor.mksac.R;
import br.com.fendenor.mksac.activity.MainActivity;
import br.com.fendenor.mksac.helper.DatabaseHelper;
import br.com.fendenor.mksac.helper.WebrunConnector;
import br.com.fendenor.mksac.utils.StringUtils;

import com.google.android.gms.gcm.GcmListenerService;

@SuppressWarnings("deprecation")
public class MKGcmListenerService extends GcmListenerService {
    private static final String TYPE_TAREFA_NOVA = "tn";
    private static final String TYPE_TAREFA_ALTERADA = "ta";
    private static final String TYPE_ANUNCIO_GERAL = "aa";
    private static final String TYPE_NOTIFICACAO_PARADA = "np";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // The message is stored before any type check, so every received message is kept in the
        // local table even when nothing is shown, including "np" and unknown types.
        DatabaseHelper db= new DatabaseHelper(getApplicationContext());
        String message = data.getString("mensagem");

        db.insertNotification(message);


        String type = data.getString("tipo");
        String cd_evento = data.getString("cd_evento");

        if(TYPE_TAREFA_NOVA.equals(type)){
            exibirTarefa(data);

        }else{
            if (!TYPE_NOTIFICACAO_PARADA.equals(type)) {
                if (TYPE_ANUNCIO_GERAL.equals(type)) {
                    // A non-empty "tipo_msg" sends the announcement to the evaluation builder. The
                    // event code travels in the "msg_id" extra in both branches.
                    if(!StringUtils.isEmpty(data.getString("tipo_msg"))){
                        exibirAvaliacao(data, R.drawable.ic_mk_net_maps, "msg_id", cd_evento);
                    }else {
                        exibirNotificacao(data, R.drawable.ic_mk_net_maps, "msg_id", cd_evento);
                    }
                } else if (TYPE_TAREFA_ALTERADA.equals(type)) {
                    exibirTarefa(data);
                }
            }
        }

        // Confirmation runs after the display step whatever the type. It is asynchronous, so this
        // method returns before the server answers.
        if(!StringUtils.isEmpty(cd_evento)){
            WebrunConnector connector = new WebrunConnector(this);
            connector.confirmarRecebimento(cd_evento);
        }

    }

    /**
     * When "cd_os" is absent the value stays null and exibirNotificacao skips the extra, so the
     * notification still appears but carries no task code.
     */
    private void exibirTarefa(Bundle bundle) {
        String cd_tarefa = null;
        if(bundle.containsKey("cd_os")){
            cd_tarefa = bundle.getString("cd_os");
        }
        exibirNotificacao(bundle, R.drawable.ic_schedule, "cd_os", cd_tarefa);
    }

    private void exibirNotificacao(Bundle bundle, int notificationIcon,
                                   String extraTitle, String extraValue) {
        String title = bundle.getString("titulo");
        // A missing or empty "titulo" drops the notification silently; the caller has already
        // stored the message.
        if(StringUtils.isEmpty(title)) return;

        String message = bundle.getString("mensagem");


        // Cria o intent que sera exibido na barra de notificacao
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("notificacao_id", 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(!StringUtils.isEmpty(extraTitle) && !StringUtils.isEmpty(extraValue)){
            intent.putExtra(extraTitle, extraValue);
        }

        // getNextId is called again for notify below, so the first notification gets request code
        // 1 and id 2, and the next gets 3 and 4. Distinct request codes keep one PendingIntent
        // from replacing another's extras, and FLAG_ONE_SHOT lets each be used once.
        PendingIntent pIntent = PendingIntent.getActivity(this, getNextId(), intent, PendingIntent.FLAG_ONE_SHOT);

        // -1 stands for no "som" key and leaves sound null, so no sound is set; a non-negative
        // value is passed to RingtoneManager as a ringtone type.
        int soundType = -1;
        if(bundle.containsKey("som")){
            soundType = Integer.valueOf(bundle.getString("som"));
        }

        Uri sound = null;
        if(soundType >= 0) sound = RingtoneManager.getDefaultUri(soundType);

        // build notification
        Notification n = new NotificationCompat.Builder(this)
                .setSmallIcon(notificationIcon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(sound)
                .setContentIntent(pIntent).build();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(getNextId(), n);
    }

    /**
     * Unlike exibirNotificacao, this shows the notification even without a title. It maps server
     * fields onto MainActivity keys: "codatendimento" becomes "cd_os", the server's "tipo_msg"
     * becomes "cd_integracao", and "tipo_msg" itself is sent as the int 0.
     */
    private void exibirAvaliacao(Bundle bundle, int notificationIcon,
                                   String extraTitle, String extraValue) {
        String title = bundle.getString("titulo");
        String message = bundle.getString("mensagem");


        // Cria o intent que sera exibido na barra de notificacao
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("tipo_msg", 0);
        intent.putExtra("cd_os", bundle.getString("codatendimento"));
        intent.putExtra("cd_integracao", bundle.getString("tipo_msg"));
        intent.putExtra("mensagem",message);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(!StringUtils.isEmpty(extraTitle) && !StringUtils.isEmpty(extraValue)){
            intent.putExtra(extraTitle, extraValue);
        }

        PendingIntent pIntent = PendingIntent.getActivity(this, getNextId(), intent, PendingIntent.FLAG_ONE_SHOT);

        int soundType = -1;
        if(bundle.containsKey("som")){
            soundType = Integer.valueOf(bundle.getString("som"));
        }

        Uri sound = null;
        if(soundType >= 0) sound = RingtoneManager.getDefaultUri(soundType);

        // build notification
        Notification n = new NotificationCompat.Builder(this)
                .setSmallIcon(notificationIcon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(sound)
                .setContentIntent(pIntent).build();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(getNextId(), n);
    }

    /**
     * Shared by both builders across instances and grows by one per call for the life of the
     * process.
     */
    private static int lastNotificationId = 0;
    private static int getNextId(){
        lastNotificationId++;
        return lastNotificationId;
    }
}
