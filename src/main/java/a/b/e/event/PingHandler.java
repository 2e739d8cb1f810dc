/*
 * Answers every server ping with a new PING packet. The incoming packet is not read, and nothing
 * is sent when the client has no connection worker.
 */
package a.b.e.event;

import app.protocol.RequestType;
import app.protocol.ServicePacket;

import com.milatro.MilatroClient;

public class PingHandler extends MessageHandler {
    @Override
    public void handle(MilatroClient milatroClient, ServicePacket packet) {
        ServicePacket response = new ServicePacket(RequestType.PING);
        if (milatroClient.getConnectionWorker() != null) {
            milatroClient.getConnectionWorker().send(response);
        }
    }
}
