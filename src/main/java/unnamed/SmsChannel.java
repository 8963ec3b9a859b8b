/*
 * Sends a byte payload as numbered binary SMS parts on port 50200 and reassembles incoming parts
 * into one payload. sendPayload cuts the data into slices of up to 117 bytes, each behind a 3-byte
 * header of part index, part count and slice length. Each incoming-message notification starts a
 * thread that receives one message and files its part in the shared parts array. The first new
 * part also sets up a timer that discards everything if no new part arrives for 60 seconds.
 * Results go to SuperClass.onSmsEvent: 0 with the joined payload, 1 with an exception, 2 on
 * timeout.
 */
package unnamed;

import Main.SuperClass;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

public final class SmsChannel implements Runnable, MessageListener
{
    private MessageConnection connection;
    private byte[][] parts;
    /**
     * Handoff flag telling the next thread that checks it in run to act as the timer instead of
     * receiving.
     */
    private boolean timerPending;
    /**
     * Set from the first stored part until reassembly or timeout; the timer loop runs while it is
     * set.
     */
    private boolean awaitingParts;
    /**
     * Volatile because receiving threads push it forward while the timer thread polls it.
     */
    private volatile long deadline;
    /**
     * Set by a failed send; sendPayload clears it on entry.
     */
    public boolean failed = false;

    public SmsChannel() throws IOException {
        this.parts = (byte[][]) null;
        // With no host, this is a server connection listening on the port; an IOException leaves
        // the object unbuilt.
        this.connection = (MessageConnection) Connector.open("sms://:50200");
        this.connection.setMessageListener(this);
    }

    /**
     * Starts a timer thread only when none is waiting; otherwise moving the deadline is enough to
     * extend the current wait.
     */
    private void scheduleTimeout(long deadline) {
        this.deadline = deadline;
        if (!this.awaitingParts) {
            this.timerPending = true;
            this.awaitingParts = true;
            new Thread(this).start();
        }
    }

    public final void notifyIncomingMessage(MessageConnection connection) {
        // receive() blocks, so each notification gets its own thread and the listener callback
        // returns at once.
        new Thread(this).start();
    }

    /**
     * Always one more than the number of whole 117-byte slices: 200 bytes give 2 parts (117 + 83),
     * and exactly 117 bytes also give 2, the second empty.
     */
    public static int partCount(byte[] data) {
        int n = (data.length / 117) + 1;
        return n;
    }

    private void sendMessage(Message message) {
        try {
            this.connection.send(message);
        } catch (Exception e) {
            this.failed = true;
            SuperClass.onSmsEvent(1, e);
            return;
        }
    }

    public final void sendPayload(byte[] payload, String phone) {
        int currentPart;
        int sliceLength; 
        int partTotal;
        BinaryMessage binary;
        byte[] packet;

        this.failed = false;
        partTotal = partCount(payload);
        for (currentPart = 0; currentPart < partTotal; currentPart++) {
            // The last slice takes whatever is left, which may be zero bytes.
            sliceLength = Math.min(117, payload.length - (currentPart * 117));
            // header: part index, part count, slice length
            packet = new byte[sliceLength + 3];
            packet[0] = (byte) currentPart;
            packet[1] = (byte) partTotal;
            packet[2] = (byte) sliceLength;
            System.arraycopy(payload, currentPart * 117, packet, 3, sliceLength);
            binary = (BinaryMessage) this.connection.newMessage("binary");
            binary.setAddress(new StringBuffer().append("sms://").append(phone).append(":50200").toString());
            binary.setPayloadData(packet);
            this.sendMessage(binary);
            // Stops after the first failed part; the sent message shows only if every part went
            // out.
            if (this.failed) break;
        }

        if (!this.failed) {
            SuperClass.engine.showMessage(101, SuperClass.concat(SuperClass.sentText, SuperClass.sentTextSuffix), 0, 0);
        }
    }

    /**
     * Synchronized so receiver threads and the timer see one consistent parts array. Drops short
     * or inconsistent headers and parts whose count differs from the batch in progress.
     */
    private synchronized void receivePart(BinaryMessage message) {
        byte[] payload;
        byte[] partPayload;
        int partIndex;
        int totalParts;
        int sliceLength;
        payload = message.getPayloadData();
        if (payload == null || payload.length < 3) return;
        // Masking reads the header bytes as 0-255, matching the byte casts used when sending.
        partIndex = payload[0] & 0xFF;
        totalParts = payload[1] & 0xFF;
        sliceLength = payload[2] & 0xFF;
        if (totalParts == 0 || partIndex >= totalParts || sliceLength > payload.length - 3) return;
        partPayload = new byte[sliceLength];
        System.arraycopy(payload, 3, partPayload, 0, sliceLength);
        if (this.parts == null) {
            this.parts = new byte[totalParts][];
        } else {
            if (this.parts.length != totalParts) return;
        }

        // A duplicate part is ignored and does not extend the deadline.
        if (this.parts[partIndex] == null) {
            this.parts[partIndex] = partPayload;
            this.scheduleTimeout(System.currentTimeMillis() + 60000);
        }

        boolean received = true;
        int len = 0;
        int i = 0;
        while (i < totalParts) {
            if (this.parts[i] != null) {
                len += this.parts[i].length;
            } else {
                received = false;
            }
            i++;
        }

        // Clearing awaitingParts lets the timer loop end without reporting a timeout; parts are
        // joined in index order.
        if (received) {
            this.awaitingParts = false;
            byte[] reassembled = new byte[len];
            int j = 0;
            for (i = 0; i < this.parts.length; i++) {
                int partLen = this.parts[i].length;
                System.arraycopy(this.parts[i], 0, reassembled, j, partLen);
                j += partLen;
            }
            this.parts = (byte[][]) null;
            SuperClass.onSmsEvent(0, reassembled);
        }
    }

    public final void run() {
        boolean timer;
        synchronized (this) {
            // exactly one thread takes the timeout role set by scheduleTimeout
            timer = this.timerPending;
            this.timerPending = false;
        }
        // Any thread not chosen as timer handles exactly one incoming message and ends.
        if (!timer) {
            try {
                receivePart((BinaryMessage) this.connection.receive());
            } catch (Exception e) {
                SuperClass.onSmsEvent(1, e);
            }
            return;
        }

        // Polls once a second, so a timeout is reported up to about a second after the deadline.
        while (this.awaitingParts) {
            long currentTime = System.currentTimeMillis();
            if (currentTime < this.deadline) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            } else {
                // Locked so a part being filed at the same moment is not mixed into the reset.
                synchronized (this) {
                    this.parts = (byte[][]) null;
                    this.awaitingParts = false;
                }
                SuperClass.onSmsEvent(2, null);
                break;
            }
        }
    }
}
