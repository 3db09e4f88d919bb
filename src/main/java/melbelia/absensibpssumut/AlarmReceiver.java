/*
 * Schedules twelve daily repeating wake-up alarms, six tagged "Masuk" and six "Pulang", each
 * broadcasting back to this receiver. When one fires for a stored nip on a weekday, it starts
 * LoadMemoLibur. Then, if today has no row in liburnas and no memo for that nip, and the "sinkron"
 * preference is on, it restarts SinkronisasiData with the alarm's tipe. setAlarm and cancelAlarm
 * also enable or disable BootReceiver and record "hasSetAlarm".
 */
package melbelia.absensibpssumut;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;

import melbelia.absensibpssumut.util.database;

import java.util.ArrayList;
import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {

    private database db;
    private String nip;
    private SharedPreferences pref;
    /**
     * Six slots each, matching the six entries of the schedule arrays in setAlarm; the lists hold
     * only the PendingIntents created by this instance.
     */
    private AlarmManager[] alarmManagerPagi = new AlarmManager[6];
    private ArrayList<PendingIntent> intentArrayPagi = new ArrayList<>();
    private AlarmManager[] alarmManagerSore = new AlarmManager[6];
    private ArrayList<PendingIntent> intentArraySore = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        nip = pref.getString("nip", "");
        // tipe is "Masuk" or "Pulang", as put by setAlarm; the intent must carry extras.
        String tipe = intent.getExtras().getString("tipe", "");
        db = new database(context);
        Calendar c = Calendar.getInstance();
        // An empty nip means no user is stored, so the alarm does nothing.
        if (!nip.equals("")) {
            if (c.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context, LoadMemoLibur.class));
                } else {
                    context.startService(new Intent(context, LoadMemoLibur.class));
                }
                // Both lookups compare against today's date string; a row in either table skips
                // synchronisation, but LoadMemoLibur has already been started.
                Cursor cekLibur = db.Selek("select tgl_libur from liburnas where tgl_libur='" + TanggalActivity.getDate(c.getTime()) + "' ");
                Cursor cekMemo = db.Selek("select tanggal from memo where tanggal='" + TanggalActivity.getDate(c.getTime()) + "' and nip_lama='" + nip + "' ");
                if (!cekLibur.moveToFirst() && !cekMemo.moveToFirst()) {
                    // On Friday a Pulang alarm only proceeds at or after 16:30. Of the afternoon
                    // times 16:05, 16:15, 16:32, 16:45, 17:01 and 18:01, the first two are
                    // skipped; on other weekdays all six proceed.
                    if (c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                        if (tipe.equals("Pulang")) {
                            Calendar cek = Calendar.getInstance();
                            cek.set(Calendar.HOUR_OF_DAY, 16);
                            cek.set(Calendar.MINUTE, 30);
                            if (c.getTimeInMillis() >= cek.getTimeInMillis()) {
                                // "sinkron" is treated as on when it has never been saved.
                                boolean isSinkron = pref.getBoolean("sinkron", true);
                                if (isSinkron) {
                                    startSinkronisasiData(tipe, context);
                                }
                            }
                        } else {
                            boolean isSinkron = pref.getBoolean("sinkron", true);
                            if (isSinkron) {
                                startSinkronisasiData(tipe, context);
                            }
                        }
                    } else {
                        boolean isSinkron = pref.getBoolean("sinkron", true);
                        if (isSinkron) {
                            startSinkronisasiData(tipe, context);
                        }
                    }
                }
                // Cursors are closed whether or not a sync was started.
                cekLibur.close();
                cekMemo.close();
            }
        }
    }

    /**
     * Stops any running SinkronisasiData first so it restarts with the new tipe; an exception from
     * stopService is ignored.
     */
    private void startSinkronisasiData(String tipe, Context context) {
        Intent intent1 = new Intent(context, SinkronisasiData.class);
        intent1.putExtra("tipe", tipe);
        try {
            context.stopService(intent1);
        } catch (Exception exc) {

        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent1);
        } else {
            context.startService(intent1);
        }
    }


    public void setAlarm(Context context) {
        // Literals such as 07 and 01 are octal in Java but equal their decimal values, since every
        // digit is below 8. Morning times are 07:01, 07:11, 07:22, 07:35, 07:50 and 08:25.
        int[] jampagi = {07, 07, 07, 07, 07, 8};
        int[] menitpagi = {01, 11, 22, 35, 50, 25};
        int[] jamsore = {16, 16, 16, 16, 17, 18};
        int[] menitsore = {05, 15, 32, 45, 01, 01};
        for (int i = 0; i < alarmManagerPagi.length; i++) {
            Calendar updateTime = Calendar.getInstance();
            updateTime.set(Calendar.HOUR_OF_DAY, jampagi[i]);
            updateTime.set(Calendar.MINUTE, menitpagi[i]);
            // A time already past today is moved to tomorrow. Seconds and milliseconds keep their
            // current values, so the trigger includes them.
            if (updateTime.before(Calendar.getInstance())) updateTime.add(Calendar.DATE, 1);
            Intent alarmIntent = new Intent(context, AlarmReceiver.class);
            alarmIntent.putExtra("tipe", "Masuk");
            // Request codes 0–5 are used here and 6–11 in the afternoon loop, so the twelve
            // PendingIntents stay distinct; FLAG_CANCEL_CURRENT replaces an earlier one with the
            // same code.
            PendingIntent sender = PendingIntent.getBroadcast(context, i, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManagerPagi[i] = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The repeat interval is 1000*60*60*24 = 86,400,000 ms, one day.
            alarmManagerPagi[i].setRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), 1000 * 60 * 60 * 24, sender);
            intentArrayPagi.add(sender);
        }
        for (int i = 0; i < alarmManagerSore.length; i++) {
            Calendar updateTime = Calendar.getInstance();
            updateTime.set(Calendar.HOUR_OF_DAY, jamsore[i]);
            updateTime.set(Calendar.MINUTE, menitsore[i]);
            if (updateTime.before(Calendar.getInstance())) updateTime.add(Calendar.DATE, 1);
            Intent alarmIntent = new Intent(context, AlarmReceiver.class);
            alarmIntent.putExtra("tipe", "Pulang");
            PendingIntent sender = PendingIntent.getBroadcast(context, alarmManagerPagi.length + i, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManagerSore[i] = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManagerSore[i].setRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), 1000 * 60 * 60 * 24, sender);
            intentArraySore.add(sender);
        }
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the flag is stored before this method returns.
        pref.edit().putBoolean("hasSetAlarm", true).commit();
    }

    public void cancelAlarm(Context context) {
        if (intentArrayPagi.isEmpty()) setAlarm(context); // a new AlarmReceiver holds none of the PendingIntents to cancel
        // Index i pairs each PendingIntent with the manager stored in the same loop step of
        // setAlarm.
        if (intentArrayPagi.size() > 0) {
            for (int i = 0; i < intentArrayPagi.size(); i++) {
                if (alarmManagerPagi[i] != null) {
                    alarmManagerPagi[i].cancel(intentArrayPagi.get(i));
                }
            }
            intentArrayPagi.clear();
        }
        if (intentArraySore.size() > 0) {
            for (int i = 0; i < intentArraySore.size(); i++) {
                if (alarmManagerSore[i] != null) {
                    alarmManagerSore[i].cancel(intentArraySore.get(i));
                }
            }
            intentArraySore.clear();
        }
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        // Disabling BootReceiver and clearing "hasSetAlarm" mirror the two final steps of
        // setAlarm.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("hasSetAlarm", false).commit();
    }
}
