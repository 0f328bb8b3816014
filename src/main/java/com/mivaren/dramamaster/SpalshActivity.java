/*
 * Shows the splash layout, then starts MainActivity in a cleared task. If privacy consent was
 * stored earlier, it marks the launch as not the first and posts a call to onPrivacyAgreed.
 * Otherwise it shortens the wait before the jump. The jump runs after delayMillis via jumpHandler,
 * or earlier through onClickBtn, and the jumped flag lets only the first trigger act.
 */
package com.mivaren.dramamaster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.lemonvp.dramagather.DramaMasterApplication;

/**
 * 程序启动页面
 */
public class SpalshActivity extends Activity {

    /**
     * The wait is captured when postDelayed is called: 3000 ms when consent was already stored,
     * 800 ms otherwise.
     */
    private Integer delayMillis = 3000;
    private boolean autoJump = true;
    private boolean jumped = false;
    /** Runs the delayed jump; its callback is removed when the splash is destroyed. */
    private final Handler jumpHandler = new Handler();
    private void jumpToMain() {
        // Because of this flag, a tap and the timer together start MainActivity only once.
        if (jumped) {
            Log.e("spalsh", "---------------not jump-------------");
            return;

        }
       jumped = true;
        Log.e("test jump", "--------------------jump-----------------");
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        // CLEAR_TASK with NEW_TASK replaces the whole task, so Back from MainActivity does not
        // return to the splash.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void onClickBtn(View v) {
        jumpToMain();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spalsh);
        Log.e("splash", "onCreate");
        ViewGroup contentView = findViewById(R.id.splash_container);

        // On first launch onPrivacyAgreed is not called here; MainActivity calls it after the user
        // accepts.
        if (ConfigStore.isPrivacyAccepted()) {
            //如果隐私协议已经读过一遍了，直接开机初始化
            DramaMasterApplication.firstLaunch = false;
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DramaMasterApplication.instance.onPrivacyAgreed();
                    delayMillis = 800;
                }
            });

            Log.e("LocalData", "LocalData:read = true");
        }
        else {
            Log.e("LocalData", "LocalData:read = false");
            delayMillis = 800;
        }


        jumpHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // autoJump is never changed after its initializer, so the timer always calls
                // onClickBtn.
                if (autoJump)
                    onClickBtn(null);
            }
        }, delayMillis);
    }

    @Override
    protected void onDestroy() {
        jumpHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
