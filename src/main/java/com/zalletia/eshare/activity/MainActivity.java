/*
 * Main screen: it connects to a receiver on a background executor, shows the connection state,
 * starts and stops screen mirroring, and opens the remote, NFC and about screens. Mirroring first
 * asks for screen-capture permission and stores the granted projection in ProjectionHolder. It
 * then starts a video encoder to the receiver's video port and an audio encoder to its audio port.
 * The activity is the video encoder's callback; errors are moved to the UI thread before mirroring
 * is torn down.
 */
package com.zalletia.eshare.activity;

import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalletia.dconnect.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.mirror.EncoderCallback;
import app.mirror.MirrorAudioEncoder;
import app.mirror.ProjectionHolder;
import app.mirror.VideoEncoder;
import device.ConnectionSession;
import device.DeviceConfig;
import util.PreferenceUtils;

public class MainActivity extends BaseActivity implements EncoderCallback {

    /**
     * Result of the latest connect attempt, written on the executor thread. showConnection also
     * requires session.isConnected() before showing the device as connected.
     */
    public static boolean deviceConnected;

    private static final int REQUEST_MIRROR = 1;

    private EditText addressEdit;
    private TextView statusText;
    private Button mirrorButton;
    private ConnectionSession session;
    /**
     * A single background thread, so connect attempts run one at a time in the order of the
     * clicks.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private VideoEncoder videoEncoder;
    private MirrorAudioEncoder audioEncoder;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initViews() {
        addressEdit = findViewById(R.id.et_address);
        statusText = findViewById(R.id.tv_status);
        mirrorButton = findViewById(R.id.btn_mirror);
        mirrorButton.setOnClickListener(this);
        findViewById(R.id.btn_connect).setOnClickListener(this);
        findViewById(R.id.btn_remote).setOnClickListener(this);
        findViewById(R.id.btn_nfc).setOnClickListener(this);
        findViewById(R.id.btn_about).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // The same session that remote.DeviceConfig's controller takes from device.DeviceConfig.
        session = DeviceConfig.getInstance(this).getSession();
    }

    @Override
    protected void initUi() {
        // Before any connect, getHost() is null, so the status text keeps its layout value and
        // only the mirror button's visibility is set.
        showConnection(session.getHost());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_connect:
                connect(addressEdit.getText().toString().trim());
                break;
            case R.id.btn_mirror:
                // A non-null videoEncoder marks mirroring as running. Otherwise the system capture
                // prompt is shown, and onActivityResult continues from there.
                if (videoEncoder != null) {
                    stopMirror();
                } else {
                    startActivityForResult(getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(), REQUEST_MIRROR);
                }
                break;
            case R.id.btn_remote:
                startActivity(new Intent(this, RemoteControlActivity.class));
                break;
            case R.id.btn_nfc:
                startActivity(new Intent(this, WriteNFCTextActivity.class));
                break;
            case R.id.btn_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
        }
    }

    // The network call runs off the main thread; its result is shown on it.
    private void connect(final String host) {
        statusText.setText(getString(R.string.main_connecting, host));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Blocks for up to ConnectionSession's 3000 ms connect timeout plus its 3000 ms
                // greeting read timeout.
                deviceConnected = session.connect(host);
                if (deviceConnected) {
                    // The receiver's name from its greeting is kept in preferences under
                    // "deviceName".
                    PreferenceUtils.putString(MainActivity.this, "deviceName", session.getConnectedDevice().getName());
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showConnection(host);
                    }
                });
            }
        });
    }

    private void showConnection(String host) {
        // The screen shows connected only when both the flag and the session's live socket agree;
        // the mirror button is hidden otherwise.
        boolean connected = deviceConnected && session.isConnected();
        if (host != null) {
            statusText.setText(connected ? getString(R.string.main_connected, session.getConnectedDevice().getName())
                    : getString(R.string.main_not_connected, host));
        }
        mirrorButton.setVisibility(connected ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A denied capture prompt, or a result for another request, leaves everything unchanged.
        if (requestCode != REQUEST_MIRROR || resultCode != RESULT_OK) {
            return;
        }
        ProjectionHolder.getInstance().setProjection(getSystemService(MediaProjectionManager.class).getMediaProjection(resultCode, data));
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        videoEncoder = VideoEncoder.create(this, session.getHost() + ":" + ConnectionSession.VIDEO_PORT);
        videoEncoder.setCallback(this);
        // Encodes at the screen's pixel size and 4,000,000 bit/s; this is set before start, which
        // reads these values.
        videoEncoder.configure(metrics.widthPixels, metrics.heightPixels, 4000000);
        videoEncoder.start();
        audioEncoder = new MirrorAudioEncoder(this, session.getHost(), ConnectionSession.AUDIO_PORT);
        audioEncoder.start();
        mirrorButton.setText(R.string.main_mirror_stop);
    }

    // Called by the video encoder on failure, on any thread: mirroring stops and the screen says so.
    @Override
    public void onError(final int errorCode) {
        // Posting to the status view moves the work onto the UI thread, since the encoder may call
        // onError from its drain thread.
        statusText.post(new Runnable() {
            @Override
            public void run() {
                stopMirror();
                statusText.setText(getString(R.string.main_mirror_failed, errorCode));
            }
        });
    }

    /**
     * Each encoder is stopped and dropped once; a second call only resets the button text.
     */
    private void stopMirror() {
        if (videoEncoder != null) {
            videoEncoder.stop();
            videoEncoder = null;
        }
        if (audioEncoder != null) {
            audioEncoder.stop();
            audioEncoder = null;
        }
        mirrorButton.setText(R.string.main_mirror);
    }

    @Override
    protected void onDestroy() {
        // Mirroring stops before the executor shuts down. shutdown lets a pending connect task
        // finish but accepts no new ones.
        stopMirror();
        executor.shutdown();
        super.onDestroy();
    }
}
