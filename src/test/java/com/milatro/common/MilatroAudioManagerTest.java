/*
 * Drives MilatroAudioManager as a calling app would under Robolectric. start() is followed by user
 * choices, wired and Bluetooth broadcasts, and stop(). Every routing update reaches the start
 * listener, which records it as the active device followed by the offered devices. EnumSet.copyOf
 * orders the devices by enum declaration, so the strings are stable. The broadcast helpers idle
 * the main looper after sending, which lets the manager's receivers run before the next assertion.
 * Bluetooth is available only after startWithHeadsetProfile registers a headset profile proxy.
 * Without it, the manager reports the headset as unavailable.
 */
package com.milatro.common;

import static android.os.Looper.getMainLooper;
import static com.milatro.common.MilatroAudioManager.AudioDevice.BLUETOOTH;
import static com.milatro.common.MilatroAudioManager.AudioDevice.EARPIECE;
import static com.milatro.common.MilatroAudioManager.AudioDevice.NONE;
import static com.milatro.common.MilatroAudioManager.AudioDevice.SPEAKER_PHONE;
import static com.milatro.common.MilatroAudioManager.AudioDevice.WIRED_HEADSET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import app.signaling.BluetoothManager;

import com.milatro.common.MilatroAudioManager.AudioDevice;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowBluetoothHeadset;

/**
 * Audio routing as a calling app drives it: start, user choices, headset broadcasts, stop.
 */
@RunWith(RobolectricTestRunner.class)
public class MilatroAudioManagerTest {

