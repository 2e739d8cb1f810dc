/*
 * Routes call audio on Android. start saves the current audio mode, speakerphone and mute state,
 * takes transient audio focus, switches to communication mode and starts Bluetooth tracking; stop
 * puts the saved values back. updateAudioDevice builds the set of available outputs from the
 * Bluetooth state and the wired-headset flag, adjusts the user's choice, picks one active device
 * by a fixed priority, sets the speakerphone to match and tells the listener. A headset-plug
 * receiver and the BluetoothManager, which is given this instance, both share this object's
 * fields. The state field pairs start with stop, so a repeated call to either does nothing.
 */
package com.milatro.common;

import app.signaling.BluetoothManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.webrtc.ThreadUtils;

public class MilatroAudioManager
{
    /**
     * Device audio is routed to now; start resets it to NONE so the first updateAudioDevice always
     * counts as a change.
     */
    public AudioDevice activeAudioDevice;
    /**
     * Set of available outputs. updateAudioDevice replaces it with a new set each time rather than
     * changing it in place, and compares the old and new sets to find changes.
     */
    public Set<AudioDevice> audioDevices;
    @Nullable
    public AudioManager audioManager;
    /**
     * Starts as "auto"; setSpeakerphoneOn sets "true" or "false". Only "true" forces the speaker
     * in updateAudioDevice, so "false" and "auto" both give the earpiece when one exists.
     */
    @Nullable
    public String speakerphoneSetting;
    @Nullable
    public AudioManagerEvents audioManagerEvents;
    @Nullable
    public AudioManager.OnAudioFocusChangeListener audioFocusListener;
    /**
     * Built only on API 26 and above; on older levels it stays null and audioFocusListener is used
     * instead.
     */
    public AudioFocusRequest audioFocusRequest;
    /**
     * savedMicrophoneMute, savedAudioMode and savedSpeakerphoneOn are read in start and written
     * back in stop.
     */
    public boolean savedMicrophoneMute;
    public final Context context;
    public final BluetoothManager bluetoothManager;
    public BroadcastReceiver headsetReceiver;
    public int savedAudioMode;
    public boolean savedSpeakerphoneOn;
    /**
     * Only UNINITIALIZED and RUNNING are ever assigned in this class.
     */
    public AudioManagerState state;
    /**
     * Set once in start by probing devices, then kept current by WiredHeadsetReceiver.
     */
    public boolean wiredHeadsetAvailable;
    /**
     * NONE means the user has no preference, which also lets Bluetooth take over when a headset is
     * available.
     */
    public AudioDevice userSelectedDevice;
    
    public MilatroAudioManager(final Context context) {
        this.savedAudioMode = 0;
        this.speakerphoneSetting = "auto";
        this.audioDevices = new HashSet<AudioDevice>();
        // The constructor and most public methods assert the main thread, so all field access
        // happens on one thread.
        ThreadUtils.checkIsOnMainThread();
        this.context = context;
        this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        this.bluetoothManager = new BluetoothManager(context, this);
        this.headsetReceiver = new WiredHeadsetReceiver();
        this.state = AudioManagerState.UNINITIALIZED;
    }
    
    public static MilatroAudioManager create(final Context context) {
        return new MilatroAudioManager(context);
    }
    
