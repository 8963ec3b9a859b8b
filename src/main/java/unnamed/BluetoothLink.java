/*
 * Wraps one Bluetooth L2CAP endpoint that acts either as a server (role 1), accepting connections
 * one after another, or as a client (role 2), running device inquiry and per-device service search
 * and connecting to a chosen service. The public start methods each spawn a new thread on this
 * object, and run() dispatches by role. Both sides then share serveConnection, which reads the
 * MTUs and posts each length-prefixed message from receiveMessage until disconnect or end of
 * stream, while sendMessage splits outgoing data to fit the transmit MTU. The blocking discovery
 * calls wait on this object's monitor until the DiscoveryListener callbacks notify.
 */
package unnamed;

import Main.SuperClass;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

/** 蓝牙 L2CAP 连接：角色1为服务端，角色2为客户端 */
public final class BluetoothLink extends SuperClass implements Runnable, DiscoveryListener {
    /** 当前状态 */
    public int state;
    /** 角色：1 服务端，2 客户端 */
    public byte role;
    /** 最近一次搜索到的服务 */
    private ServiceRecord foundRecord;
    /** 非空时才派发事件 */
    private SuperClass listener;
    /** 服务器是否在监听 */
    public static boolean serverListening = false;
    /** 进行中的服务搜索数、最大服务搜索事务数 */
    private int pendingSearches, maxTransactions;
    /** 是否找到服务、是否请求断开、是否请求停止服务端 */
    private boolean servicesFound, disconnected, stopRequested;
    /** 设备查询进行中 */
    private boolean inquiring;
    /** 待连接的服务 */
    private static ServiceRecord pendingRecord;
    /** 查找到的设备集合 */
    private Vector devices;
    /** 本机设备 */
    private LocalDevice localDevice;
    /** 接收与发送 MTU */
    private int receiveMtu, transmitMtu;
    /** 当前 L2CAP 连接 */
    private L2CAPConnection connection = null;
    /** 蓝牙查询代理 */
    private DiscoveryAgent agent;
    /** 搜索句柄 */
    private int[] searchHandles;
    
    /**
     * 蓝牙连接
     * @param role 角色 - 1：服务端, 2：客户端
     * @param listener 事件接收者
     */
    public BluetoothLink(byte role, SuperClass listener) {
        // Role 1 makes the device generally discoverable. Role 2 gets the discovery agent and
        // sizes the search-handle table from the stack's maximum number of service-search
        // transactions, marking each slot free with -1. Any other role throws, and a
        // BluetoothStateException is rethrown unchecked. State 8, which startServer requires, is
        // set only after setup succeeds.
        try {
            this.localDevice = LocalDevice.getLocalDevice();
            this.listener = listener;
            this.role = role;
            this.state = 0;
            
            switch (this.role) {
                case 1:
                    localDevice.setDiscoverable(DiscoveryAgent.GIAC);
                    break;
                    
                case 2:
                    agent = localDevice.getDiscoveryAgent();
                    try {
                        maxTransactions = Integer.parseInt(LocalDevice.getProperty("bluetooth.sd.trans.max"));
                    } catch (NumberFormatException nfe) {
                        throw new RuntimeException("BT Init: NumberFormatException");
                    }
                    searchHandles = new int[maxTransactions];
                    for (int i = 0; i < maxTransactions; i++) {
                        searchHandles[i] = -1;
                    }
                    devices = new Vector();
                    // pendingRecord is static, so clearing it here affects every instance;
                    // runClient and connect read null as no connection requested.
                    pendingRecord = null;
                    break;
                    
                default:
                    throw new IllegalArgumentException("Invalid role specified: " + role);
            }
        } catch (BluetoothStateException bte) {
            throw new RuntimeException("BluetoothStateException");
        }
        this.setState(8);
    }
    
    /** 设置状态并派发状态改变事件 */
    private void setState(final int state) {
        // The field is written before the event is posted, so a listener reading state sees the
        // new value; event 0 itself carries no payload.
        this.state = state;
        if (listener != null) {
            SuperClass.postEvent(0, this, null);
        }
    }
    
    /** 启动服务端线程 */
    public final void startServer() {
        if (this.role != 1) {
            throw new RuntimeException("Non-server instances can't start server");
        } else if (this.state != 8) {
            throw new RuntimeException("Server not ready");
        }
        // The accept loop in runServer keeps going only while this flag is false.
        stopRequested = false;
        new Thread(this).start();
    }
    
    /** 请求结束当前连接的接收循环 */
    public final void disconnect() {
        // Setting the flag before closing makes serveConnection stop and makes receiveMessage
        // treat the IOException caused by the close as a normal end; close failures are ignored.
        disconnected = true;
        try {
            if (connection != null) connection.close();
        } catch (IOException e) {
        }
    }
    
