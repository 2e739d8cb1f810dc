/*
 * Ignores every packet it is given, since handle has an empty body.
 */
package a.b.e.event;

import app.protocol.ServicePacket;

import com.milatro.MilatroClient;

public class NoOpEventHandler extends MessageHandler {

    @Override
    public void handle(MilatroClient client, ServicePacket packet) {
    }
}
