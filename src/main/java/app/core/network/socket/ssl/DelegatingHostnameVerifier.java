/*
 * Rejects a null hostname or session outright, and otherwise hands the check to the platform's
 * default HTTPS hostname verifier.
 */
package app.core.network.socket.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class DelegatingHostnameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(final String hostname, final SSLSession session) {
        // Returning false here keeps a null argument from reaching the default verifier.
        if (hostname == null || session == null) {
            return false;
        }
        // Uses the platform's standard hostname check
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
