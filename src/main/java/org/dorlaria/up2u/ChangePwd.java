/*
 * Screen for setting a new password and reminder while online. A Timer posts a message every 10 s
 * to a Handler on the main thread, which enables or disables Save by connectivity. save checks
 * both entries, builds a bcrypt hash with cCryptoUtils and runs changePwdCall, which sends it to
 * the server and, only on success, stores it in tblLogin. Its result either opens Home or shows an
 * error.
 */
package org.dorlaria.up2u;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

import lib.cga.cCryptoUtils;

public class ChangePwd extends AppCompatActivity
{

    cDatabase db;
    Button save;
    TextView tvStatus;
    EditText newPwd1, newPwd2, remind;
    Handler mHandler;
    Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);
        db = cGlobal.cdb;
        save = findViewById(R.id.save);
        tvStatus = findViewById(R.id.tvStatus);
        newPwd1 = findViewById(R.id.newPwd1);
        newPwd2 = findViewById(R.id.newPwd2);
        remind = findViewById(R.id.remind);
        //  start the heartbeat timer to check internet connections
        timer = new Timer(); //At this line a new Thread will be created
        int delay = 200; // delay in milliseconds before task is to be executed
        int period = 10000; // time in milliseconds between successive task executions.
        // Created in onCreate, this Handler binds to the main thread's looper, so handleMessage
        // can touch views while the timer thread only sends messages.
        mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Rechecked on every tick, so Save follows connectivity within one period.
                if (cUtils.isInternetConnectedBase(ChangePwd.this) == false)
                {
                    tvStatus.setText("No internet connected, you must be online to change your password.");
                    tvStatus.setBackgroundColor(Color.parseColor("#FFC0CB"));
                    save.setEnabled(false);
                }
                else
                {
                    tvStatus.setText("Please enter a new password.");
                    tvStatus.setBackgroundColor(Color.parseColor("white"));
                    save.setEnabled(true);
                }
            }
        };
        // scheduled once mHandler is set, so the timer thread sees it
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                mHandler.obtainMessage(1).sendToTarget();
            }
        }, delay, period);
    }

    @Override
    protected void onDestroy()
    {
        // the heartbeat timer's thread would otherwise run on after the screen is gone
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Click handler for Save; each failed check returns early with a message, and the hash is sent
     * only when all pass.
     */
    public void save(View view)
    {
        //*** check for valid internet connection, if none pop a message and return ***
        if (cUtils.isInternetConnected() == false)
        {
            Toast.makeText(this, "You must have an Internet connection", Toast.LENGTH_SHORT).show();
            return;
        }
        //  make sure passwords match
        String sPwd1 = newPwd1.getText().toString();
        String sPwd2 = newPwd2.getText().toString();
        String sRemind = remind.getText().toString();
        //  check for password and reminder not too short here
        if (!sPwd1.equals(sPwd2))
        {
            tvStatus.setText("Passwords must match!");
            Toast.makeText(this, "Passwords must match!", Toast.LENGTH_SHORT).show();
            return;
        }
        else if (sPwd1.length() < 5)
        {
            tvStatus.setText("Passwords too short");
            newPwd1.setError("at least 5 UPPER and lower");
            Toast.makeText(this, "Password too short: please enter at least 5 UPPER and lower case characters and numbers", Toast.LENGTH_SHORT).show();
            return;
        }
        else if (sPwd1.equals(sPwd1.toUpperCase()) || sPwd1.equals(sPwd1.toLowerCase()))
        {
            tvStatus.setText("Please enter a password with mixed UPPER and lower case characters");
            newPwd1.setError("at least 5 UPPER and lower");
            Toast.makeText(this, "Please enter a password with mixed UPPER and lower case characters", Toast.LENGTH_SHORT).show();
            return;
        }
        else if (remind.length() < 5)
        {
            tvStatus.setText("Reminder too short");
            remind.setError("something to help YOU remember this password");
            Toast.makeText(this, "set a reminder, something to help YOU remember this password", Toast.LENGTH_SHORT).show();
            return;
        }
        else
        {
            newPwd1.setError(null);
            remind.setError(null);
            //  create the hash
            cCryptoUtils cga = new cCryptoUtils(cPwd.getSaltForBcrypt());
            // Id of the logged-in user from preferences, -1 if none is stored.
            Integer loginId = cGlobal.getPref("loginPID", -1);
            // The same hash goes to the server and into the local table, so both hold identical
            // strings.
            String sPwdHash = cga.ServerCompatBCRYPTHash(sPwd1);
            changePwdCall cp = new changePwdCall(sPwdHash, sRemind, loginId);
            cp.execute();
        }


    }

    /**
     * Runs the server call off the main thread; doInBackground yields false on any exception, and
     * onPostExecute reacts back on the main thread.
     */
    public class changePwdCall extends AsyncTask<Void, Void, Boolean>
    {

        private final String sHash;
        private final String sRemind;
        private final Integer loginID;

        public changePwdCall(String sPwdHash, String sRemind, Integer loginId)
        {
            sHash = sPwdHash;
            this.sRemind = sRemind;
            this.loginID = loginId;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean bSuccess = false;

            try
            {
                // The local update runs only after the server accepts, so a failed call leaves the
                // stored password as it was.
                bSuccess = serverAPIHandler.resetPassword(loginID, sHash, sRemind);
                //  save the new password on a successful change
                if (bSuccess)
                {
                    // Stores the new hash and reminder, resets loginTries to 0 and sets _ts to the
                    // current UTC timestamp.
                    cGlobal.cdb.execute("UPDATE tblLogin SET `loginPWD`=" + cDatabase.QS(sHash) + ",`loginPwdReminder`="
                            + cDatabase.QS(sRemind) + ",`loginTries`=0,_ts=" + cUtils.getQuotedISOTimeStampUTC() +
                            " WHERE loginPID=" + loginID.toString());
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                bSuccess = false;
            }
            return bSuccess;
        }
        @Override
        protected void onPostExecute(final Boolean success)
        {

            if (success)
            {
                Intent i = new Intent(ChangePwd.this,Home.class);
                startActivity(i);
            }
            else
            {
                String sError = "An error occurred sending your password to the server. Please check your connection and try again";
                tvStatus.setText(sError);
                Toast.makeText(ChangePwd.this, sError, Toast.LENGTH_SHORT).show();
            }

        }

    }


}
