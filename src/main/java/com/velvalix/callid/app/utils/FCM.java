/*
 * Turns each Firebase data message into a notification that opens MainActivity. onMessageReceived
 * reads "msg", "msgTitle" and "action" from the data map. sendNotification drops the message when
 * the body or title is missing. It maps the action prefix to an intent extra: "http" gives "url",
 * "market" gives "app", and "names" gives "names". The notification uses channel "default" and the
 * fixed id 0, so each new message replaces the one before it.
 */
package com.velvalix.callid.app.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velvalix.callid.app.R;
import com.velvalix.callid.app.activities.MainActivity;

public class FCM extends FirebaseMessagingService {

    private void sendNotification(String messageBody, String msgTitle, String action) {
        if(messageBody == null){
            return;
        }
        if(msgTitle == null){
            return;
        }
        if(action == null){
            // A missing action matches no prefix, so tapping the notification only opens the main
            // screen.
            action ="";
        }
        Intent intent = new Intent(this , MainActivity.class);
        if(action.startsWith("http")){
            intent.putExtra("url" , action);
        }
        else if(action.startsWith("market")){
            intent.putExtra("app" , action);
        }
        // No string starts with both "names" and "http" or "market", so at most one extra is ever
        // set.
        if(action.startsWith("names")){
            intent.putExtra("names" , action);
        }

        // If MainActivity is already in the task, the activities above it are closed and it
        // receives the intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT: a pending intent not yet used takes this message's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,"default")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(msgTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // The channel id must match the builder's "default"; creating a channel that already
            // exists changes nothing.
            notificationManager.createNotificationChannel(new NotificationChannel("default", "התראות", NotificationManager.IMPORTANCE_DEFAULT));
        }
        notificationManager.notify(0, notificationBuilder.build());
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the data payload is read, so fields sent as a notification payload are ignored
        // here.
        sendNotification(remoteMessage.getData().get("msg"),remoteMessage.getData().get("msgTitle"),remoteMessage.getData().get("action"));
    }
}
