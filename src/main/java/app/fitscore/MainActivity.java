package app.fitscore;

import android.os.Bundle;

import app.fitscore.health.HealthConnectPlugin;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(HealthConnectPlugin.class);

        // The test data plugin is optional; it is registered only when the
        // class is present in the build.
        try {
            // If the class exists but is not a Plugin, asSubclass throws ClassCastException, which
            // is not caught.
            Class<? extends Plugin> testDataPlugin = Class
                .forName("app.fitscore.health.HealthTestDataPlugin")
                .asSubclass(Plugin.class);
            registerPlugin(testDataPlugin);
        } catch (ClassNotFoundException ignored) {}

        // Plugins must be registered before super.onCreate, which starts the Capacitor bridge.
        super.onCreate(savedInstanceState);
    }
}
