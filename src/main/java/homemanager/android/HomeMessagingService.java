/*
 * Turns each Firebase message into a notification on the channel that Home creates, using the
 * "title" and "message" data entries. It always uses notification id 1, so a new message replaces
 * the previous one, and tapping it brings Home forward.
 */
package homemanager.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class HomeMessagingService extends FirebaseMessagingService
{
    public static final String CHANNEL_ID = "HOMEMANAGER_CHANNEL";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Intent intent = new Intent(this.getApplicationContext(), Home.class);
        // Single-top with the launcher action and category brings an existing Home to the front
        // instead of starting a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // FLAG_UPDATE_CURRENT reuses the pending intent with request code 1 and refreshes its
        // extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setContentTitle(remoteMessage.getData().get("title"))
                .setContentText(remoteMessage.getData().get("message"))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setSmallIcon(R.string.notif_image);
        else
            builder.setSmallIcon(R.string.logo_image);

        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, builder.build());
    }
}
