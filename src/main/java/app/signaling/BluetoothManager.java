/*
 * Keeps a small Bluetooth state machine that MilatroAudioManager reads when it picks an audio
 * device. start() moves from UNINITIALIZED to HEADSET_UNAVAILABLE and asks for the proxy.
 * refresh() picks HEADSET_AVAILABLE or HEADSET_UNAVAILABLE from the proxy's connected devices.
 * hasBluetoothConnection() moves to SCO_CONNECTING, the audio broadcast moves to SCO_CONNECTED,
 * and stopSco() moves to SCO_DISCONNECTING. The proxy callbacks and the receiver change headset,
 * state and scoFailed, then call updateAudioDevice so routing follows. scoFailed is shared between
 * the receiver and hasBluetoothConnection, and only start() or a headset connect broadcast clears
 * it.
 */
package app.signaling;

import com.milatro.common.MilatroAudioManager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Tracks the Bluetooth headset and its SCO audio for MilatroAudioManager. The headset comes from
 * the adapter's HEADSET profile proxy; its connection and audio broadcasts move the state and then
 * ask the audio manager to route again. Runs on the main thread, as MilatroAudioManager does.
 */
public class BluetoothManager
{
    public final Context context;
    public final MilatroAudioManager milatroAudioManager;
    public final AudioManager audioManager;
    /**
     * Null until start(), and it stays null on a device without Bluetooth; stop() reaches it only
     * when headset is set, and headset can only be set after a non-null adapter asked for the
     * proxy.
     */
    public BluetoothAdapter adapter;
    /**
     * Set only by the proxy callback: null before the proxy connects, after it disconnects and
     * after stop().
     */
    public BluetoothHeadset headset;
    public BluetoothState state;
    // Set when SCO audio dropped or never came up; no new SCO start until the headset connects again.
    public boolean scoFailed;
    public final BroadcastReceiver headsetReceiver;
    public final BluetoothProfile.ServiceListener serviceListener;

