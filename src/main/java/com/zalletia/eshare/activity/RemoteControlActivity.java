/*
 * Remote-control screen with a volume bar, whose changes go to the receiver through the shared
 * AirMouseController, and a button that opens the air-mouse screen. The activity keeps itself in a
 * static field from onCreate to onDestroy, so KeyboardActivity can reach sendKeyCode. The static
 * volumeProgress carries the last volume across instances and is applied again on create and on
 * resume.
 */
package com.zalletia.eshare.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import com.zalletia.dconnect.R;

import remote.AirMouseController;
import remote.DeviceConfig;

public class RemoteControlActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {

    /** The volume shown on this screen and the air mouse's. */
    public static int volumeProgress;

    /**
     * Set only after super.onCreate returns. During initViews, initData and initUi, getInstance
     * therefore still returns the previous value or null.
     */
    private static RemoteControlActivity instance;

    private SeekBar volumeSeekBar;
    private AirMouseController airMouseController;

    /** The live instance, or null. */
    public static RemoteControlActivity getInstance() {
        return instance;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_remote_control;
    }

    @Override
    protected void initViews() {
        volumeSeekBar = findViewById(R.id.vol_progress);
        findViewById(R.id.btn_air_mouse).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        airMouseController = DeviceConfig.getInstance(this).getAirMouseController();
    }

    @Override
    protected void initUi() {
        // The value is applied before the listener is attached, so restoring it sends no volume
        // command.
        volumeSeekBar.setProgress(volumeProgress);
        volumeSeekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is attached by now, so a changed value is also sent to the receiver as a
        // volume command.
        volumeSeekBar.setProgress(volumeProgress);
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_air_mouse) {
            openActivity(AirMouseActivity.class);
        }
    }

    /**
     * Called from KeyboardActivity; the controller sends "key <code>" over the session.
     */
    public void sendKeyCode(int keyCode) {
        airMouseController.sendKey(keyCode);
    }

    public void openActivity(Class<?> activityClass) {
        startActivity(new Intent(this, activityClass));
    }

    /** Brings this screen's volume bar to volume. */
    public void updateVolume(int volume) {
        // With the listener attached, a change here also updates volumeProgress and sends the
        // volume to the receiver.
        volumeSeekBar.setProgress(volume);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is not checked, so programmatic changes are sent just like the user's drags.
        volumeProgress = progress;
        airMouseController.setVolume(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
