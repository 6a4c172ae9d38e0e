/*
 * Runs the manager the way an embedding host would. One manager serves the whole run, and for each
 * id in the tagids property the loop sets the id, starts, idles the looper, prints the live
 * manufacturer data in hex and stops. The stop before the next id is required, because a new id
 * reaches the air only after a stop and a start.
 */
package com.zaltadex.plugin.blueiotaar;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowLog;

/**
 * Stands in for Unity, the program that loads the plug-in: creates the manager with the Context
 * that Robolectric's Android gives, as Unity hands its activity, and for each id in the system
 * property tagids (decimal, comma-separated) sets it, starts, shows what is on air and stops.
 * Robolectric's Android stands in for the phone and its Bluetooth LE radio.
 * Run: mvn -q test -Dtest=HostExample -Dtagids=1,72623859790382856
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() {
        // Routing ShadowLog to stdout shows the manager's log lines between the printed results.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(((BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeAdvertiser());
        BlueiotManager manager = new BlueiotManager(context);
        // The default is a single id of 1; entries are trimmed, and a non-numeric or out-of-range
        // entry makes parseLong throw and fail the run.
        for (String id : System.getProperty("tagids", "1").split(",")) {
            manager.GetTagid(Long.parseLong(id.trim()));
            manager.startBlueIOT();
            shadowOf(Looper.getMainLooper()).idle();
            AdvertiseData data = advertiser.getLastAdvertisingData();
            // keyAt(0) and valueAt(0) assume a single manufacturer entry, which the manager's data
            // is tested to hold.
            int company = data.getManufacturerSpecificData().keyAt(0);
            StringBuilder hex = new StringBuilder();
            for (byte b : data.getManufacturerSpecificData().valueAt(0)) {
                // %02x prints a byte as two unsigned hex digits, so -1 shows as ff.
                hex.append(String.format(" %02x", b));
            }
            System.out.printf("tag %s on air: manufacturer 0x%x%s%n", id.trim(), company, hex);
            manager.stopBlueIOT();
            // Each pass is expected to print 0, confirming that stop ended the advertisement
            // before the next id.
            System.out.println("after stop, advertisements on air: "
                    + advertiser.getAdvertisementRequestCount());
        }
    }
}
