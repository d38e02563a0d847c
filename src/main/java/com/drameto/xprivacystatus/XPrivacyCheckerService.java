/*
 * Runs one check for each start on the IntentService worker thread. It updates the notification
 * and re-arms the alarm, so checks repeat about once a minute. It then broadcasts so an open
 * MainActivity refreshes its text.
 */
package com.drameto.xprivacystatus;

import android.app.IntentService;
import android.content.Intent;

public class XPrivacyCheckerService extends IntentService {
    public XPrivacyCheckerService(){
        super("XPrivacyCheckerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(XPrivacyChecker.IsXPrivacyDisabled(this)){
            XPrivacyChecker.ShowNotification(this);
        } else {
            XPrivacyChecker.HideNotification(this);
        }
        XPrivacyChecker.scheduleNextUpdate(this);

        Intent local = new Intent();
        local.setAction("com.drameto.xprivacystatus.updateui");
        this.sendBroadcast(local);
    }



}