    public void start(final AudioManagerEvents audioManagerEvents) {
        ThreadUtils.checkIsOnMainThread();
        if (this.state == AudioManagerState.RUNNING) {
            return;
        }
        this.audioManagerEvents = audioManagerEvents;
        this.state = AudioManagerState.RUNNING;
        // Remember the current audio settings so stop() can restore them
        this.savedAudioMode = this.audioManager.getMode();
        this.savedSpeakerphoneOn = this.audioManager.isSpeakerphoneOn();
        this.savedMicrophoneMute = this.audioManager.isMicrophoneMute();
        boolean wiredHeadsetAvailable;
        // On API 23 and above the device list is scanned, and a USB audio device also counts as a
        // wired headset; older levels ask isWiredHeadsetOn.
        if (Build.VERSION.SDK_INT >= 23) {
            wiredHeadsetAvailable = false;
            // Look for wired headset or USB device among all audio devices
            for (final AudioDeviceInfo audioDeviceInfo : this.audioManager.getDevices(AudioManager.GET_DEVICES_ALL)) {
                if (audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_USB_DEVICE) {
                    wiredHeadsetAvailable = true;
                    break;
                }
            }
        }
        else {
            wiredHeadsetAvailable = this.audioManager.isWiredHeadsetOn();
        }
        this.wiredHeadsetAvailable = wiredHeadsetAvailable;
        // Maps the focus code to a name, for example -2 gives "AUDIOFOCUS_LOSS_TRANSIENT" and any
        // unknown code gives "AUDIOFOCUS_INVALID". Routing is not changed here.
        this.audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(final int n) {
                String s = null;
                switch (n) {
                    default: {
                        s = "AUDIOFOCUS_INVALID";
                        break;
                    }
                    case -3: {
                        s = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                        break;
                    }
                    case -2: {
                        s = "AUDIOFOCUS_LOSS_TRANSIENT";
                        break;
                    }
                    case -1: {
                        s = "AUDIOFOCUS_LOSS";
                        break;
                    }
                    case 1: {
                        s = "AUDIOFOCUS_GAIN";
                        break;
                    }
                    case 2: {
                        s = "AUDIOFOCUS_GAIN_TRANSIENT";
                        break;
                    }
                    case 3: {
                        s = "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";
                        break;
                    }
                    case 4: {
                        s = "AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE";
                        break;
                    }
                }
                final StringBuilder sb = new StringBuilder();
                sb.append("Audio focus change: ");
                sb.append(s);
            }
        };
        // The listener is passed only on the pre-26 path; the API 26 request is built without it.
        // stop must release focus through the same API, using the same listener or request object.
        if (Build.VERSION.SDK_INT < 26) {
            this.audioManager.requestAudioFocus(this.audioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        else {
            this.audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).build();
            this.audioManager.requestAudioFocus(this.audioFocusRequest);
        }
        // Switched only after the original mode was saved, so stop can restore it.
        this.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (this.audioManager.isMicrophoneMute()) {
            this.audioManager.setMicrophoneMute(false);
        }
        this.activeAudioDevice = AudioDevice.NONE;
        this.userSelectedDevice = AudioDevice.NONE;
        // With the old set empty, the new set (which always holds the speaker or the wired
        // headset) differs from it, so the listener is always notified on start.
        this.audioDevices.clear();
        // Bluetooth is started before the first updateAudioDevice so its state is set when the
        // device is chosen.
        this.bluetoothManager.start();
        this.updateAudioDevice();
        this.context.registerReceiver(this.headsetReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));
    }
    
    public void stop() {
        ThreadUtils.checkIsOnMainThread();
        if (this.state != AudioManagerState.RUNNING) {
            return;
        }
        // The receiver is unregistered before settings are restored, so a late plug event cannot
        // route audio again after stop.
        this.state = AudioManagerState.UNINITIALIZED;
        this.context.unregisterReceiver(this.headsetReceiver);
        this.bluetoothManager.stop();
        this.applySpeakerphone(this.savedSpeakerphoneOn);
        final boolean savedMicrophoneMute = this.savedMicrophoneMute;
        if (this.audioManager.isMicrophoneMute() != savedMicrophoneMute) {
            this.audioManager.setMicrophoneMute(savedMicrophoneMute);
        }
        this.audioManager.setMode(this.savedAudioMode);
        if (Build.VERSION.SDK_INT < 26) {
            this.audioManager.abandonAudioFocus(this.audioFocusListener);
        }
        else {
            // The focus objects are cleared only after this, because both release calls need them.
            this.audioManager.abandonAudioFocusRequest(this.audioFocusRequest);
        }
        this.audioFocusListener = null;
        this.audioManagerEvents = null;
        this.audioFocusRequest = null;
    }
    
    public void selectAudioDevice(final AudioDevice userSelectedDevice) {
        ThreadUtils.checkIsOnMainThread();
        this.audioDevices.contains(userSelectedDevice);
        // The choice is stored as given; updateAudioDevice adjusts it, for example WIRED_HEADSET
        // becomes SPEAKER_PHONE when no headset is plugged in.
        this.userSelectedDevice = userSelectedDevice;
        this.updateAudioDevice();
    }
    
    public Set<AudioDevice> getAudioDevices() {
        ThreadUtils.checkIsOnMainThread();
        // Callers get a read-only copy, so they cannot change the internal set and later updates
        // do not show through it.
        return Collections.unmodifiableSet(new HashSet<AudioDevice>(this.audioDevices));
    }
    
    public AudioDevice getSelectedAudioDevice() {
        ThreadUtils.checkIsOnMainThread();
        return this.activeAudioDevice;
    }
    
    /**
     * Does not check the thread and works before start; the next updateAudioDevice also follows a
     * "true" setting.
     */
    public void setSpeakerphoneOn(final boolean on) {
        if (on) {
            this.speakerphoneSetting = "true";
        }
        else {
            this.speakerphoneSetting = "false";
        }
        final AudioManager audioManager = this.audioManager;
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(on);
        }
    }
    
    public void updateAudioDevice() {
        ThreadUtils.checkIsOnMainThread();
        // Bluetooth state is refreshed only when SCO is neither connected nor connecting, so an
        // active or starting link is left alone.
        if (this.bluetoothManager.getState() == BluetoothManager.BluetoothState.HEADSET_AVAILABLE || this.bluetoothManager.getState() == BluetoothManager.BluetoothState.HEADSET_UNAVAILABLE || this.bluetoothManager.getState() == BluetoothManager.BluetoothState.SCO_DISCONNECTING) {
            this.bluetoothManager.refresh();
        }
        final HashSet<AudioDevice> set = new HashSet<AudioDevice>();
        if (this.bluetoothManager.getState() == BluetoothManager.BluetoothState.SCO_CONNECTED || this.bluetoothManager.getState() == BluetoothManager.BluetoothState.SCO_CONNECTING || this.bluetoothManager.getState() == BluetoothManager.BluetoothState.HEADSET_AVAILABLE) {
            set.add(AudioDevice.BLUETOOTH);
        }
        // A wired headset takes the place of both the speaker and the earpiece in the set.
        if (this.wiredHeadsetAvailable) {
            set.add(AudioDevice.WIRED_HEADSET);
        }
        else {
            set.add(AudioDevice.SPEAKER_PHONE);
            // The earpiece is listed only on devices with the telephony feature, so a tablet
            // without it gets only the speaker.
            if (this.context.getPackageManager().hasSystemFeature("android.hardware.telephony")) {
                set.add(AudioDevice.EARPIECE);
            }
        }
        boolean audioDeviceSetUpdated = false;
        if (!this.audioDevices.equals(set)) {
            audioDeviceSetUpdated = true;
        }
        this.audioDevices = set;
        // The choice is adjusted to what is present. For example, choosing SPEAKER_PHONE and then
        // plugging in a headset turns the choice into WIRED_HEADSET.
        if (this.bluetoothManager.getState() == BluetoothManager.BluetoothState.HEADSET_UNAVAILABLE && this.userSelectedDevice == AudioDevice.BLUETOOTH) {
            this.userSelectedDevice = AudioDevice.NONE;
        }
        if (this.wiredHeadsetAvailable && this.userSelectedDevice == AudioDevice.SPEAKER_PHONE) {
            this.userSelectedDevice = AudioDevice.WIRED_HEADSET;
        }
        if (!this.wiredHeadsetAvailable && this.userSelectedDevice == AudioDevice.WIRED_HEADSET) {
            this.userSelectedDevice = AudioDevice.SPEAKER_PHONE;
        }
        // Bluetooth audio is wanted but not yet running
        final boolean needBluetoothAudioStart = this.bluetoothManager.getState() == BluetoothManager.BluetoothState.HEADSET_AVAILABLE && (this.userSelectedDevice == AudioDevice.NONE || this.userSelectedDevice == AudioDevice.BLUETOOTH);
        // Bluetooth audio is running but another device was selected
        final boolean needBluetoothAudioStop = (this.bluetoothManager.getState() == BluetoothManager.BluetoothState.SCO_CONNECTED || this.bluetoothManager.getState() == BluetoothManager.BluetoothState.SCO_CONNECTING) && this.userSelectedDevice != AudioDevice.NONE && this.userSelectedDevice != AudioDevice.BLUETOOTH;
        if (this.bluetoothManager.getState() != BluetoothManager.BluetoothState.HEADSET_AVAILABLE && this.bluetoothManager.getState() != BluetoothManager.BluetoothState.SCO_CONNECTING) {
            this.bluetoothManager.getState();
        }
        // Stops SCO when it is active and the user chose a device other than Bluetooth, then
        // refreshes so the state below reflects the stop.
        if (needBluetoothAudioStop) {
            this.bluetoothManager.stopSco();
            this.bluetoothManager.refresh();
        }
        if (needBluetoothAudioStart && !needBluetoothAudioStop && !this.bluetoothManager.hasBluetoothConnection()) {
            // set is the same object as audioDevices since the assignment above, so this removal
            // also changes the stored set and what the listener receives.
            set.remove(AudioDevice.BLUETOOTH);
            audioDeviceSetUpdated = true;
        }
        AudioDevice audioDevice;
        // Priority: connected Bluetooth SCO, then wired headset, then speaker if the setting is
        // "true" or there is no earpiece, otherwise earpiece.
        if (this.bluetoothManager.getState() == BluetoothManager.BluetoothState.SCO_CONNECTED) {
            audioDevice = AudioDevice.BLUETOOTH;
        }
        else if (this.wiredHeadsetAvailable) {
            audioDevice = AudioDevice.WIRED_HEADSET;
        }
        else if ((this.speakerphoneSetting != null && this.speakerphoneSetting.equals("true")) || !set.contains(AudioDevice.EARPIECE)) {
            audioDevice = AudioDevice.SPEAKER_PHONE;
        }
        else {
            audioDevice = AudioDevice.EARPIECE;
        }
        // The speaker is toggled and the listener called only when the device or the set changed.
        // All four routed devices other than the speaker turn the speakerphone off.
        if (audioDevice != this.activeAudioDevice || audioDeviceSetUpdated) {
            switch (audioDevice) {
                case SPEAKER_PHONE:
                    this.applySpeakerphone(true);
                    break;
                case WIRED_HEADSET:
                    this.applySpeakerphone(false);
                    break;
                case EARPIECE:
                    this.applySpeakerphone(false);
                    break;
                case BLUETOOTH:
                    this.applySpeakerphone(false);
                    break;
                default:
                    break;
            }
            this.activeAudioDevice = audioDevice;
            // Read into a local variable; the field is null after stop, and then no callback is
            // made.
            final AudioManagerEvents audioManagerEvents = this.audioManagerEvents;
            if (audioManagerEvents != null) {
                audioManagerEvents.onAudioDeviceChanged(this.activeAudioDevice, this.audioDevices);
            }
        }
    }
    
    /**
     * Calls setSpeakerphoneOn only when the value differs from the current one, so repeated
     * routing makes no extra calls.
     */
    public final void applySpeakerphone(final boolean on) {
        if (this.audioManager.isSpeakerphoneOn() == on) {
            return;
        }
        this.audioManager.setSpeakerphoneOn(on);
    }
    
    /**
     * PREINITIALIZED is never assigned in this class; start and stop check only for RUNNING.
     */
    public enum AudioManagerState
    {
        UNINITIALIZED, 
        PREINITIALIZED, 
        RUNNING;
    }
    
    public enum AudioDevice
    {
        SPEAKER_PHONE, 
        WIRED_HEADSET, 
        EARPIECE, 
        BLUETOOTH, 
        NONE;
    }
    
    private class WiredHeadsetReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The "state" extra is 1 when a headset is plugged in; a missing extra defaults to 0
            // and counts as unplugged.
            MilatroAudioManager.this.wiredHeadsetAvailable = (intent.getIntExtra("state", 0) == 1);
            MilatroAudioManager.this.updateAudioDevice();
        }
    }
    
    public interface AudioManagerEvents
    {
        /**
         * Gets the active device and the full set of available devices after each change.
         */
        void onAudioDeviceChanged(final AudioDevice selectedAudioDevice, final Set<AudioDevice> availableAudioDevices);
    }
}
