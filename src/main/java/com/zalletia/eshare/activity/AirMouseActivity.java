/*
 * Turns the phone into an air mouse for a remote device. A sensor object drives the pointer
 * through a touch pad view, while buttons send Home and Back key codes or open a keyboard screen
 * through the running RemoteControlActivity. The sensor and controller come from DeviceConfig in
 * initData, and initViews and initUi both use them. So initData and initViews must have run before
 * initUi and before the sensitivity slider can fire. Volume is shared with RemoteControlActivity
 * through its static volumeProgress, and the sensor starts 500 ms after each resume and stops on
 * pause.
 */
package com.zalletia.eshare.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalletia.dconnect.R;

import config.ProductFlags;

import remote.AirMouseController;
import remote.AirMouseSensor;
import remote.DeviceConfig;

public class AirMouseActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {

    /**
     * Set in onCreate and cleared in onDestroy, so callers of getInstance must expect null when no
     * screen is alive.
     */
    public static AirMouseActivity instance;

    /**
     * Holds the last sensitivity value; initUi overwrites it with the sensor's own setting.
     */
    private float sensitivity = 0.85f;

    private AirMouseSensor airMouseSensor;

    private AirMouseController airMouseController;
    private TextView tipText;

    private ImageButton calibrateButton;

    private ImageView touchPadView;

    private ImageButton homeButton;

    private ImageButton backButton;
    private ImageButton keyboardButton;
    private SeekBar volumeSeekBar;
    private SeekBar sensitivitySeekBar;

    private ImageView airBackView;


    public static AirMouseActivity getInstance() {
        return instance;
    }

    // 消息 1：延迟启用体感传感器
    private Handler handler = new Handler(Looper.getMainLooper()) {
        // Message 1 is the only one handled. onResume posts it and onPause removes it, so pausing
        // within the 500 ms delay cancels the start.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                setSensorEnabled(true);
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void initViews() {
        tipText = findViewById(R.id.tiptext);
        calibrateButton = findViewById(R.id.calibrate);
        calibrateButton.setOnClickListener(this);
        homeButton = findViewById(R.id.airmouse_home);
        homeButton.setOnClickListener(this);
        backButton = findViewById(R.id.airmouse_back);
        backButton.setOnClickListener(this);
        keyboardButton = findViewById(R.id.airmouse_keyboard);
        keyboardButton.setOnClickListener(this);

        touchPadView = findViewById(R.id.full_touchPad_mouse);
        airBackView = findViewById(R.id.iv_air_back);
        airBackView.setOnClickListener(this);
        volumeSeekBar = findViewById(R.id.vol_progresss);
        // On non-legacy devices the volume slider is drawn without a thumb.
        if (!ProductFlags.isLegacyDevice()) {
            volumeSeekBar.setThumb(null);
        }
        // The listener is attached after this call, so this first setProgress does not send a
        // volume to the controller.
        volumeSeekBar.setProgress(RemoteControlActivity.volumeProgress);
        volumeSeekBar.setOnSeekBarChangeListener(this);
        sensitivitySeekBar = findViewById(R.id.seekfactor);
        sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps slider progress to sensitivity by dividing by 100, so progress 85 gives
                // 0.85, which is shown with two decimals and passed to the sensor.
                sensitivity = 1.0f * progress / 100;
                tipText.setText(String.format("%s%.2f", getString(R.string.remote_airmouse_sensitivity), sensitivity));
                airMouseSensor.setSensitivity(sensitivity);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_air_mouse;
    }

    @Override
    protected void initData() {
        airMouseSensor = DeviceConfig.getInstance(this).getAirMouseSensor();
        airMouseController = DeviceConfig.getInstance(this).getAirMouseController();
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected void initUi() {

        touchPadView.setOnTouchListener(airMouseSensor);
        touchPadView.setOnClickListener(this);

        sensitivity = airMouseSensor.getSensitivity();
        tipText.setText(String.format("%s%.2f", getString(R.string.remote_airmouse_sensitivity), sensitivity));
        // The cast truncates: a sensor value of 0.857 becomes progress 85, and if that changes the
        // slider, its listener writes 0.85 back to the sensor.
        sensitivitySeekBar.setProgress((int) (100 * sensitivity));
        sensitivitySeekBar.setThumb(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.calibrate:
                calibrate();
                break;

            case R.id.airmouse_home:
                // When RemoteControlActivity is not alive, the Home, Back and Keyboard buttons do
                // nothing.
                if (RemoteControlActivity.getInstance() == null) {
                    return;
                }
                RemoteControlActivity.getInstance().sendKeyCode(KeyEvent.KEYCODE_HOME);
                break;
            case R.id.airmouse_back:
                if (RemoteControlActivity.getInstance() == null) {
                    return;
                }
                RemoteControlActivity.getInstance().sendKeyCode(KeyEvent.KEYCODE_BACK);
                break;
            case R.id.airmouse_keyboard:
                if (RemoteControlActivity.getInstance() == null) {
                    return;
                }
                RemoteControlActivity.getInstance().openActivity(KeyboardActivity.class);

                break;
            case R.id.iv_air_back:
                // Returns result code 10 with an empty intent to the caller before closing.
                setResult(10, new Intent());
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    /**
     * fromUser is not checked, so setProgress calls from code, such as the one in onResume, also
     * update the shared field and push the volume to the controller.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        RemoteControlActivity.volumeProgress = seekBar.getProgress();
        airMouseController.setVolume(seekBar.getProgress());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The remote control screen gets the volume only when a drag ends, not on every step.
        if (RemoteControlActivity.getInstance() == null) {
            return;
        }
        RemoteControlActivity.getInstance().updateVolume(seekBar.getProgress());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the shared volume. If it differs, the listener fires and sends it to the
        // controller.
        volumeSeekBar.setProgress(RemoteControlActivity.volumeProgress);
        handler.sendEmptyMessageDelayed(1, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the queued message first stops a pending start from running after this stop.
        // stop is called even if the sensor never started.
        handler.removeMessages(1);
        setSensorEnabled(false);
    }

    private void setSensorEnabled(boolean enable) {
        if (enable) {
            airMouseSensor.start();
        } else {
            airMouseSensor.stop();
        }
    }

    private void calibrate() {
        airMouseSensor.calibrate();
    }

}
