/*
 * Tests the schedule-exchange screens with both radio paths: Bluetooth to a second emulated phone
 * and SMS through a spool folder that stands in for the network. boot() brings up the BlueCove
 * emulator's RMI server and loads Peer in its own class loader, then starts the MIDlet and saves a
 * known store. The tests run in name order and share the running MIDlet, its static SuperClass
 * state and the spool. Each successful receive goes through acceptReceived(), which first deletes
 * the note so that accepting the data provably restores it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import Main.SuperClass;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;
import java.util.function.Function;

import javax.wireless.messaging.BinaryMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Data exchange (Service -> "Обмен данными", screen 24): Bluetooth (99) and SMS (96), sending and receiving.
// The phone is 5550001; the BlueCove emulator server runs in this JVM on a free port, the other phone's
// Bluetooth end is Peer in a class loader of its own, the SMS spool is a temp folder.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExchangeTest {
    /**
     * Mailbox root: each subfolder is named after a phone number, and stop() clears one level of
     * subfolders.
     */
    static File spool;
    /**
     * Typed as Function because Peer's class here differs from Peer's class in the other loader,
     * while java.util.function.Function is the same class in both loaders.
     */
    static Function<Object, Object> peer;

    @BeforeClass
    public static void boot() throws Exception {
        spool = Files.createTempDirectory("sms").toFile();
        File props = new File(spool, "emu.properties");
        // Passed to the emulator through bluecove.emulator.properties below.
        try (FileWriter w = new FileWriter(props)) { w.write("deviceInquiryDuration=1\n"); }
        int port;
        // Binding port 0 gets a free port from the OS; the socket is closed again so the RMI
        // registry can bind that number.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        // These properties must be set before Phone boots the MIDlet and before the peer creates
        // its device, because both read them.
        System.setProperty("sms.spool", spool.getPath());
        System.setProperty("sms.number", "5550001");
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emulator.class", "com.intel.bluetooth.BluetoothEmulatorMtu");
        System.setProperty("bluecove.emulator.properties", props.getPath());
        System.setProperty("bluecove.emu.rmiRegistryPort", "" + port);
        com.intel.bluetooth.rmi.Server.start("" + port);
        // The code-source folders or jars of the tests, the program, JSR-82, the BlueCove emulator
        // and MicroEmulator; with the system loader's parent as parent, these classes load a
        // second time, so the peer gets its own statics.
        URL[] urls = {loc(ExchangeTest.class), loc(BluetoothLink.class), loc(javax.bluetooth.LocalDevice.class),
                loc(com.intel.bluetooth.emu.EmuServer.class), loc(org.microemu.app.Main.class)};
        // newInstance() uses Peer's implicit public no-argument constructor.
        peer = (Function<Object, Object>) new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent())
                .loadClass(Peer.class.getName()).newInstance();
        // Raised before booting, so every waitFor, popup and key wait in this class allows 20 s.
        Phone.timeoutMs = 20000;
        startToMainMenu();
        waitFor(() -> SuperClass.link != null, "the main menu");
        // a timetable with two lessons on every day and a note
        Stores s = SuperClass.schedule;
        int tt = s.addTimetable(SuperClass.today, SuperClass.addDays(SuperClass.today, 30));
        // For each of the 7 days, the record at index 1 of that day's matches in timetable tt gets
        // slot 3 set to 5.
        for (int d = 0; d < 7; d++) ((SlotRecord) s.assignments.findMatching(1, tt, 2, d).elementAt(1)).setSlot(3, 5);
        // acceptReceived() later checks slot 1 of the first note, which holds the allocated
        // "Atlas".
        s.notes.add(new int[] {0, s.allocate(bytes("Atlas")), SuperClass.today, 0, -1, s.allocate(bytes("Bring it"))});
        // Saved so that export() and the transfers start from this store.
        s.save();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Reaches the BlueCove RMI server's private static instance, then force-unexports its srv
        // and registry remote objects, which stops them accepting calls on the port.
        Field f = com.intel.bluetooth.rmi.Server.class.getDeclaredField("server");
        f.setAccessible(true);
        for (String name : new String[] {"srv", "registry"}) {
            Field r = f.getType().getDeclaredField(name);
            r.setAccessible(true);
            UnicastRemoteObject.unexportObject((java.rmi.Remote) r.get(f.get(null)), true);
        }
        // Deletes the files in each mailbox folder, then the folder; plain files such as
        // emu.properties are deleted by d.delete() directly.
        for (File d : spool.listFiles()) { if (d.isDirectory()) for (File x : d.listFiles()) x.delete(); d.delete(); }
        spool.delete();
    }

    /**
     * The folder or jar that a class was loaded from.
     */
    static URL loc(Class<?> c) { return c.getProtectionDomain().getCodeSource().getLocation(); }

    // from the main menu to the exchange page 24, then its Bluetooth (17) or SMS (38) button
    static void exchange(int button) {
        menu(4);
        focusTo(w -> w.code == 63);
        keys(FIRE);
        assertEquals(24, g().screenId);
        // 17 leads to the Bluetooth screen 99 and 38 to the SMS screen 96.
        focusTo(w -> w.code == button);
        keys(FIRE);
    }

    static String popup(int id) {
        // Returns the text of item 111 of the popup whose screenType is id.
        waitFor(() -> g().popup != null && g().popup.screenType == id, "message " + id);
        return text(g().popup.findItem(111));
    }

    // the note gone, the data received: the dialog, accepted, brings the sent store back
    static void acceptReceived(byte[] sent) {
        // Until the received data is accepted, the store lacks the note, so the checks after
        // accepting show that it came from the data.
        SuperClass.schedule.notes.removeItem(SuperClass.schedule.notes.get(0));
        assertEquals("Принять полученные данные?", popup(100));
        // The incoming bytes are held in g().received until the dialog is accepted.
        assertArrayEquals(sent, g().received);
        keys(FIRE);
        assertEquals("Данные получены", popup(242));
        keys(FIRE);
        Stores s = SuperClass.schedule;
        assertEquals("Atlas", BitmapFont.codesToString(s.read(s.notes.get(0).getSlot(1))));
        assertArrayEquals(sent, s.export());
    }

    @Test
    public void a_bluetoothSendsTheStoreAndReceivesIt() {
        // The peer's server link starts with its own SuperClass, so its events go to that loader's
        // eventQueue.
        peer.apply("server");
        exchange(17);
        assertEquals(99, g().screenId);
        waitFor(() -> g().screen.findItem(2000) != null, "the found device");
        focusTo(w -> w.code == 2000);
        keys(FIRE);
        assertEquals("Данные отправлены", popup(101));
        // "take" returns element 2 of the peer's next event 1: the payload that the peer received.
        byte[] sent = (byte[]) peer.apply("take");
        assertArrayEquals(SuperClass.schedule.export(), sent);
        keys(FIRE, FIRE); // the same device again: the first connection was closed
        assertEquals("Данные отправлены", popup(101));
        assertArrayEquals(sent, (byte[]) peer.apply("take"));
        keys(FIRE);
        // The peer, now acting as client, searches, connects and sends the same bytes; next(7)
        // returns the event whose element 0 is 7, so 7 confirms the send completed.
        assertEquals(7, peer.apply(sent));
        acceptReceived(sent);
    }

    // after the timeout of a 2-part message the next message (of other size) is still received: test c
    @Test
    public void b_smsToNobodyAndMissingPartShowTheirErrors() throws Exception {
        // 5559999 has no mailbox folder, so send() expects popup 243, whose text names the number.
        String text = send("5559999");
        assertTrue(text, text.startsWith("Ошибка передачи данных") && text.contains("5559999"));
        keys(FIRE);
        org.microemu.cldc.sms.Connection c = new org.microemu.cldc.sms.Connection();
        // Sends through MicroEmulator's SMS connection to this phone's own number on port 50200,
        // the port the program listens on.
        c.openConnection("sms://5550001:50200", 3, false);
        BinaryMessage m = (BinaryMessage) c.newMessage("binary", "sms://5550001:50200");
        m.setPayloadData(new byte[] {0, 2, 1, 65}); // part 1 of 2
        c.send(m);
        c.close();
        // Private fields of SmsChannel, read and set by reflection.
        Field waiting = SmsChannel.class.getDeclaredField("awaitingParts"), deadline = SmsChannel.class.getDeclaredField("deadline");
        waiting.setAccessible(true);
        deadline.setAccessible(true);
        waitFor(() -> { try { return waiting.getBoolean(SuperClass.smsChannel); } catch (Exception e) { throw new AssertionError(e); } }, "part 1");
        // A deadline of 0 is already past, so the pending part times out at the channel's next
        // check instead of after the real wait.
        deadline.setInt(SuperClass.smsChannel, 0); // the 60 s are over
        assertEquals("Не все части SMS получены", popup(247));
        keys(FIRE);
    }

    @Test
    public void c_smsSendsTheStoreInPartsAndReceivesIt() {
        // Creating 5550002's folder is what makes the send succeed; own is this phone's mailbox,
        // which the program reads.
        File inbox = new File(spool, "5550002"), own = new File(spool, "5550001");
        inbox.mkdirs();
        assertEquals("Данные отправлены", send("5550002"));
        keys(FIRE);
        byte[] sent = SuperClass.schedule.export();
        File[] parts = inbox.listFiles();
        assertEquals(SmsChannel.partCount(sent), parts.length);
        // Moving the parts into this phone's mailbox delivers them to it.
        for (File p : parts) assertTrue(p.renameTo(new File(own, p.getName()))); // the other phone sends them back
        acceptReceived(sent);
    }

    // screen 96: the part count, the number typed in the phone-number TextBox, "Отправить"
    static String send(String number) {
        exchange(38);
        assertEquals(96, g().screenId);
        // The first popup announces the number of parts that partCount() computes for the exported
        // store.
        assertEquals("Будет отправлено SMS: " + SmsChannel.partCount(SuperClass.schedule.export()) + ".", popup(178));
        // That popup closes by itself; typing before then would go to the popup.
        waitFor(() -> g().popup == null, "the part count to close");
        type(number);
        keys(SOFT_RIGHT);
        // Only 5550002 has a mailbox here, so any other number must end in error popup 243.
        return popup(number.equals("5550002") ? 101 : 243);
    }

    /** The other phone's Bluetooth end, in a class loader of its own: its own BlueCove device and SuperClass. */
    public static final class Peer implements Function<Object, Object> {
        /**
         * Keeps the server link reachable between calls.
         */
        BluetoothLink server;

        public Object apply(Object what) {
            if ("server".equals(what)) {
                server = new BluetoothLink((byte) 1, new SuperClass());
                server.startServer();
                return null;
            }
            // Any argument other than "server" or "take" is a payload to send to this phone as a
            // client.
            if ("take".equals(what)) return next(1, null)[2];
            final BluetoothLink c = new BluetoothLink((byte) 2, new SuperClass());
            Vector found = new Vector();
            c.startSearch();
            // Waits for event 3, collecting the devices reported by every event 9 until then.
            next(3, found);
            for (int i = 0; i < found.size(); i++) {
                final javax.bluetooth.RemoteDevice d = (javax.bluetooth.RemoteDevice) found.elementAt(i);
                // findService runs on its own thread while this one polls for the event 4 that
                // carries the service record.
                new Thread(() -> c.findService(d)).start();
                Object record = next(4, null)[2];
                // A null record means the device lacks the service; the loop tries the next
                // device.
                if (record == null) continue;
                c.connect((javax.bluetooth.ServiceRecord) record);
                next(5, null);
                c.sendMessage((byte[]) what);
                Object code = next(7, null)[0];
                c.disconnect();
                return code;
            }
            // null when no found device offered the service.
            return null;
        }

        // the next event of this code on this loader's queue; devices of events 9 go to found
        static Object[] next(int code, Vector found) {
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                Object[] e = null;
                // The queue is shared with the link's threads, so removal happens under its lock.
                synchronized (SuperClass.eventQueue) {
                    if (!SuperClass.eventQueue.isEmpty()) {
                        e = (Object[]) SuperClass.eventQueue.elementAt(0);
                        SuperClass.eventQueue.removeElementAt(0);
                    }
                }
                if (e == null) {
                    try { Thread.sleep(10); } catch (InterruptedException x) { }
                } else if (((Integer) e[0]).intValue() == 6) {
                    throw new AssertionError("peer: " + e[2]);
                } else if (((Integer) e[0]).intValue() == 9 && found != null) {
                    found.addElement(e[2]);
                } else if (((Integer) e[0]).intValue() == code) {
                    return e;
                }
            }
            throw new AssertionError("peer: no event " + code);
        }
    }
}
