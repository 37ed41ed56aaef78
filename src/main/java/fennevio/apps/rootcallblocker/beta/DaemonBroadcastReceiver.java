/*
 * Reacts to broadcasts from the phone daemon and from the system. A blocked-call broadcast carries
 * a hex-encoded Parcel in its DATA extra. That Parcel is decoded and the phone number inside is
 * stored as a blocked-call entry. A notification may be shown, and a confirmation broadcast is
 * sent back. A daemon-started broadcast starts CallBlockerService, and so does boot completion
 * when start-on-boot is enabled.
 */
package fennevio.apps.rootcallblocker.beta;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.provider.ContactsContract;

import fennevio.apps.rootcallblocker.beta.dbutils.BlockedCall;
import fennevio.lib.daemon.ClientCommand;
import fennevio.lib.daemon.CommandCallback;
import fennevio.lib.daemon.DaemonError;
import fennevio.lib.log.Logger;

import java.util.Arrays;

public class DaemonBroadcastReceiver extends BroadcastReceiver implements CommandCallback
{
    public DaemonBroadcastReceiver()
    {
        Logger.setLevel(Logger.LEVEL_ERROR);
    }

    @Override
    public final void onCommandResult(ClientCommand result)
    {
    }

    @Override
    public final void onDaemonError(DaemonError error)
    {
    }

    /**
     * Turns the marked hex string into a Parcel rewound to its start. When only the marker is
     * present, or the bytes can't be unmarshalled, an empty Parcel is returned instead.
     */
    private static Parcel hexToParcel(String hex)
    {
        Logger.logDebug("DaemonBroadcastReceiver.hexToParcel(%s)", hex);
        
        Parcel p = Parcel.obtain();
        // maxVal counts the hex digits after the marker, and each pair gives one byte, so "h0aff"
        // has maxVal 4 and yields the two bytes 10 and -1.
        int maxVal = hex.length() - 1;
        
        if (maxVal != 0)
        {
            byte[] rawData = new byte[maxVal / 2];
            int bytePos = 0;
            
            // the first character is the 'h' marker, the hex digits follow it
            for (int i = 0; i < maxVal - 1; i += 2)
            {
                // The digits sit at i+1 and i+2 because of the marker. With an odd digit count
                // such as "h0a0" (maxVal 3), the loop stops after i=0 and the last digit is
                // dropped.
                String s = "" + hex.charAt(i + 1) + hex.charAt(i + 2);
                // Integer.valueOf parses 0..255 and byteValue wraps values above 127, so "ff"
                // becomes -1.
                byte b = Integer.valueOf(s, 16).byteValue();
                rawData[bytePos++] = b;
            }
            
            Logger.logDebug("DATA = %s", Arrays.toString(rawData));
            
            try
            {
                // unmarshall leaves the data position after the copied bytes, which is why it is
                // rewound below before anything is read; if it fails, a fresh empty Parcel is
                // returned in place of this one.
                p.unmarshall(rawData, 0, rawData.length);
            }
            catch (Exception e)
            {
                return Parcel.obtain();
            }
            
            // Important step!
            p.setDataPosition(0);
        }
        
        return p;
    }

