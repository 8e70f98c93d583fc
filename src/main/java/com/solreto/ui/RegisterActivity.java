/*
 * Opens the registration page in WebViewActivity, taking its title and URL from resources, with
 * cookies cleared and the internal flag off; every resume, including a return to the screen,
 * records a sign-up event.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;

import analytics.AnalyticsFactory;

import com.vocediferrara.R;

public class RegisterActivity extends WebViewActivity {

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, RegisterActivity.class);
        intent.putExtra("TITLE", context.getString(R.string.registration_title));
        intent.putExtra("URL", context.getString(R.string.registration_url));
        intent.putExtra("CLEAR_COOKIES", true);
        intent.putExtra("INTERNAL", false);
        return intent;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsFactory.create(this).trackSignUp();
    }
}
