/*
 * Runs a foreground service that embeds a small HTTP server on port 8084 and turns requests
 * carrying phone and msg parameters into outgoing SMS. onCreate posts the persistent notification
 * and caches the paid and sound flags. onStartCommand then starts a once-a-second logging timer
 * and the web server. serve enforces the stored trial count and validates parameters, then hands
 * sending to a background thread in sendSMS and bumps the stored count. onDestroy broadcasts to
 * RestarterBroadcastReceiver before stopping the timer and server.
 */
package com.selsaro.restforwardtosms.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.common.base.Splitter;
import com.selsaro.restforwardtosms.MainActivity;
import com.selsaro.restforwardtosms.R;
import com.selsaro.restforwardtosms.utils.IPUtils;
import com.selsaro.restforwardtosms.utils.SettingsHelper;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class SmsSendService extends Service {
    private static final String TAG = "SmsSendService";

    /**
     * Incremented only by the timer task, so it counts the seconds logged since the timer was
     * first started in this instance.
     */
    public int counter=0;
    public static final int port=8084;
    private WebServer server;
    private boolean isPaid;
    private boolean playSound;
    /**
     * Trial limit compared against the stored smsCount in serve, which shows how many requests it
     * lets through.
     */
    private final int max_free_sms=75;

    /**
     * Counts SMS parts sent by this instance; it is atomic because each send runs on its own
     * thread, and unlike the stored smsCount it restarts at zero with each instance.
     */
    public AtomicInteger sendCounter = new AtomicInteger();


    @Override
    public void onCreate() {
        super.onCreate();
        // Called first so a service launched with startForegroundService shows its notification
        // within the system's deadline.
        startForeground(1, createNotification());
        createSmsReceivedFilter();
        Log.d(TAG, "Service created.");

        // Read once per instance, so a license validated while the service runs only takes effect
        // after the service is recreated.
        isPaid= SettingsHelper.getDefaults("isPaid", false, getApplicationContext());
        playSound = SettingsHelper.getDefaults("playSound", true, getApplicationContext());

    }


    /**
     * Checks the stored sound setting again at play time; each player releases itself on
     * completion, so repeated sends do not accumulate players.
     */
    private void play(Context context,int resId){
        if(!SettingsHelper.getDefaults("playSound", true,context))return;
        MediaPlayer mp=MediaPlayer.create(context, resId);
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private IntentFilter mIntentFilter;


    private void createSmsReceivedFilter() {

        /*
         * Instantiates a new IntentFilter instance
         * and sets its action to SMS_RECEIVED
         */
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");

    }

    private Notification createNotification() {

        Intent nfIntent = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        stackBuilder.addNextIntentWithParentStack(nfIntent);
        // Tapping the notification opens MainActivity with its parent stack; FLAG_UPDATE_CURRENT
        // reuses the same pending intent on every call.
        PendingIntent pendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = null;
        // Notification channels exist only from API 26; older versions ignore the builder's
        // channel id and use the priority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("3001", "Forward To SMS", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("Forward To SMS");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            builder = new NotificationCompat.Builder(this, "3001");
        } else {
            builder = new NotificationCompat.Builder(this, "NOTIFY_START");
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        // Ongoing keeps the user from swiping the notification away while the service runs.
        builder.setContentIntent(pendingIntent)
                .setContentText("Forward To SMS "
                        + " Running")
                .setTicker("Forward To SMS")
                .setContentTitle("Forward To SMS Running")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true);

        return builder.build();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service started Command.");


        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and this method again.
        startTimer();
        startWebServer();
        return START_STICKY;
    }

    /**
     * An IOException from start, for example when port 8084 is already bound, is shown and logged,
     * and the service keeps running without a server.
     */
    private void startWebServer() {
        server=new WebServer();
        try {
            server.start();
            Toast.makeText(this, "Server Running on address:" + IPUtils.getIpAddress(this)+":"+port,
                    Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(this, "Not" + e.getMessage(),
                    Toast.LENGTH_LONG).show();
            Log.w("Httpd", "The server could not start.");
        }
        Log.w("Httpd", "Web server initialized.");

    }


    /**
     * Server requests and send threads run off the main thread, so toasts are posted to the main
     * looper.
     */
    private void showToast(final String msg) {
        if (getApplicationContext() != null) {
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Returns at once, and each call sends on a new thread. Messages longer than maxMsgLen are cut
     * into fixed-length pieces, each sent as its own SMS. With maxMsgLen 160, a 350-character text
     * goes out as 160, 160 and 30 characters and adds 3 to sendCounter. Only the single-part path
     * plays the sound and shows the sent toast.
     */
    public void sendSMS(String phoneNo, String msg,int maxMsgLen) {
        try {
            if(msg.isEmpty())return;

            new Thread(new Runnable() {
                public void run() {
                    SmsManager smsManager = SmsManager.getDefault();
                    try {
                    if(msg.length()>maxMsgLen){
                        //SPLIT MESSAGE IF BIGGER THAN SIZE
                        Iterable<String> parts=Splitter.fixedLength(maxMsgLen)
                                .split(msg);
                        for(String part:parts){
                            sendCounter.incrementAndGet();
                            smsManager.sendTextMessage(phoneNo, null, part, null, null);
                        }

                    }else{
                        smsManager.sendTextMessage(phoneNo, null, msg, null, null);
                        sendCounter.incrementAndGet();
                        if(playSound)play(getApplicationContext(),R.raw.dilin);
                        showToast( "["+sendCounter+"] Sent To "+phoneNo);
                    }
                    } catch (Exception ex) {
                        showToast("Failed to send to "+phoneNo);
                    }


                }
            }).start();

        } catch (Exception e) {
            showToast(e.getMessage());
        }

    }





    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("EXIT", "ondestroy!");
        // Notifies RestarterBroadcastReceiver each time the service is destroyed, before the timer
        // and server are stopped.
        Intent broadcastIntent = new Intent(this, RestarterBroadcastReceiver.class);
        sendBroadcast(broadcastIntent);

        stopTimerTask();

        server.stop();
    }

    private Timer timer;
    private TimerTask timerTask;

    /**
     * Creates a fresh Timer on each call, first running after one second and then every second.
     */
    public void startTimer() {
        timer = new Timer();
        initializeTimerTask();
        timer.schedule(timerTask, 1000, 1000);
    }

    public void initializeTimerTask() {

        timerTask = new TimerTask() {
            public void run() {
                Log.i("in timer", "in timer ++++  "+(counter++));
            }
        };
    }

    /**
     * Cancelling the timer also discards its scheduled task, and clearing the field makes a second
     * call do nothing.
     */
    public void stopTimerTask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * NanoHTTPD calls serve on its own worker threads, so everything in it runs off the main
     * thread.
     */
    private class WebServer extends NanoHTTPD {

        public WebServer() {
            super(port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            String msg ="<html><body>\n";

            // Read from storage on every request so the count survives service and app restarts.
            int smsCount= SettingsHelper.getDefaults("smsCount", 0, getApplicationContext());
            int maxMsgLen= SettingsHelper.getDefaults("maxMsgLen", SettingsHelper.MAX_MSG_LENGTH_DEFAULT, getApplicationContext());

            // Blocks once the stored count exceeds 75. Counts 0 through 75 pass, so an unpaid
            // install gets 76 accepted requests and the 77th is refused.
            if(smsCount>max_free_sms && !isPaid){ //TRIAL COUNT
                showToast("MSG Ignored, must upgrade App");
                msg ="<html><body>\nUPGRADE NEEDED";
                return newFixedLengthResponse( msg + "</body></html>\n");

            }

            Map<String, String> parms = session.getParms();

            String query=session.getQueryParameterString();
            // The phone must start with a plus or a space, since an unencoded + in a query string
            // is decoded as a space. A missing phone becomes the text "null" through
            // String.valueOf and fails the match instead of throwing.
            if(query==null || !String.valueOf(parms.get("phone")).matches("[ +].*")) {
                msg ="<html><body>\nMUST START WITH +";
                return newFixedLengthResponse( msg + "</body></html>\n");
            }

            String phone = parms.get("phone");
            String sms = parms.get("msg");
            if(phone==null || phone.isEmpty() ||  sms==null || sms.isEmpty() ) {
                msg ="<html><body>\nMISSING" ;

            }else{
                phone=phone.replaceFirst("^ ", "+"); //THE + OF THE QUERY IS DECODED AS A SPACE
                msg ="<html><body>\nOK: " + phone;
                // sendSMS returns before sending, so OK only means the request was accepted, not
                // that the SMS was delivered.
                sendSMS(phone,sms,maxMsgLen);

                //ADD COUNT TO PREFERENCES
                smsCount++;
                // Counted once per request, not per SMS part, so a split message adds just one
                // toward the trial limit.
                SettingsHelper.setDefaults("smsCount", smsCount, getApplicationContext());
            }
            return newFixedLengthResponse( msg + "</body></html>\n");
        }

    }

}