    /** 启动设备搜索线程 */
    public final void startSearch() {
        if (role != 2) {
            throw new RuntimeException("Non-client instances can't perform searching");
        } else if (this.state == 3) {
            return;
        }
        // A null pending record sends the new thread down runClient's inquiry branch instead of
        // connecting.
        pendingRecord = null;
        new Thread(this).start();
    }
    
    /** 取消设备查询和所有服务搜索 */
    public final void cancelSearch() {
        // Cancelling the inquiry triggers inquiryCompleted, which releases the wait in
        // inquireDevices; each occupied handle slot is cancelled, and its completion callback
        // frees the slot.
        agent.cancelInquiry(this);
        for (int i = 0; i < searchHandles.length; i++) {
            if (searchHandles[i] != -1) {
                agent.cancelServiceSearch(searchHandles[i]);
            }
        }
    }
    
    /** 按角色运行 {@link #runServer()} 或 {@link #runClient()} */
    public final void run() {
        // Every start method passes this object to a new Thread, and the role fixed at
        // construction picks the loop that thread runs.
        switch (this.role) {
            case 1:
                this.runServer();
                break;
                
            case 2:
                this.runClient();
                break;
        }
    }
    
    /** 服务端：循环接受连接并处理 */
    private void runServer() {
        L2CAPConnectionNotifier notifier = null;
        try {
            // One notifier serves every client in turn; the URL registers under the same UUID that
            // findService includes in its search set.
            notifier = (L2CAPConnectionNotifier)Connector.open("btl2cap://localhost:CAFEBABE54636484007FECA11A380972");
            // Each pass reports state 1 and marks the server listening, blocks in acceptAndOpen
            // until a client connects, then reports 2 and serves that client to its end before
            // accepting the next.
            while (!stopRequested) {
                setState(1);
                // Cleared per client, so a disconnect() from the previous session doesn't end the
                // new one at once.
                disconnected = false;
                serverListening = true;
                connection = notifier.acceptAndOpen();
                setState(2);
                serveConnection();
            }
        } catch (IOException ioe) {
            // Either exception leaves the loop: listening drops, state becomes 6, and event 6
            // carries the exception.
            serverListening = false;
            setState(6);
            if (listener != null) {
                SuperClass.postEvent(6, this, ioe);
            }
        } catch (SecurityException se) {
            serverListening = false;
            setState(6);
            if (listener != null) {
                SuperClass.postEvent(6, this, se);
            }
        }
        // Reached however the loop ends; closing the notifier releases the registered service.
        serverListening = false;
        try {
            if (notifier != null) notifier.close();
        } catch (IOException e) {
        }
    }
    
    /** 客户端：没有待连接服务时搜索设备，否则连接该服务 */
    private void runClient() {
        if (pendingRecord == null) {
            inquireDevices();
            return;
        }
        // The URL asks for neither authentication nor encryption, and false means this side need
        // not be master.
        String connectionURL = pendingRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        try {
            // State 4 marks connecting, and serveConnection blocks until the session ends, after
            // which 7 is reported; any failure, including an I/O error from serveConnection, gives
            // state 6 and event 6 with the exception.
            setState(4);
            connection = (L2CAPConnection) Connector.open(connectionURL);
            disconnected = false;
            serveConnection();
            setState(7);
        } catch (Exception e) {
            setState(6);
            if (listener != null) {
                SuperClass.postEvent(6, this, e);
            }
        }
        // Clearing the static record lets connect() accept the next request.
        pendingRecord = null;
        connection = null;
    }
    
    /** 读取 MTU，接收并派发消息直到断开或连接结束，然后关闭连接 */
    private void serveConnection() throws IOException {
        // MTUs are read per connection because receiveMessage sizes its packet buffer from
        // receiveMtu and sendMessage splits by transmitMtu.
        receiveMtu = connection.getReceiveMTU();
        transmitMtu = connection.getTransmitMTU();
        
        setState(5);
        if (listener != null) {
            SuperClass.postEvent(5, this, null);
        }
        
        byte[] message;
        try {
        // Stops once disconnect() has set the flag or receiveMessage returns null at end of
        // stream; each complete message is posted as event 1.
        while (!disconnected && (message = receiveMessage()) != null) {
            if (listener != null) {
                SuperClass.postEvent(1, this, message);
            }
        }
        } finally {
        // The connection is closed even if receiveMessage throws; the exception then reaches the
        // caller and event 8 is not posted.
        connection.close();
        }
        connection = null;
        if (listener != null) {
            SuperClass.postEvent(8, this, null);
        }
    }
    
