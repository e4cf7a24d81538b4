/*
 * Hosts the app's top-level fragment stack in R.id.mainStack, starting with the student list, and
 * passes the back key to the top fragment first. When that fragment lets the key through and only
 * one fragment remains, the user is logged out: the stored AuthKey is removed and LoginActivity
 * starts again.
 */
package com.bridenia.goedustar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;

import com.bridenia.goedustar.Helpers.Navstack;

public class MainActivity extends AppCompatActivity {
    private Navstack fragstack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        fragstack = new Navstack(this, R.id.mainStack);
        fragstack.pushFragment(new StudentListFragment());
    }

    @NonNull
    public Navstack getFragstack() {
        return fragstack;
    }

    @Override
    public void onBackPressed() {
        // A true result means the top fragment did not consume the key itself.
        if(fragstack.getTopFragment().onBackPressed()) {
            if(fragstack.count() > 1) {
                fragstack.defaultPopFragment();
            }
            else {
                //Nothing left to pop, so log out
                LogOut();
            }
        }
    }

    //Logging out is as simple as clearing the AuthKey from shared preferences and
    // starting the login activity up again
    public void LogOut() {
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.remove("AuthKey");
            editor.apply();

            startActivity(new Intent(this, LoginActivity.class));
            // finish() removes this activity, so pressing back on the login screen does not come
            // back here.
            this.finish();
        } catch(Exception e) {
            Log.w("LOGOUT", "Exception " + e.getLocalizedMessage());
        }
    }
}
