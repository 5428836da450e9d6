package com.apple.fashion.configuration;

import static org.junit.Assert.assertEquals;

import com.apple.fashion.LibraryActivity;
import com.apple.fashion.testing.AppTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.ServiceServer;

/** Remote configuration: the endpoints come from the configuration service. */
@RunWith(RobolectricTestRunner.class)
public class SettingsServiceTest {

    private ServiceServer _configuration;

    @After
    public void tearDown() {
        _configuration.stop();
    }

    /**
     * The configuration service (at the settings' Endpoints/ConfigurationServiceOrigin) names the
     * servers by another host than the local settings do; once the app runs online, the settings
     * hold the service's server joined with the local setting's path.
     */
    @Test
    public void endpointsAreTakenFromTheConfigurationService() throws Exception {
        _configuration = new ServiceServer(ServiceServer.DEFAULT_PORT, "http://127.0.0.1:8701", "http://127.0.0.1:8702");
        _configuration.start();
        AppTestSupport.useWifi();
        // The app watches the network while one of its activities runs.
        Robolectric.buildActivity(LibraryActivity.class).setup();

        final SettingsService settings = AppTestSupport.get(SettingsService.class);

        // Locally http://localhost:8702/entitlement and http://localhost:8701/fulfillment. (A
        // refresh on the background executor applies the answer just after it is marked as had.)
        AppTestSupport.waitFor(() -> settings.getString("Endpoints/FulfillmentOrigin").contains("127.0.0.1")
                && settings.getString("Endpoints/EntitlementOrigin").contains("127.0.0.1"));
        assertEquals("http://127.0.0.1:8702/entitlement", settings.getString("Endpoints/EntitlementOrigin"));
        assertEquals("http://127.0.0.1:8701/fulfillment", settings.getString("Endpoints/FulfillmentOrigin"));
    }
}
