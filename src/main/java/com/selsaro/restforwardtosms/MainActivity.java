/*
 * Hosts the tabbed main screen and controls the SMS relay service and the paid state. On creation
 * it does four things in order. It reads the stored paid flag, which decides whether the upgrade
 * button is shown. It asks for SEND_SMS on API 23 and above. It restarts the service if the stored
 * "active" flag is set. Finally it asks the server to validate the license. The public helpers let
 * other screens read the paid flag and start, stop or probe the service.
 */
package com.selsaro.restforwardtosms;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.selsaro.restforwardtosms.services.SmsSendService;
import com.selsaro.restforwardtosms.ui.main.SectionsPagerAdapter;
import com.selsaro.restforwardtosms.utils.Installation;
import com.selsaro.restforwardtosms.utils.MyPasswordEncrypt;
import com.selsaro.restforwardtosms.utils.NetworkCallback;
import com.selsaro.restforwardtosms.utils.NetworkTask;
import com.selsaro.restforwardtosms.utils.SettingsHelper;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "SmsMainActivity";
    private final String API_SERVER="https://www.relay-service.example/sms";
    private final String APP_TYPE="restToSms";

    /**
     * Starts false and only ever becomes true, either from storage in readIsPayed or from a
     * matching license response; other code reads it through getIsPaied.
     */
    public boolean isPaid=false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must run before the button setup below, because the flag read here decides whether the
        // upgrade button is hidden or wired.
        readIsPayed();

        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        final TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

        FloatingActionButton fab = findViewById(R.id.fab);
        // Paid installs get no button; otherwise the key icon opens the registration page in a
        // browser.
        if(isPaid){
            fab.hide();
        }else{
            fab.setImageResource(R.drawable.key24);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onUpgradeAppButtonClicked();
                }
            });
        }

        // Runtime permission requests exist only from API 23; below that the grant comes from the
        // manifest at install time.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= 23) {
            String[] PERMISSIONS = {
                    android.Manifest.permission.SEND_SMS
            };
            requestPermissions(PERMISSIONS, 10);
        }

        //AUTO START IF IT WAS ACTIVATED
        boolean active=SettingsHelper.getDefaults("active", false, this);
        // Brings the relay back whenever this screen is created while the user left it switched
        // on; startStopService returns early if it is already running.
        if(active)startStopService(active);


        // A license check failure is only logged, so the screen still opens normally.
        try {
            handleLicense();
        } catch (Exception e) {
            Log.e(TAG,"handleLicense error",e);
        }
    }

    private  void readIsPayed(){
        boolean isPayed= SettingsHelper.getDefaults("isPaid", false, this);
        if(isPayed)isPaid=true;
    }

    /**
     * Opens the registration page with three query parameters: the installation id, the device's
     * ANDROID_ID and the app type. handleLicense sends the same three values to identify the
     * device.
     */
    public void onUpgradeAppButtonClicked(){
        String DID= Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(API_SERVER+"/register.php?appId="+ Installation.id(this)+"&dId="+DID+"&appType="+APP_TYPE));
        startActivity(browserIntent);
    }


    /**
     * Persists the upgrade so later launches skip the license check, and the service lifts its
     * trial limit the next time it is created.
     */
    private  void setUpgradeInStorage(){
        SettingsHelper.setDefaults("isPaid", true, this);
    }


    /**
     * Paid installs return at once. Otherwise the expected answer is computed locally from the
     * installation id, and the server's trimmed reply must equal it exactly for the app to be
     * unlocked. The request runs asynchronously through NetworkTask, so isPaid is still false when
     * onCreate returns, and the upgrade button stays visible until the next launch.
     */
    private void handleLicense() throws Exception {
        if(isPaid)return;

        String DID= Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String expected= MyPasswordEncrypt.encrypt(Installation.id(this));
        String Url=API_SERVER+"/check.php?appId="+ Installation.id(this)+"&dId="+DID+"&appType="+APP_TYPE;
        final Context context=this;
        NetworkCallback networkCallback=new NetworkCallback() {
            @Override
            public void getResponse(String result) {
                // Trimming lets a trailing newline from the server still match; a null result
                // stays null and simply fails the equals check.
                if(result!=null)result=result.trim();
                Log.i(TAG,"check response: "+result);
                if(expected.equals(result)){
                    Toast.makeText(context,"Validated", Toast.LENGTH_LONG).show();
                    isPaid=true;
                    setUpgradeInStorage();
                }
            }

            @Override
            public void getError(String errorIn) {
                // Errors are only logged and shown; the unpaid state is kept.
                Log.i(TAG,"check error:"+errorIn);
                Toast.makeText(context,errorIn, Toast.LENGTH_LONG).show();
            }
        };
        new NetworkTask(networkCallback,Url,null, NetworkTask.POST_GET.GET).execute();

    }

    /**
     * Matches by fully qualified class name against each running service the system reports.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i ("isMyServiceRunning?", "true");
                return true;
            }
        }
        Log.i ("isMyServiceRunning?", "false");
        return false;
    }

    /**
     * Starting is skipped when the service already runs, so onStartCommand is not repeated; a
     * repeat would build another web server on the same port. API 26 and above require
     * startForegroundService, which the service answers by calling startForeground in onCreate.
     * stopService ends the service whatever action the intent carries.
     */
    private void startStopService(boolean active) {
        if(active){
            if (isMyServiceRunning(SmsSendService.class))return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this,SmsSendService.class));
            } else {
                startService(new Intent(this,SmsSendService.class));
            }
        }else{
            Intent intent = new Intent(this,SmsSendService.class);
            intent.setAction("STOP");
            stopService(intent);
        }
    }


    public boolean getIsPaied(){
        return isPaid;
    }


    public boolean isServiceRunning(){
        return isMyServiceRunning(SmsSendService.class);
    }

    public void startSmsService(){
        startStopService(true);
    }

    public void stopSmsService(){
        startStopService(false);
    }
}
