/*
 * Runs app startup and the login screen. onCreate sets up globals, the installation id and the API
 * settings, then asks for permissions; only when all are granted does a background task check the
 * TLS provider, the network, the server and whether a newer app version exists. Its result either
 * offers the download, continues to completeStartup (login form, GPS service, version text, sync),
 * or exits with an error. loginButton checks the entered password against bcrypt hashes in
 * tblLogin, stores loginPID and the admin flag, and opens Home or, after a one-use password,
 * ChangePwd.
 */
package org.dorlaria.up2u;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.security.ProviderInstaller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import lib.cga.cCryptoUtils;

public class MainActivity extends AppCompatActivity {
    public final String TAG = "PC_MAIN";
    public final int PERMISSION_CALLBACK_ID = 1001;

    /**
     * Holds the running init task; null before it starts and again after onPostExecute.
     */
    private BackgroundInitialisation mInitTask = null;

    /**
     * Written on the background thread, then used as the message when onPostExecute exits on
     * failure.
     */
    private String msInitError ="";

    /**
     * Empty means there is no newer version; a non-empty value makes onPostExecute offer the
     * download.
     */
    private String msNewURLString;
    /**
     * Counts consecutive wrong passwords for this activity instance across all user names; a
     * successful login resets it to 0.
     */
    private int loginCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        loginCount = 0;
        msInitError = "";

        // false shows the progress bar and hides the login form until completeStartup reverses it.
        showLoginDetails(this,false);

        // cGlobal is initialised before the id, preference and database calls that follow.
        cGlobal.Init(this);

       generateUUID(this);
       // Both preferences are written on every start, and serverAPIHandler.init reads them back
       // right after.
       cGlobal.setPref("APIKEY", "YOUR_API_KEY");
       cGlobal.setPref("APIURL",  "https://server.example/api/api.php");

      // second step in startup is to do a check to see if the server and model are available

      serverAPIHandler.init (cGlobal.getPref("APIURL"), cGlobal.getPref("APIKEY"));