    /**
     * 在新线程中连接服务
     * @param record 要连接的服务
     */
    public final void connect(ServiceRecord record) {
        // Since pendingRecord is static, only one request can be pending across all instances; the
        // record is handed to runClient on the new thread.
        if (role != 2) {
            throw new RuntimeException("Non-client instances can't connect to services");
        } else if (pendingRecord != null) {
            throw new RuntimeException("Another connection exists");
        } else if (state == 6) {
            throw new RuntimeException("Client not ready");
        }
        pendingRecord = record;
        new Thread(this).start();
    }
    
    /** 发现并记录设备 */
    public final void deviceDiscovered(final RemoteDevice rd, final DeviceClass dc) {
        // Duplicates reported by the stack are dropped, so event 9 fires once per new device.
        if (!devices.contains(rd)) {
            devices.addElement(rd);
            if (listener != null) {
                SuperClass.postEvent(9, this, rd);
            }
        }
    }
    
    /** 记录找到的第一个服务 */
    public final void servicesDiscovered(final int n, final ServiceRecord[] array) {
        // Only the first record of each batch is kept; findService returns it and event 4 carries
        // it.
        if ((foundRecord = array[0]) != null && listener != null) {
            SuperClass.postEvent(4, this, foundRecord);
        }
        // Tells serviceSearchCompleted not to post an empty result.
        servicesFound = true;
    }
    
    /** 服务搜索结束：移除句柄并唤醒等待的线程，未找到服务时派发空结果 */
    public final void serviceSearchCompleted(final int n, final int n2) {
        // The slot is freed so addSearchHandle can reuse it, then the count drops and notifyAll
        // wakes findService, which waits while pendingSearches is above zero.
        removeSearchHandle(n);
        synchronized (this) {
            --pendingSearches;
            try {
                notifyAll();
            }
            catch (Exception ex) {}
        }
        // Event 4 with null reports a search that found nothing.
        if (!servicesFound && listener != null) {
            SuperClass.postEvent(4, this, null);
        }
    }
    
    /**
     * Clears the flag under the monitor and wakes inquireDevices whatever the completion code is,
     * including cancellation.
     */
    public final void inquiryCompleted(int n) {
        synchronized (this) {
            inquiring = false;
            notifyAll();
        }
    }
    
    /**
     * Stores the handle in the first free slot so cancelSearch can reach it; when every slot is
     * taken the handle is not stored.
     */
    private void addSearchHandle(final int n) {
        for (int i = 0; i < searchHandles.length; ++i) {
            if (searchHandles[i] == -1) {
                searchHandles[i] = n;
                break;
            }
        }
    }
    
    /**
     * Frees only the first slot holding this handle; an unknown handle leaves the table unchanged.
     */
    private void removeSearchHandle(final int n) {
        for (int i = 0; i < this.searchHandles.length; ++i) {
            if (this.searchHandles[i] == n) {
                this.searchHandles[i] = -1;
                break;
            }
        }
    }
    
    /** 返回缓存的设备 */
    public final RemoteDevice[] getDevices() {
        // Reads the stack's cached list, not the devices Vector filled by deviceDiscovered.
        return agent.retrieveDevices(DiscoveryAgent.CACHED);
    }

    
    /** 在指定设备上搜索服务，阻塞到搜索结束 */
    public final ServiceRecord findService(final RemoteDevice rd) {
        // Only records containing both UUIDs match, the second being the one the server registers.
        final UUID[] uuidSet = { new UUID(256L), new UUID("CAFEBABE54636484007FECA11A380972", false) };
        // Reset first so a record from an earlier device can't be returned.
        servicesFound = false;
        foundRecord =  null;
        synchronized (this) {
            // Raised before the search starts so a fast completion callback can't push the count
            // below zero or be missed by the wait below.
            pendingSearches++;
        }
        try {
            addSearchHandle(agent.searchServices(null, uuidSet, rd, this));
        } catch (IOException ioe) {
            // When the search can't start, the count is undone so the wait returns at once with
            // null, and event 6 reports the error.
            synchronized (this) {
                pendingSearches--;
            }
            if (listener != null) {
                SuperClass.postEvent(6, this, ioe);
            }
        }
        synchronized (this) {
            try {
                while (pendingSearches > 0) wait();
            } catch (Exception e) {}
        }
        return foundRecord;
    }
    