    private Application app;
    private AudioManager audio;
    private BluetoothHeadset headset;
    private BluetoothDevice device;
    private MilatroAudioManager manager;
    /** Each onAudioDeviceChanged as "ACTIVE [devices]". */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The telephony feature is what makes an earpiece available. The priority test switches it
        // off to remove the earpiece.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.telephony", true);
        // This headset only takes effect when it is registered as the HEADSET profile proxy, which
        // connectHeadset and the removal steps rely on.
        headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // The one remote device that the headset shadow gains and loses.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // A fresh manager that has not been started, so a test can change its settings before
        // start(), as the priority test does with the speaker.
        manager = MilatroAudioManager.create(app);
    }

    private void start() {
        manager.start((active, devices) -> events.add(active + " " + EnumSet.copyOf(devices)));
    }

    /** Without this, the app holds no Bluetooth permission and getProfileProxy throws. */
    private void startWithHeadsetProfile() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        start();
    }

    private String lastEvent() {
        // Returns null before the first update.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    private void plugWired(int state) {
        // State 1 means plugged and 0 means unplugged. idle() delivers the broadcast to the
        // receiver before returning.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        shadowOf(getMainLooper()).idle();
    }

    private void bluetooth(String action, int state) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothProfile.EXTRA_STATE, state));
        shadowOf(getMainLooper()).idle();
    }

    private void connectHeadset() {
        ((ShadowBluetoothHeadset) Shadow.extract(headset)).addConnectedDevice(device);
        bluetooth(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_CONNECTED);
    }

    @Test
    public void startTakesFocusAndModeAndStopRestoresThem() {
        audio.setMode(AudioManager.MODE_NORMAL);
        audio.setMicrophoneMute(true);
        audio.setSpeakerphoneOn(true);

        start();

        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isMicrophoneMute());
        assertFalse(audio.isSpeakerphoneOn());
        // Exactly one update at start. The earpiece is active because there is no headset and the
        // speaker is off.
        assertEquals(List.of("EARPIECE [SPEAKER_PHONE, EARPIECE]"), events);
        assertEquals(EnumSet.of(SPEAKER_PHONE, EARPIECE), manager.getAudioDevices());
        // No Bluetooth permission here: no headset, and stop() below still works.
        assertEquals(BluetoothManager.BluetoothState.HEADSET_UNAVAILABLE, manager.bluetoothManager.getState());

        manager.stop();

        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(audio.isMicrophoneMute());
        assertTrue(audio.isSpeakerphoneOn());
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
        // Broadcasts after stop reach nobody.
        plugWired(1);
        // Still only the start event, because stop() unregistered the receivers.
        assertEquals(1, events.size());
    }

    @Test
    public void wiredHeadsetPluggedAndUnplugged() {
        start();

        plugWired(1);
        assertEquals("WIRED_HEADSET [WIRED_HEADSET]", lastEvent());

        plugWired(0);
        assertEquals("EARPIECE [SPEAKER_PHONE, EARPIECE]", lastEvent());
        // Three updates: start, plug and unplug.
        assertEquals(3, events.size());
    }

    @Test
    public void setSpeakerphoneOnTurnsTheSpeakerOnAndRoutesThereOnTheNextUpdate() {
        start();

        // The choice alone does not route: only the speaker setting does.
        manager.selectAudioDevice(SPEAKER_PHONE);
        manager.setSpeakerphoneOn(true);
        assertTrue(audio.isSpeakerphoneOn());
        // Turning the speaker on changes the AudioManager only and sends no update. The next
        // selectAudioDevice call then routes to the speaker.
        assertEquals(1, events.size());

        manager.selectAudioDevice(SPEAKER_PHONE);
        assertEquals("SPEAKER_PHONE [SPEAKER_PHONE, EARPIECE]", lastEvent());

        manager.setSpeakerphoneOn(false);
        manager.selectAudioDevice(EARPIECE);
        assertEquals("EARPIECE [SPEAKER_PHONE, EARPIECE]", lastEvent());
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void bluetoothHeadsetScoConnectedAndLost() {
        startWithHeadsetProfile();

        // A connected headset is offered and its SCO audio is started at once.
        connectHeadset();
        // Connecting the headset adds BLUETOOTH and starts SCO, but the earpiece stays active
        // until the audio-connected broadcast arrives.
        assertEquals("EARPIECE [SPEAKER_PHONE, EARPIECE, BLUETOOTH]", lastEvent());
        assertTrue(audio.isBluetoothScoOn());

        bluetooth(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED, BluetoothHeadset.STATE_AUDIO_CONNECTED);
        assertEquals("BLUETOOTH [SPEAKER_PHONE, EARPIECE, BLUETOOTH]", lastEvent());
        assertEquals(BLUETOOTH, manager.getSelectedAudioDevice());

        // Lost SCO audio is not restarted: Bluetooth leaves the list until the headset connects again.
        bluetooth(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
        assertEquals("EARPIECE [SPEAKER_PHONE, EARPIECE]", lastEvent());
        assertFalse(audio.isBluetoothScoOn());

        connectHeadset();
        assertEquals("EARPIECE [SPEAKER_PHONE, EARPIECE, BLUETOOTH]", lastEvent());
        assertTrue(audio.isBluetoothScoOn());
    }

    @Test
    public void selectingAnotherDeviceStopsBluetoothAudioAndSelectingBluetoothRestartsIt() {
        startWithHeadsetProfile();
        connectHeadset();
        bluetooth(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED, BluetoothHeadset.STATE_AUDIO_CONNECTED);

        manager.selectAudioDevice(EARPIECE);
        assertEquals("EARPIECE [SPEAKER_PHONE, EARPIECE, BLUETOOTH]", lastEvent());
        assertFalse(audio.isBluetoothScoOn());
        // The late audio broadcast of that stop changes nothing.
        int count = events.size();
        bluetooth(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
        // The manager stopped SCO itself, so the matching disconnect broadcast produces no update.
        assertEquals(count, events.size());

        manager.selectAudioDevice(BLUETOOTH);
        assertTrue(audio.isBluetoothScoOn());
        bluetooth(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED, BluetoothHeadset.STATE_AUDIO_CONNECTED);
        assertEquals("BLUETOOTH [SPEAKER_PHONE, EARPIECE, BLUETOOTH]", lastEvent());
    }

    @Test
    public void priorityIsBluetoothThenWiredThenSpeakerSettingThenEarpiece() {
        // A headset found at start counts as plugged.
        shadowOf(audio).setInputDevices(List.of(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        manager.setSpeakerphoneOn(true);
        startWithHeadsetProfile();
        assertEquals("WIRED_HEADSET [WIRED_HEADSET]", lastEvent());

        connectHeadset();
        bluetooth(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED, BluetoothHeadset.STATE_AUDIO_CONNECTED);
        // Bluetooth audio outranks the wired headset.
        assertEquals("BLUETOOTH [WIRED_HEADSET, BLUETOOTH]", lastEvent());

        // Headset leaving takes SCO with it; wired wins over the speaker setting.
        ((ShadowBluetoothHeadset) Shadow.extract(headset)).removeDevice(device);
        bluetooth(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("WIRED_HEADSET [WIRED_HEADSET]", lastEvent());
        assertFalse(audio.isBluetoothScoOn());

        plugWired(0);
        // Once wired is gone, the speaker setting left on from before start wins over the
        // earpiece.
        assertEquals("SPEAKER_PHONE [SPEAKER_PHONE, EARPIECE]", lastEvent());

        // Without an earpiece the speaker is used whatever the setting.
        manager.setSpeakerphoneOn(false);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.telephony", false);
        // Dropping the feature sends no broadcast, so the update is triggered directly.
        manager.updateAudioDevice();
        assertEquals("SPEAKER_PHONE [SPEAKER_PHONE]", lastEvent());
    }

    @Test
    public void aChoiceThatIsNoLongerThereIsCorrected() {
        startWithHeadsetProfile();
        manager.selectAudioDevice(WIRED_HEADSET);
        assertEquals(SPEAKER_PHONE, manager.userSelectedDevice);
        plugWired(1);
        assertEquals(WIRED_HEADSET, manager.userSelectedDevice);
        plugWired(0);
        assertEquals(SPEAKER_PHONE, manager.userSelectedDevice);

        connectHeadset();
        manager.selectAudioDevice(BLUETOOTH);
        ((ShadowBluetoothHeadset) Shadow.extract(headset)).removeDevice(device);
        bluetooth(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(NONE, manager.userSelectedDevice);
        assertEquals("EARPIECE [SPEAKER_PHONE, EARPIECE]", lastEvent());
    }
}
