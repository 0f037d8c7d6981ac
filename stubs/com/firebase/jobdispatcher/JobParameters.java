/*
 * Stand-in for Firebase JobDispatcher's JobParameters (a client of Google Play services' scheduler, which
 * no registry serves): the run of a job, read from the intent that started its service.
 */
package com.firebase.jobdispatcher;

import android.content.Intent;
import android.os.Bundle;

public final class JobParameters {

    final Intent intent;
    final int startId;

    JobParameters(Intent intent, int startId) {
        this.intent = intent;
        this.startId = startId;
    }

    public String getTag() {
        return intent.getData().getSchemeSpecificPart();
    }

    public Bundle getExtras() {
        return intent.getExtras();
    }
}
