/*
 * Posts a reminder notification when the repeating alarm that MainActivity schedules goes off, but
 * only if the activity is not in the foreground. It learns that from the APP_RUNNING flag in the
 * shared preferences file. MainActivity writes that flag true in onResume and false in onPause, so
 * the two classes coordinate only through that stored boolean.
 */
package tortatec.apps.easycleananitivirus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {
    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences pref = context.getSharedPreferences(MyConstants.PREF_NAME, Context.MODE_PRIVATE);
        // A missing flag reads as false, so a reminder is also posted if the activity has never
        // run.
        if(!pref.getBoolean(MyConstants.APP_RUNNING, false)){
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notiIntent = new Intent(context,MainActivity.class);
            // Tapping the notification opens MainActivity. FLAG_UPDATE_CURRENT reuses any matching
            // pending intent for request code 0 instead of creating another.
            PendingIntent pi = PendingIntent.getActivity(context, 0, notiIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
            NotificationCompat.Builder noti = new NotificationCompat.Builder(context)
                    .setContentIntent(pi)
                    .setContentTitle("Easy Clean Antivirus")
                    .setContentText("Time for weekly scan.")
                    .setLargeIcon(bitmap)
                    .setSmallIcon(R.drawable.small_icon)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true);
            // The fixed id 0 makes each weekly reminder replace the previous one instead of
            // stacking, and setAutoCancel removes it once tapped.
            notificationManager.notify(0, noti.build());

        }
    }

}
