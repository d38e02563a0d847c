/*
 * Shows whether contacts can be read, as XPrivacy enabled or disabled, and keeps that text
 * current. On creation it arms the one-minute check alarm and registers a receiver for the
 * service's update broadcast. Each broadcast and each resume re-runs the check, recolors the text
 * and posts or clears the status notification. The receiver is unregistered in onDestroy, so it
 * lives only as long as the activity.
 */
package com.drameto.xprivacystatus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {

    BroadcastReceiver updateUIReciver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Only the first alarm is set here; each service run sets the next one.
        XPrivacyChecker.scheduleNextUpdate(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.drameto.xprivacystatus.updateui");

        updateUIReciver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateUI();
            }
        };
        registerReceiver(updateUIReciver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(updateUIReciver);
        super.onDestroy();
    }

    @Override
    protected void onResume(){
        super.onResume();
        updateUI();
    }

    private void updateUI(){
        TextView statusText = findViewById(R.id.textView);
        // A readable, non-empty contact list means the block is off, so the text takes the
        // disabled color and the ongoing notification is posted.
        if(XPrivacyChecker.IsXPrivacyDisabled(this)){
            statusText.setText(Html.fromHtml("XPrivacy<br/><font color=\"" +
                    getResources().getColor(R.color.colorDisabled) + "\"><b>Disabled</b></font>"));
            XPrivacyChecker.ShowNotification(this);
        } else {
            statusText.setText(Html.fromHtml("XPrivacy<br/><font color=\"" +
                    getResources().getColor(R.color.colorEnabled) + "\" ><b>Enabled</b></font>"));
            XPrivacyChecker.HideNotification(this);
        }
    }
}