      String[] permissionsRequired =  {     android.Manifest.permission.INTERNET,
              android.Manifest.permission.CAMERA,
              android.Manifest.permission.ACCESS_COARSE_LOCATION,
              android.Manifest.permission.ACCESS_FINE_LOCATION,
              android.Manifest.permission.ACCESS_NETWORK_STATE,
              android.Manifest.permission.FLASHLIGHT,
              android.Manifest.permission.READ_PHONE_STATE,
              android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
      };
      // The result comes back later in onRequestPermissionsResult under PERMISSION_CALLBACK_ID,
      // and nothing else starts until then.
      requestPermissions(permissionsRequired, PERMISSION_CALLBACK_ID);
    }

    public void permissionsGranted() {
        // This is the only path into background initialisation, so the server check runs only
        // after every permission is granted.
        startBGInitialisation();
    }

    // shows the login form and hides the progress bar, or the other way round
    private void showLoginDetails(Context ctx, boolean bShowIt) {
        View vView;

        vView = findViewById(R.id.progressBar);
        // The progress bar always takes the opposite visibility to the six login controls below
        // it.
        vView.setVisibility(bShowIt? View.GONE :View.VISIBLE );

        vView = findViewById(R.id.tvLoginLabel) ;
        vView.setVisibility(bShowIt? View.VISIBLE:View.GONE );
        vView = findViewById(R.id.tvPassword) ;
        vView.setVisibility(bShowIt? View.VISIBLE:View.GONE );
        vView = findViewById(R.id.loginName) ;
        vView.setVisibility(bShowIt? View.VISIBLE:View.GONE );
        vView = findViewById(R.id.loginPwd) ;
        vView.setVisibility(bShowIt? View.VISIBLE:View.GONE );
        vView = findViewById(R.id.butLogin) ;
        vView.setVisibility(bShowIt? View.VISIBLE:View.GONE );
        vView = findViewById(R.id.bnViewPwd) ;
        vView.setVisibility(bShowIt? View.VISIBLE:View.GONE );

    }

    /**
     * Called once the server check succeeds, or when the user declines the update. The steps run
     * in order: show the login form, start the GPS service, show the version, start syncing.
     */
    private void completeStartup(Context ctx) {
        Intent intent;

        // show the login form
        showLoginDetails(this,true);

        // start the location tracking service
        intent = new Intent(this,GPSService.class);
        startService(intent);

        // show version details
        TextView tvVersion;
        tvVersion = findViewById(R.id.tvVersion);
        // Shows the version name followed by the version code in brackets.
        tvVersion.setText(cGlobal.getAppVersion(this) + " (" + cGlobal.getAppVersionCode(this) .toString() + ") ");

        // loginButton reports an empty tblLogin as user details not yet downloaded, so login
        // depends on this sync having filled that table.
        cSyncService.startSync(ctx);

    }

    public void passwordView(View v) {
        EditText ctl = findViewById(R.id.loginPwd);
        int iiType = ctl.getInputType();

        // The mask isolates the variation bits. TYPE_CLASS_TEXT (0x1) plus
        // TYPE_TEXT_VARIATION_PASSWORD (0x80) gives 0x81, which is detected here and switched to
        // the visible-password variation (0x91). Adding the flags equals OR-ing them because their
        // bits do not overlap.
        if ((iiType & InputType.TYPE_MASK_VARIATION)==InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            ctl.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            ctl.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // Puts the cursor back at the end of the text after the input type change.
        ctl.setSelection(ctl.length());
    }


        /**
         * Returns the stored installation id if it is non-empty. Otherwise it builds
         * "<imei>-<random UUID>", using "noimei" below API 26, without a telephony service, or when
         * getImei throws SecurityException (before READ_PHONE_STATE is granted, and always from API 29
         * on for an app targeting 29 or later).
         */
        public String generateUUID(Context pCtx) {
            String installation;

            cGlobal.setCurrentContext(pCtx);

            // reuse the stored installation id if there is one
            installation = cGlobal.getInstallationUUID(pCtx);
            // A stored id is reused, so the id stays the same across runs once it has been made.
            if (installation.length()>0) {
                return installation;
            }

            try {
                TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                String sIMEI = "noimei";
                if (null != telephonyManager && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    sIMEI = telephonyManager.getImei();
                }

                installation = sIMEI + "-" + UUID.randomUUID().toString();
                cGlobal.setInstallationUUID(installation);

            } catch (SecurityException secEx) {
                    installation = "noimei-" + UUID.randomUUID().toString();
                    cGlobal.setInstallationUUID(installation);
            }
            return installation;
        }


    @Override
    public void onRequestPermissionsResult(int iRequestID, String[] permissions, int[] grantResults) {
        Boolean bOkay=true;
        // Results for any other request code are ignored.
        if (iRequestID == PERMISSION_CALLBACK_ID) {
            // if grantResults is an empty array then its not been finished
            if (grantResults.length == 0) {
                bOkay = false;
            }
            // every requested permission must have been granted
            for (int ii=0; ii < grantResults.length; ii++){
                // A single denied permission is enough to stop startup.
                if (grantResults [ii] != PackageManager.PERMISSION_GRANTED) {
                    bOkay= false;
                }
            }
            if (bOkay) {
                permissionsGranted();
            } else {
                String sErrorString = "Sorry the application needs access to the phone to get a Unique ID for communicating with the host";
                // Goes to cUtils.exitWithError instead of starting initialisation.
                cUtils.exitWithError(sErrorString, "Permission Not Granted",this);
            }
        }
    }


    public void loginButton(View vw) {
        String message;
        TextView DispText;

        cDatabase cdb = cGlobal.cdb;
        EditText etUserName = findViewById(R.id.loginName);
        EditText etPWD = findViewById(R.id.loginPwd);

        String sUserName;
        sUserName = etUserName.getText().toString();
        String sPwd;
        sPwd = etPWD.getText().toString();

        String sSQL;
        sSQL = "SELECT loginPID, loginUserName, loginPWD, loginActive, loginOneUsePwd, loginPwdReminder FROM tblLogin WHERE loginUserName = " + cdb.QS(sUserName) + ";";
        HashMap<String, String> map;
        // An empty map means no row has this user name.
        map = cdb.getRecord(sSQL);

        Boolean bOneUsePwdUsed;
        bOneUsePwdUsed = false; // default its false
          if (map.size() > 0) {
            // check the password and the one-use password hashes
            cCryptoUtils cryptoutil = new cCryptoUtils(cPwd.getSaltForBcrypt());

            String sOneUsePwdHash;
              sOneUsePwdHash = map.get("loginOneUsePwd");

              Boolean bValidLogin = false;
            // The main password hash is checked first; the one-use hash is tried only if that
            // check fails.
            if (cryptoutil.CheckBCRYPTHash(sPwd, map.get("loginPWD"))) {
                bValidLogin=true;
            }

            if (!bValidLogin) {
                // now try the one-use  password
                if (sOneUsePwdHash.length() > 0) {
                    if (cryptoutil.CheckBCRYPTHash(sPwd, sOneUsePwdHash)) {
                        bValidLogin = true;
                        bOneUsePwdUsed = true;
                    }
                }
            }

            if (bValidLogin) {
                // A correct password for an inactive user only shows a message: there is no
                // navigation, and loginCount does not change.
                if (map.get("loginActive").equals("1")){
                    // valid and active login
                    cGlobal.setPrefI("loginPID", Integer.parseInt(map.get("loginPID")));
                    String sAdminSQL="Select apPerm from tblAdminPerm where apPID = " + map.get("loginPID");
                    ArrayList<String> myList;
                    myList = cdb.getStringArray(sAdminSQL);
                    Boolean bAdmin=false;

                    if (myList.size() > 0) {
                        // The user is admin only if one of their tblAdminPerm rows is "ADMIN".
                        // HouseholdListActivity compares the stored flag with "1".
                        if (myList.contains("ADMIN")) {
                            bAdmin=true;
                        }
                    }
                    cGlobal.setPrefI("admin", bAdmin?1:0);
                    // a one-use password forces a password change
                    if (bOneUsePwdUsed) {
                        message = "Welcome " + sUserName + "!";

                        // A one-use password opens ChangePwd instead of Home.
                        Intent intent = new Intent(getApplicationContext() , ChangePwd.class);
                        startActivity(intent);

                        loginCount = 0;
                    } else {
                        Intent intent = new Intent(getApplicationContext() , Home.class);
                        startActivity(intent);
                        message = "Welcome " + sUserName + "!";
                        loginCount = 0;
                    }
                } else {
                    message = "User is not active";
                }
            } else {
                // Invalid login
                message = "Wrong password";
                loginCount++;
            }
            // checks the login count and reveals the reminder
            if (loginCount > 3) {
                DispText = findViewById(R.id.loginPwdReminder);
                String sPwdReminder = "Password reminder: " + map.get("loginPwdreminder");  // the column as tblLogin spells it
                DispText.setText(sPwdReminder);
            }
        } else {

            // No login rows at all means user details have not been downloaded yet, so the user
            // gets that message instead of "not found".
            if (cdb.getScalarInt("SELECT COUNT(*) FROM tblLogin WHERE 1 ") == 0) {
                message = "User details not yet downloaded, please wait until synchroniseation is successful";
            } else {
                message = "User name not found";
            }

        }
        // Every branch above sets message before it is shown here.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }


     private void startBGInitialisation() {
         mInitTask = new BackgroundInitialisation();

         // execute runs doInBackground off the UI thread, then onPostExecute on the UI thread.
         mInitTask.execute();
     }



    private class BackgroundInitialisation extends AsyncTask<Void, String, Boolean> {

        @Override
        protected void onProgressUpdate(String... values) {
            for (String sVal : values) {
                // Progress messages only go to the log; nothing on screen shows them.
                Log.i(TAG, "onProgressUpdate: " + sVal);
            }
        }
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean bOK ;

            msInitError = "";
            bOK = false;

            try {
            publishProgress("initialising..");

                try {
                    publishProgress("checking android security..");
                    // A failure to update the security provider is only logged, and startup
                    // continues.
                    ProviderInstaller.installIfNeeded(MainActivity.this);
                } catch (Exception e) {
                    Log.e(TAG, "doInBackground: cannot install latest SSL/TLS ");
                }


                // bOK starts true, so a phone with no network skips the server test and still
                // completes startup.
                bOK = true;
                msNewURLString = "";

                Boolean bConn = cUtils.isInternetConnectedBase(MainActivity.this);
                if (bConn) {
                    publishProgress("checking server is ok..");

                    bOK = serverAPIHandler.testServerConnection();
                    if (bOK) {
                        publishProgress("Server is ok");
                        msNewURLString = serverAPIHandler.newversionURL();
                        // A null URL becomes "" so that the length check in onPostExecute works.
                        if (msNewURLString==null) { msNewURLString = ""; }
                    } else {
                        publishProgress("Server is not responding");
                        msInitError ="Server is not responding";
                    }
                } else {
                    publishProgress("This phone is not on-line: cannot test server connection");
                }

                if (isCancelled()) {
                    msInitError ="Communications cancelled by user action";
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, "doInBackground: Error: " + e.getMessage() );
                publishProgress("A problem occurred during initialisation " + e.getMessage());
                msInitError ="A problem occurred during initialisation "  + e.getMessage();
                bOK = false;
            }
            if (bOK) {
                publishProgress("Initialisation completed OK");
            } else {
                publishProgress("Initialisation : failed");
            }

            return bOK;
        }


        // normally true if it passed (was not cancelled)
        @Override
        protected void onPostExecute(final Boolean success) {

              mInitTask = null;

            if (success) {
                // Startup continues only from the dialog's buttons when a newer version is
                // reported.
                if (msNewURLString.length()>0 ) {
                    // new version is available so offer to go to the new version
                    Log.d(TAG, "onPostExecute: new ver " + msNewURLString);

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage("A Newer version of this program is available\nDo you want to download it now ?").setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();

                    Log.d(TAG, "onPostExecute: new ver diag launched");

                } else {
                    // everything is okay and time to proceed
                    Log.d(TAG, "onPostExecute: everythign worked - carry on");
                    completeStartup(MainActivity.this);
                }

            } else {
                // if failed show error message and exit
                cUtils.exitWithError("Initialisation failed", msInitError ,  MainActivity.this);
            }
        }



        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes opens the download URL through ACTION_VIEW and finishes this
                        // activity, so the login screen is never shown.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.this.msNewURLString));
                        startActivity(intent);
                        finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // No carries on with normal startup without the update.
                        completeStartup(MainActivity.this);
                        break;
                }
            }
        };

    }
}
