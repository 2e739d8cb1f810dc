/*
 * Parses the JSON of an acknowledgement packet and does nothing more with it.
 */
package a.b.e.event;

import app.protocol.ServicePacket;

import com.milatro.MilatroClient;

public class AckHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        packet.parseJson();
    }
}
