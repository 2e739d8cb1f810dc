// Stand-in for Google's WebRTC library (native code that cannot load on this JVM); no media flows.
package org.webrtc;

import java.util.Map;

/**
 * One stats object. Members keep WebRTC's Java types: uint64 as BigInteger, uint32 as Long,
 * int32 as Integer.
 */
public class RTCStats {
    private final Map<String, Object> members;

    RTCStats(Map<String, Object> members) {
        this.members = members;
    }

    /**
     * Only the members exist here; WebRTC also gives each object an id, a type and a timestamp.
     */
    public Map<String, Object> getMembers() {
        return members;
    }
}
