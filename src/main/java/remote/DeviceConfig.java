/*
 * Process singleton that builds one AirMouseController over device.DeviceConfig's session, plus
 * one AirMouseSensor that drives that controller. Like device.DeviceConfig, it is rebuilt when the
 * application context changes, and it then takes whatever session device.DeviceConfig holds at
 * that moment.
 */
package remote;

import android.content.Context;

/** The app's one air-mouse sensor and controller, over the connected receiver's session. */
public class DeviceConfig {
    private static DeviceConfig instance;

    private final Context context;
    private final AirMouseController airMouseController;
    private final AirMouseSensor airMouseSensor;

    private DeviceConfig(Context context) {
        this.context = context;
        airMouseController = new AirMouseController(device.DeviceConfig.getInstance(context).getSession());
        airMouseSensor = new AirMouseSensor(context, airMouseController);
    }

    public static synchronized DeviceConfig getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new DeviceConfig(app);
        }
        return instance;
    }

    public AirMouseSensor getAirMouseSensor() {
        return airMouseSensor;
    }

    public AirMouseController getAirMouseController() {
        return airMouseController;
    }
}
