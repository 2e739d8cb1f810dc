/*
 * Holds an ICE candidate as three final values, the media id, m-line index and candidate line,
 * fixed at construction.
 */
package sdk.core.media;

/**
 * An ICE candidate as the SDK carries it, apart from WebRTC's own IceCandidate.
 */
public class IceCandidateData {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidateData(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
