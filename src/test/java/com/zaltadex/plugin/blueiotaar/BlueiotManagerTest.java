/*
 * Drives BlueiotManager against Robolectric's Bluetooth shadows. Each test gets a fresh manager
 * from setUp, sets an id with GetTagid, then calls startBlueIOT, stopBlueIOT or the builders
 * directly and reads back what the shadow advertiser last received. onAir pulls the manufacturer
 * data under key 0x975, and payload builds the expected bytes, so any change to the frame layout
 * must be mirrored in payload. The tests pin the call order the manager needs: an id set while
 * advertising reaches the air only after a stop and then a start, and repeated starts or stops act
 * once.
 */
package com.zaltadex.plugin.blueiotaar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowLog;

/** BlueiotManager on Robolectric's Android, a phone that declares Bluetooth LE. */
@RunWith(RobolectricTestRunner.class)
public class BlueiotManagerTest {

    private Context context;
    private BluetoothAdapter adapter;
    private ShadowBluetoothLeAdvertiser advertiser;
    private BlueiotManager manager;

    @Before
    public void setUp() {
        // BLE is declared before the manager is created; the last test turns it off and builds its
        // own manager for the opposite case.
        context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter();
        // The shadow counts live advertisement requests and keeps the last AdvertiseData, which
        // every assertion reads.
        advertiser = shadowOf(adapter.getBluetoothLeAdvertiser());
        manager = new BlueiotManager(context);
    }

    /** 05 19, the six id bytes given, 03, then the 18 fixed sample bytes. */
    private static byte[] payload(int... id) {
        int[] head = {0x05, 0x19};
        int[] sample = {0x03, 0x53, 0x33, 0xd8, 0xba, 0x98, 0x08, 0x24, 0xcb, 0x3b, 0xfc, 0x71,
                0xa3, 0xf4, 0x55, 0x68, 0xcf, 0xa9, 0x19};
        // Length is 2 + id.length + 19, so six id bytes give 27.
        byte[] bytes = new byte[head.length + id.length + sample.length];
        int i = 0;
        for (int[] part : new int[][] {head, id, sample}) {
            for (int b : part) {
                // The cast keeps the low eight bits, so an id value of 0xff becomes the byte -1,
                // as the manager's signed byte array holds it.
                bytes[i++] = (byte) b;
            }
        }
        return bytes;
    }

    private byte[] onAir() {
        // Only key 0x975 is read, so data the manager places under any other key yields null here
        // and the array assertion fails.
        return advertiser.getLastAdvertisingData().getManufacturerSpecificData().get(0x975);
    }

    @Test
    public void setTagIdPutsItsLow48BitsLittleEndianOnAirAtTheNextStart() {
        // The top two bytes, 01 and 02, are dropped, and the low six go out least significant
        // first, so 08 leads.
        manager.GetTagid(0x0102030405060708L);
        manager.startBlueIOT();
        assertArrayEquals(payload(0x08, 0x07, 0x06, 0x05, 0x04, 0x03), onAir());
    }

    @Test
    public void startRenamesTheAdapterAndStartsOneNonConnectableAdvertisement() {
        manager.GetTagid(1);
        manager.startBlueIOT();
        // Idling the main looper delivers the start callback, whose log line is asserted below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        assertEquals("test", adapter.getName());
        assertArrayEquals(payload(1, 0, 0, 0, 0, 0), onAir());
        // The asserted text is the manager's own onStartSuccess message, so rewording that log
        // breaks this test.
        String log = ShadowLog.getLogsForTag("BlueIOTManager").toString();
        assertTrue(log, log.contains("onStartSuccess TxPowerLv=3 mode=2 timeout=0"));
        assertTrue(log, log.contains("mAdvertiseConnectable=false"));
    }

    @Test
    public void stopEndsTheAdvertisementGivesTheNameBackAndTheNextStartBeginsANewOne() {
        // A name set before start lets the test check that stop restores it rather than leaving
        // the renamed value.
        adapter.setName("Phone");
        manager.GetTagid(1);
        manager.startBlueIOT();
        // The second start adds no request; stop then brings the count to zero, which shows
        // exactly one advertisement was live.
        manager.startBlueIOT();
        manager.stopBlueIOT();
        assertEquals(0, advertiser.getAdvertisementRequestCount());
        assertEquals("Phone", adapter.getName());
        manager.startBlueIOT();
        assertEquals(1, advertiser.getAdvertisementRequestCount());
    }

    @Test
    public void createAdvSettingsHoldsTheClassModeAndPowerWithTheGivenFlagAndTimeout() {
        // Mode and power are asserted as fixed values, while the flag and the 5000 ms timeout are
        // expected back as given.
        AdvertiseSettings settings = manager.createAdvSettings(true, 5000);
        assertEquals(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY, settings.getMode());
        assertEquals(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH, settings.getTxPowerLevel());
        assertTrue(settings.isConnectable());
        assertEquals(5000, settings.getTimeout());
    }

    @Test
    public void createAdvertiseDataCarriesOnlyTheIdSetLast() {
        manager.GetTagid(1);
        // The second call replaces the first; 0xaabbccddeeff fits in 48 bits, so all six bytes
        // appear in reverse order.
        manager.GetTagid(0xaabbccddeeffL);
        AdvertiseData data = manager.createAdvertiseData();
        assertEquals(1, data.getManufacturerSpecificData().size());
        assertArrayEquals(payload(0xff, 0xee, 0xdd, 0xcc, 0xbb, 0xaa),
                data.getManufacturerSpecificData().get(0x975));
    }

    @Test
    public void aNewIdReachesTheAirOnlyAfterAStopAndAStart() {
        manager.GetTagid(1);
        manager.startBlueIOT();
        // Setting id 2 while advertising and starting again leaves the first advertisement and its
        // bytes unchanged.
        manager.GetTagid(2);
        manager.startBlueIOT();
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        assertArrayEquals(payload(1, 0, 0, 0, 0, 0), onAir());
        manager.stopBlueIOT();
        // A second stop with nothing running leaves the count at zero and is expected not to
        // throw.
        manager.stopBlueIOT();
        assertEquals(0, advertiser.getAdvertisementRequestCount());
        manager.startBlueIOT();
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        assertArrayEquals(payload(2, 0, 0, 0, 0, 0), onAir());
    }

    @Test
    public void startOnAPhoneWithoutBluetoothLeStartsNothing() {
        // Only this test's manager sees the feature off; the one built in setUp goes unused here.
        shadowOf(context.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        BlueiotManager withoutBle = new BlueiotManager(context);
        withoutBle.GetTagid(1);
        withoutBle.startBlueIOT();
        assertEquals(0, advertiser.getAdvertisementRequestCount());
        // Asserting only that the name is not "test" holds whatever default name the shadow
        // adapter has.
        assertNotEquals("test", adapter.getName());
    }
}
