// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.JobParameters.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {
    String getService();

    String getTag();

    Bundle getExtras();
}
