package com.solvinor.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    /**
     * Posting on the main looper runs the callback on the UI thread, and the handler lets
     * onDestroy drop the pending callback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ImageView splashLogo = findViewById(R.id.splash_logo);
        TextView jodiText = findViewById(R.id.jodi_text_view);
        TextView numberText = findViewById(R.id.jodi_number_view);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.splash_anim);
        splashLogo.startAnimation(animation);
        jodiText.startAnimation(animation);
        numberText.startAnimation(animation);

        // Splash ke baad Update Check
        handler.postDelayed(() -> {
            
            // Navigation waits for the update check to call back.
            UpdateChecker.check(this, () -> {
                // Continue once the update check is done
                navigateNext(); 
            });

        }, 3000); // 3 seconds ka Splash delay
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Splash left early: the pending update check and next screen are dropped
        handler.removeCallbacksAndMessages(null);
    }

    private void navigateNext() {
        SessionManager session = new SessionManager(MainActivity.this);
        Intent intent;
        
        // A session counts as logged in only with both the flag and a non-empty mobile.
        if (session.isLoggedIn() && !session.getMobile().isEmpty()) {
            // User is logged in, force PIN verification on every start
            intent = new Intent(this, PIN_Verify.class);
            intent.putExtra("mobile", session.getMobile());
        } else {
            // No user logged in, go to Login
            intent = new Intent(this, Login.class);
        }
        startActivity(intent);
        // Finishing keeps Back from returning to the splash screen.
        finish();
    }
}
