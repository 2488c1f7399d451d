package com.caldario.soundanalyzerapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.startapp.sdk.adsbase.StartAppSDK;

public class SplashScreenActivity extends Activity {

        private final Handler handler = new Handler();
        private final Runnable startMain = new StartMainRunnable();

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_splash);

            StartAppSDK.setTestAdsEnabled(false);
            // The SDK is initialised here before MainActivity creates its StartAppAd.
            StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);

            // After 3000 ms the main screen opens and the splash is finished so Back does not
            // return to it. Leaving the splash before then cancels it (onDestroy).
            handler.postDelayed(startMain, 3000);

        }

        @Override
        protected void onDestroy() {
            handler.removeCallbacks(startMain);
            super.onDestroy();
        }
        public class StartMainRunnable implements Runnable {
            @Override
            public void run() {
                Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
                startActivity(i);

                // close this activity
                SplashScreenActivity.this.finish();
            }
        }

}
