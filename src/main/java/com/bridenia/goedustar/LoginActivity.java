/*
 * On start, a stored key sends the user straight to MainActivity. Otherwise the form is shown and
 * signIn posts the two fields. Its callback either stores the key and opens MainActivity, or shows
 * an error dialog. loginJ marks a sign-in in flight, and finishRequest, run after every outcome,
 * hides the progress indicator and clears loginJ on the UI thread.
 */
package com.bridenia.goedustar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.bridenia.goedustar.Communication.JSRQ;
import com.bridenia.goedustar.Helpers.Helpers;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. A key stored by an earlier sign-in skips the form; otherwise the user name and
 * password are sent to login/ and the key it returns is stored through JSRQ.setAuthKey.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Non-null while a sign-in request is pending. It is set and cleared on the UI thread.
     */
    private JSRQ loginJ = null;
    private EditText usernameField, passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // MainActivity.LogOut removes the key from the preferences only, so they decide.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("AuthKey", null) != null) {
            openMain();
            // Returning before setContentView means the form is never inflated; openMain has
            // already finished this activity.
            return;
        }

        setContentView(R.layout.activity_login);
        usernameField = findViewById(R.id.username);
        passwordField = findViewById(R.id.password);

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing takes the form off the back stack, so Back from MainActivity does not return
        // to it.
        finish();
    }

    private void showProgress(boolean shown) {
        findViewById(R.id.progress).setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private void signIn() {
        // Only one sign-in runs at a time.
        if (loginJ != null) return;

        showProgress(true);
        final Context ctx = this;
        HashMap<String, Object> map = new HashMap<>();
        // The field text is read once, at submit time, and later edits do not affect the request.
        map.put("username", usernameField.getText().toString());
        map.put("password", passwordField.getText().toString());

        loginJ = new JSRQ(ctx, "login/", map);
        loginJ.doRequest(new JSRQ.OnFinishListener() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    if (result.getBoolean("status")) {
                        // A missing "data" or "key" throws and shows the generic error instead.
                        // The key is stored before openMain is posted.
                        JSRQ.setAuthKey(ctx, result.getJSONObject("data").getString("key"));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openMain();
                            }
                        });
                    }
                    else {
                        Helpers.StandardErrorMessage(ctx, "Sign In Error", "The user name or password is incorrect. Please try again.");
                    }
                } catch (JSONException e) {
                    Log.w("JSON", e.getLocalizedMessage());
                    Helpers.StandardErrorMessage(ctx, "Sign In Error", "There was an error signing in. Please try again.");
                }
                // On success openMain was posted first, so both runnables run on the UI thread in
                // that order.
                finishRequest();
            }

            @Override
            public void onFailure(String message, String raw) {
                Helpers.StandardErrorMessage(ctx, "Sign In Error", "There was a connection error while signing in. Please try again.");
                // The guard is cleared on failure too, so the user can submit again.
                finishRequest();
            }
        });
    }

    private void finishRequest() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(false);
                // Cleared on the UI thread, the same thread whose click handler checks it, so no
                // second request can slip in between.
                loginJ = null;
            }
        });
    }
}