	/** 扫描搜索设备 */
	private void inquireDevices() {
		// State 3 makes startSearch ignore new requests until this inquiry ends; event 2 marks the
		// start and event 3 the end.
		setState(3);
		if (listener != null) {
			SuperClass.postEvent(2, this, null);
		}

		try {
			// Set before startInquiry so a completion that fires early can't be missed by the wait
			// loop.
			inquiring = true;
			agent.startInquiry(DiscoveryAgent.GIAC, this);
			System.out.println("Search started...");
            synchronized (this) {
                try {
                    while (inquiring) wait();
                } catch (Exception e) {}
            }
			System.out.println("Search finished...");
		} catch (BluetoothStateException e) {
			System.out.println(e);
		}
        // State 8 is restored even when the inquiry failed to start, leaving the object ready
        // again.
        setState(8);
		if (listener != null) {
			SuperClass.postEvent(3, this, null);
		}
	}
    
    /**
     * 接收一条完整消息。<br>
     * 协议：首包前两个字节为大端序的消息长度，其后的各包内容依次拼接为消息体。
     * @return byte[] 完整消息，连接结束时返回null
     * @throws IOException 未建立连接或接收失败
     */
    private byte[] receiveMessage() throws IOException {
        // Packets are read until one message is complete. With receive MTU 128, a 300-byte message
        // arrives as 2 length bytes plus 126 data bytes, then 128, then 46 bytes, so target goes
        // 126, 254, 300 and the message is returned.
        if (connection == null) {
            throw new IOException("Bluetooth connection not established");
        }
        // current：本包数据起点，target：已写入消息的字节数
        int current = 0, received, target = 0;
        int mtu = receiveMtu;
        byte[] packet = new byte[mtu];
        byte[] message = null;
        try {
        while ((received = connection.receive(packet)) != -1) {
            if (received == 0) {
                continue;
            }
            // 首包读取消息长度
            if (message == null) {
                // The first non-empty packet's first two bytes give the unsigned big-endian
                // length, so a message holds at most 65535 bytes, and its data starts at index 2.
                message = new byte[((packet[0] & 0xff) << 8) | (packet[1] & 0xff)];
                current = 2;
            } else {
                current = 0;
            }
            int copy = received - current;
            // Any bytes in a packet beyond the declared length are dropped, not kept for the next
            // message.
            if (message.length - target <= copy) {
                copy = message.length - target;
            }
            System.arraycopy(packet, current, message, target, copy);
            target += copy;
            // A declared length of 0 returns an empty array from the first packet.
            if (target == message.length) {
                return message;
            }
        }
        } catch (IOException e) {
            // a closed peer (EOFException here rather than -1) or disconnect() ends the connection
            if (!disconnected && !(e instanceof java.io.EOFException)) throw e;
        }
        // Null means end of stream: -1 from receive, an EOFException, or any IOException after
        // disconnect().
        return null;
    }
    
    /**
     * 发消息：首包前两个字节为消息长度，按发送 MTU 分包
     * @param message 要发送的字节
     */
    public final void sendMessage(byte[] message) {
        // With no connection, state 6 and event 6 are reported and nothing is sent.
        if (connection == null) {
            setState(6);
            if (listener != null) {
                SuperClass.postEvent(6, this, new IOException("Bluetooth connecton not established"));
            }
            return;
        }
        
        // Each packet is at most transmitMtu bytes: the first holds the 2-byte length and up to
        // transmitMtu-2 data bytes, and later ones hold only data. With MTU 128 and 300 bytes that
        // gives packets of 128 (2+126), 128 and 46.
        final int transmit = this.transmitMtu;
        int target = 0, pos = 0;
        boolean init = false;
        do {
        	int offset = 0;
            if (!init) {
            	offset = offset + 2;
            }
            int len = message.length - target;
            len = (len <= transmit - offset) ? len : (transmit - offset);
            byte[] header = new byte[len + offset];
            pos = 0;
            if (!init) {
                // Only the low 16 bits of the length go out, matching the 2-byte header that
                // receiveMessage reads.
                header[pos++] = (byte) (message.length >> 8);
                header[pos++] = (byte) (message.length);
                init = true;
            }
            int soff = offset;
            // pos equals offset here, 2 on the first packet and 0 afterwards, so header.length -
            // pos is exactly len.
            System.arraycopy(message, target, header, soff, header.length - pos);
            target += header.length - soff;
            int res = message.length - target;
            // 发送
            try {
            	// A failed send reports state 6 and event 6 and drops the rest of the message;
            	// event 7 is posted only after every packet has gone.
            	connection.send(header);
			} catch (IOException e) {
                setState(6);
                if (listener != null) {
                    SuperClass.postEvent(6, this, e);
                }
                return;
			}
            // 全部发完跳出
            if (res == 0) {
            	break;
            }
        } while (true);
        if (listener != null) {
            SuperClass.postEvent(7, this, null);
        }
    }
}