    public BluetoothManager(final Context context, final MilatroAudioManager milatroAudioManager) {
        this.context = context;
        this.milatroAudioManager = milatroAudioManager;
        this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        this.state = BluetoothState.UNINITIALIZED;
        // One listener is built here and reused by every start(); getProfileProxy answers on it
        // later, so headset is still null right after start().
        this.serviceListener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(final int profile, final BluetoothProfile proxy) {
                BluetoothManager.this.headset = (BluetoothHeadset)proxy;
                BluetoothManager.this.milatroAudioManager.updateAudioDevice();
            }

            @Override
            public void onServiceDisconnected(final int profile) {
                // stopSco runs while the headset is still known, so a SCO link started here is
                // switched off before routing is asked again with no headset.
                BluetoothManager.this.stopSco();
                BluetoothManager.this.headset = null;
                BluetoothManager.this.milatroAudioManager.updateAudioDevice();
            }
        };
        this.headsetReceiver = new HeadsetReceiver();
    }

    public BluetoothState getState() {
        return this.state;
    }

    /**
     * Registers for the headset broadcasts and asks for the HEADSET profile proxy; the headset
     * counts once the proxy is connected. A device without Bluetooth, or an app without the
     * Bluetooth permission, stays HEADSET_UNAVAILABLE.
     */
    public void start() {
        // Every start clears scoFailed, so a SCO failure from an earlier run does not block SCO in
        // this one.
        this.state = BluetoothState.HEADSET_UNAVAILABLE;
        this.scoFailed = false;
        final IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        // stop() always unregisters, so each stop() must follow a start(); Android throws
        // IllegalArgumentException for a receiver that is not registered.
        this.context.registerReceiver(this.headsetReceiver, filter);
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        if (this.adapter != null) {
            try {
                // Returns at once; onServiceConnected sets headset later and asks
                // MilatroAudioManager to route again.
                this.adapter.getProfileProxy(this.context, this.serviceListener, BluetoothProfile.HEADSET);
            }
            catch (final SecurityException e) {
                // No Bluetooth permission: no headset proxy.
            }
        }
    }

    /**
     * Stops SCO audio, unregisters and releases the profile proxy.
     */
    public void stop() {
        this.context.unregisterReceiver(this.headsetReceiver);
        this.stopSco();
        if (this.headset != null) {
            // The proxy is closed through the same adapter that opened it.
            this.adapter.closeProfileProxy(BluetoothProfile.HEADSET, this.headset);
            this.headset = null;
        }
        this.state = BluetoothState.UNINITIALIZED;
    }

    /**
     * Reads the headset state from the profile: HEADSET_AVAILABLE while a headset is connected.
     * Any SCO state is replaced, so callers refresh only when SCO is not running or is stopping.
     */
    public void refresh() {
        // Example: with the proxy connected and one headset on the line, the state becomes
        // HEADSET_AVAILABLE; with the proxy not yet connected, headset is null and the state is
        // HEADSET_UNAVAILABLE, even if a headset is on.
        if (this.headset != null && !this.headset.getConnectedDevices().isEmpty()) {
            this.state = BluetoothState.HEADSET_AVAILABLE;
        }
        else {
            this.state = BluetoothState.HEADSET_UNAVAILABLE;
        }
    }

    /**
     * Called while HEADSET_AVAILABLE: starts SCO audio toward the headset and returns true, or
     * returns false when SCO audio failed or dropped since the headset connected. SCO_CONNECTED
     * follows on the headset's audio broadcast.
     */
    public boolean hasBluetoothConnection() {
        // Once scoFailed is set, every call returns here until the headset reconnects or start()
        // runs, so a SCO drop does not turn into a new SCO start on the next routing pass.
        if (this.scoFailed) {
            return false;
        }
        // The state moves before SCO is started, because the receiver accepts an audio-connected
        // broadcast only while the state is SCO_CONNECTING.
        this.state = BluetoothState.SCO_CONNECTING;
        this.audioManager.startBluetoothSco();
        this.audioManager.setBluetoothScoOn(true);
        return true;
    }

    /**
     * Stops SCO audio if it is running or starting; the state is SCO_DISCONNECTING until refresh.
     */
    public void stopSco() {
        // In any other state SCO was not started here, so calling stopSco twice, or before start,
        // does nothing.
        if (this.state != BluetoothState.SCO_CONNECTING && this.state != BluetoothState.SCO_CONNECTED) {
            return;
        }
        this.audioManager.stopBluetoothSco();
        this.audioManager.setBluetoothScoOn(false);
        // The state stays SCO_DISCONNECTING until refresh() reads the headset again; in this state
        // the receiver ignores audio-disconnected broadcasts.
        this.state = BluetoothState.SCO_DISCONNECTING;
    }

    /**
     * Only the SCO_ states mean SCO was started here; refresh() always sets one of the HEADSET_
     * states.
     */
    public enum BluetoothState
    {
        UNINITIALIZED,
        HEADSET_UNAVAILABLE,
        HEADSET_AVAILABLE,
        SCO_DISCONNECTING,
        SCO_CONNECTING,
        SCO_CONNECTED;
    }

    private class HeadsetReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Both actions carry EXTRA_STATE; a broadcast without it reads as STATE_DISCONNECTED.
            final int extraState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                // A headset connecting gets a fresh SCO attempt; one leaving takes SCO with it.
                if (extraState == BluetoothProfile.STATE_CONNECTED) {
                    BluetoothManager.this.scoFailed = false;
                }
                else if (extraState == BluetoothProfile.STATE_DISCONNECTED) {
                    BluetoothManager.this.stopSco();
                }
                else {
                    // Connecting and disconnecting steps change nothing, so routing is not asked
                    // again for them.
                    return;
                }
            }
            else if (extraState == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                // An audio-connected broadcast counts only after hasBluetoothConnection; SCO
                // brought up by anything else leaves the state alone.
                if (BluetoothManager.this.state != BluetoothState.SCO_CONNECTING) {
                    return;
                }
                BluetoothManager.this.state = BluetoothState.SCO_CONNECTED;
            }
            else if (extraState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                // Only a drop of SCO that this manager started or runs counts; a drop after
                // stopSco is already handled.
                if (BluetoothManager.this.state != BluetoothState.SCO_CONNECTING && BluetoothManager.this.state != BluetoothState.SCO_CONNECTED) {
                    return;
                }
                // The flag is set before stopSco, so the route update below does not start SCO
                // again for the same headset.
                BluetoothManager.this.scoFailed = true;
                BluetoothManager.this.stopSco();
            }
            else {
                return;
            }
            // Every handled broadcast ends here, after state and scoFailed are settled, so routing
            // sees the new values.
            BluetoothManager.this.milatroAudioManager.updateAudioDevice();
        }
    }
}