    @Override
    public void onReceive(Context c, Intent i)
    {
        Logger.logDebug("DaemonBroadcastReceiver.onReceive(%s,%s)", c, i);

        // The three action checks are independent ifs, and since the actions differ, at most one
        // branch runs for an intent.
        if (i.getAction().equals("fennevio.daemon.phone.CALL_BLOCKED"))
        {
            Logger.logDebug("DaemonBroadcastReceiver.onCallBlocked(%s,%s)", c, i);
            
            String data = null;
            try
            {
                data = i.getStringExtra("DATA");
            }
            catch (Exception e)
            {
                // an unreadable extra is handled like a missing one
            }

            Parcel p = null;
            
            // Only a non-empty extra starting with the 'h' marker is decoded; otherwise p stays
            // null and neither logging nor the confirmation broadcast happens.
            if (data != null && data.length() > 0 && data.charAt(0) == 'h')
                p = hexToParcel(data);
            
            if (p != null)
            {
                // The phone number is the first value in the parcel, read as a string from the
                // rewound start.
                String phoneNumber = p.readString();
                if (phoneNumber != null)
                    logBlockedCall(c, phoneNumber);
                
                // The confirmation goes out whenever a parcel was decoded, even if no number could
                // be read from it.
                c.sendBroadcast(new Intent("fennevio.daemon.phone.CALL_BLOCKED_LOGED"));
            }
        }
        
        if (i.getAction().equals("fennevio.daemon.phone.STARTED"))
        {
            // start monitoring of incoming calls
            Intent intent = new Intent(c, CallBlockerService.class);
            c.startService(intent);
        }

        if (i.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
        {
            // At boot the service starts only when the start-on-boot setting is on, whereas the
            // daemon-started broadcast starts it unconditionally.
            if (ApplicationSettings.getInstance(c).isStartOnBoot())
            {
                // start monitoring of incoming calls
                Intent intent = new Intent(c, CallBlockerService.class);
                c.startService(intent);
            }
        }
    }

    /**
     * Stores the call with the current time and, if notifications are enabled, posts a
     * notification naming the caller.
     */
    private static void logBlockedCall(Context c, String phoneNumber)
    {
        Logger.logDebug("DaemonBroadcastReceiver.logBlockedCall(%s,%s)", c, phoneNumber);
        
        if (phoneNumber == null || phoneNumber.length() <= 0)
            return;
        
        BlockedCall entry = new BlockedCall();
        entry.phone_number = phoneNumber;
        
        // The special values "-1" and "-2" are replaced by localized labels, and that label text
        // is what gets stored and later looked up in contacts.
        if (phoneNumber.equals("-1"))
            entry.phone_number = c.getResources().getString(R.string.label_blocked_number);
        
        if (phoneNumber.equals("-2"))
            entry.phone_number = c.getResources().getString(R.string.label_unknown_number);
        
        entry.call_time = System.currentTimeMillis();

        CallBlockerDatabase dao = CallBlockerDatabase.getInstance(c);
        // The entry is saved before the notification setting is checked, so the log is kept even
        // when notifications are off.
        dao.addBlockedCall(entry);

        Logger.logDebug("DaemonBroadcastReceiver.displayNotification(%s,%s)", c, entry);
        if (ApplicationSettings.getInstance(c).isShowNotifications())
        {
            String appName = c.getResources().getString(R.string.app_name);

            // show the contact's name instead of the number when it is known
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(entry.phone_number));
            // PhoneLookup matches the stored number against contacts, and only the first row's
            // display name is used.
            Cursor cursor = c.getContentResolver().query(uri, new String[] { "display_name" }, null, null, null);
            String contactName = null;
            if (cursor.moveToFirst())
                contactName = cursor.getString(cursor.getColumnIndex("display_name"));
            cursor.close();

            // Falls back to the stored number, or label, when no contact matched.
            String callerName = contactName != null ? contactName : entry.phone_number;
    
            String msg = String.format(c.getResources()
                    .getString(R.string.label_notify_blocked_call), callerName);

            // Tapping the notification opens CallLogActivity; FLAG_UPDATE_CURRENT reuses any
            // existing matching pending intent with the new intent's extras.
            PendingIntent intent = PendingIntent.getActivity(c, 0, new Intent(c,
                    CallLogActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            Notification n = new Notification(android.R.drawable.sym_call_missed, appName,
                    System.currentTimeMillis());
            n.setLatestEventInfo(c, appName, msg, intent);
            NotificationManager notificationManager = (NotificationManager) c
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1 makes each new blocked-call notification replace the previous one
            // instead of adding another.
            notificationManager.notify(1, n);
        }
    }
}
