/*
 * Background thread that sends a text message on request. A caller sets phoneNumber and text and
 * raises sendRequested. The loop polls every 100 ms while running is true; on each request it
 * opens a message connection on port 7500, sends the text and clears the flag, all under the
 * object's lock. Errors from opening and sending are swallowed, and incoming messages are ignored.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable, MessageListener {

    public boolean sendRequested = false;
    public MessageConnection peer;
    public String phoneNumber = "";
    public String text = "";
    public boolean running = true;
    public Thread thread = null;

    public SmsSender() {

        thread = new Thread(this);
        thread.start();
    }

    public final void run() {

        while (running) {
            // Because the check runs under this object's lock, a caller that sets number, text and
            // flag inside synchronized(this) cannot have them read halfway.
            synchronized (this) {
                if (sendRequested) {
                    this.openConnection();
                    this.sendText(phoneNumber, text);
                    sendRequested = false;
                }
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException interruptedErr) {
                ;
            }
        }
    }

    /**
     * If opening fails, peer keeps its previous value; the send that follows then fails silently
     * inside sendText.
     */
    private void openConnection() {

        try {
            // open sms connection
            peer = (MessageConnection) Connector.open("sms://:7500");
            peer.setMessageListener(this);

        } catch (Exception err) {

        }
    }

    private void sendText(String phoneNumber, String text) {

        try {
            // prepare text message
            TextMessage message = (TextMessage) peer.newMessage("text", "sms://" + phoneNumber + ":7500");
            message.setPayloadText(text);

            // send it
            peer.send(message);

        } catch (Exception err) {

            // nothing
        }
    }

    public final void notifyIncomingMessage(MessageConnection connection) {
    }
}
