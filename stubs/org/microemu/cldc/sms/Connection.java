// Stand-in for the phone network's SMS service (JSR-120 "sms:" connections). MicroEmulator looks up
// org.microemu.cldc.<scheme>.Connection; the one in microemu-jsr-120 does nothing, so this class,
// placed before that jar on the classpath, delivers binary messages between program instances on
// this machine: one inbox folder per phone number under -Dsms.spool (default
// ${java.io.tmpdir}/sms-spool); the instance's own number comes from -Dsms.number.
// Only what unnamed/SmsChannel.java uses is real.
package org.microemu.cldc.sms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation, Runnable {

    private static final long POLL_MILLIS = 200;

    private String ownNumber;
    private File inbox;                             // null: no own number, nothing to receive
    private final Vector<String> queue = new Vector<String>();      // inbox file names seen, not yet received
    private final Hashtable<String, String> seen = new Hashtable<String, String>();
    private MessageListener listener;
    private Thread watcher;
    private boolean closed;

    public static File spool() {
        String dir = System.getProperty("sms.spool");
        if (dir == null || dir.length() == 0) {
            dir = new File(System.getProperty("java.io.tmpdir"), "sms-spool").getPath();
        }
        return new File(dir);
    }

    /** "sms://5550002:50200" -> "5550002"; "sms://:50200" -> "". */
    static String numberOf(String url) {
        String s = url;
        if (s.startsWith("sms://")) {
            s = s.substring(6);
        }
        int colon = s.indexOf(':');
        return colon < 0 ? s : s.substring(0, colon);
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        ownNumber = System.getProperty("sms.number");
        if (ownNumber != null && ownNumber.length() > 0) {
            inbox = new File(spool(), ownNumber);
            if (!inbox.isDirectory() && !inbox.mkdirs()) {
                throw new IOException("SMS: cannot create inbox " + inbox);
            }
        }
        return this;
    }

    /**
     * The type argument is ignored and every message is a binary one, unlike JSR-120, which gives
     * a TextMessage for the text type and rejects unknown types with IllegalArgumentException.
     */
    public Message newMessage(String type) {
        return new Binary(null);
    }

    public Message newMessage(String type, String address) {
        return new Binary(address);
    }

    /**
     * Always 1 whatever the message, unlike JSR-120, which counts the segments the message would
     * need and gives 0 when it cannot be sent.
     */
    public int numberOfSegments(Message message) {
        return 1;
    }

    public void send(Message message) throws IOException, InterruptedIOException {
        checkOpen();
        String number = numberOf(message.getAddress());
        File to = new File(spool(), number);
        if (number.length() == 0 || !to.isDirectory()) {
            throw new IOException("SMS: no subscriber " + number);
        }
        byte[] data = ((BinaryMessage) message).getPayloadData();
        File tmp = File.createTempFile("part", ".tmp", to);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp));
        try {
            out.writeUTF(ownNumber == null ? "" : ownNumber);
            out.writeInt(data == null ? 0 : data.length);
            if (data != null) {
                out.write(data);
            }
        } finally {
            out.close();
        }
        // the rename makes the message appear whole; the time prefix keeps the inbox in order
        String stamp = "000000000000000" + System.currentTimeMillis();
        File done = new File(to, stamp.substring(stamp.length() - 15) + "-" + tmp.getName() + ".sms");
        if (!tmp.renameTo(done)) {
            tmp.delete();
            throw new IOException("SMS: delivery to " + number + " failed");
        }
    }

    public Message receive() throws IOException, InterruptedIOException {
        String name;
        while (true) {
            synchronized (this) {
                checkOpen();
                if (queue.isEmpty() && listener == null) {
                    poll();
                }
                if (!queue.isEmpty()) {
                    name = queue.elementAt(0);
                    queue.removeElementAt(0);
                    break;
                }
                try {
                    wait(POLL_MILLIS);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException("SMS: receive interrupted");
                }
            }
        }
        File file = new File(inbox, name);
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        Binary message;
        try {
            String from = in.readUTF();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            message = new Binary("sms://" + from + ":50200");
            message.setPayloadData(data);
        } finally {
            in.close();
        }
        file.delete();
        synchronized (this) {
            seen.remove(name);
        }
        return message;
    }

    /** Moves new inbox files into the queue; returns how many. Caller holds the lock. */
    private int poll() {
        if (inbox == null) {
            return 0;
        }
        String[] names = inbox.list();
        if (names == null) {
            return 0;
        }
        Arrays.sort(names);
        int added = 0;
        for (int i = 0; i < names.length; i++) {
            if (names[i].endsWith(".sms") && !seen.containsKey(names[i])) {
                seen.put(names[i], names[i]);
                queue.addElement(names[i]);
                added++;
            }
        }
        if (added > 0) {
            notifyAll();
        }
        return added;
    }

    public synchronized void setMessageListener(MessageListener l) throws IOException {
        checkOpen();
        listener = l;
        if (l != null && watcher == null) {
            watcher = new Thread(this, "sms-watcher");
            watcher.setDaemon(true);
            watcher.start();
        }
    }

    /** Watcher: one notifyIncomingMessage per new inbox message while a listener is set. */
    public void run() {
        while (true) {
            MessageListener l;
            int added;
            synchronized (this) {
                if (closed) {
                    watcher = null;
                    return;
                }
                l = listener;
                added = l == null ? 0 : poll();
            }
            for (int i = 0; i < added; i++) {
                l.notifyIncomingMessage(this);
            }
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public synchronized void close() throws IOException {
        closed = true;
        listener = null;
        notifyAll();
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("SMS: connection closed");
        }
    }

    /** The one message kind SmsChannel uses. */
    static final class Binary implements BinaryMessage {
        private String address;
        private byte[] payload;
        /**
         * The timestamp is set when the object is created, so an outgoing message has one as well,
         * unlike JSR-120, where it may be null when not set.
         */
        private final Date timestamp = new Date();

        Binary(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public byte[] getPayloadData() {
            return payload;
        }

        public void setPayloadData(byte[] data) {
            payload = data;
        }
    }
}
