/*
 * Listens to the gyroscope between start() and stop(), and sends a pointer move through
 * AirMouseController whenever a reading's rounded move is not zero. Each reading minus a rest
 * reading, which calibrate() sets, is scaled by GAIN times sensitivity. Sensitivity is kept in
 * preferences under "sensitivity". As a pad's touch listener, a short tap sends a click and the
 * touch is not consumed.
 */
package remote;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import util.PreferenceUtils;

/**
 * Turns gyroscope readings into pointer moves and taps on the pad into clicks. Turning the phone
 * left or right (z) moves the pointer across, tilting it (x) moves it up and down.
 */
public class AirMouseSensor implements View.OnTouchListener, SensorEventListener {
    /** Pointer pixels per rad/s at sensitivity 1. */
    private static final float GAIN = 40f;

    private final Context context;
    private final AirMouseController controller;
    private final SensorManager sensorManager;
    /**
     * Starts at zero, so before calibrate() any raw drift from the gyroscope moves the pointer.
     */
    private final float[] rest = new float[3];
    /**
     * Latest raw x, y, z rates; calibrate() copies them into rest.
     */
    private final float[] last = new float[3];
    private float sensitivity;

    public AirMouseSensor(Context context, AirMouseController controller) {
        this.context = context;
        this.controller = controller;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Defaults to 0.85; a stored value that is not a number makes the constructor throw.
        sensitivity = Float.parseFloat(PreferenceUtils.getString(context, "sensitivity", "0.85"));
    }

    public void start() {
        Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // A device without a gyroscope registers nothing, so no moves are ever sent.
        if (gyroscope != null) {
            sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    /** Takes the present reading as rest. */
    public void calibrate() {
        System.arraycopy(last, 0, rest, 0, 3);
    }

    public float getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(float sensitivity) {
        this.sensitivity = sensitivity;
        PreferenceUtils.putString(context, "sensitivity", String.valueOf(sensitivity));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        System.arraycopy(event.values, 0, last, 0, 3);
        float scale = GAIN * sensitivity;
        // At sensitivity 0.85 the scale is 34, so a z rate 0.1 above rest gives round(-3.4), which
        // is dx = -3.
        int dx = Math.round(-(last[2] - rest[2]) * scale);
        int dy = Math.round(-(last[0] - rest[0]) * scale);
        // At 0.85, rates within about 0.0147 rad/s of rest round to 0 on both axes and send
        // nothing.
        if (dx != 0 || dy != 0) {
            controller.move(dx, dy);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only an up that comes before the long-press timeout counts as a click; long presses send
        // nothing.
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                && event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
            controller.click();
        }
        // Returning false leaves the event to the view's own handling.
        return false;
    }
}
