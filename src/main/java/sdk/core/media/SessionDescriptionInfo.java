/*
 * Pairs an SDP text with its kind, offer, provisional answer or answer, as two final values fixed
 * at construction.
 */
package sdk.core.media;

/**
 * A session description as the SDK carries it, apart from WebRTC's own SessionDescription.
 */
public class SessionDescriptionInfo {
    public enum SdpType {
        OFFER, PRANSWER, ANSWER
    }

    public final SdpType type;
    public final String sdp;

    public SessionDescriptionInfo(SdpType type, String sdp) {
        this.type = type;
        this.sdp = sdp;
    }
}
