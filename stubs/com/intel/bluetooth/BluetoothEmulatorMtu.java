// Stand-in for a fix of the BlueCove 2.1.0 emulator (bluecove-emu): a btl2cap server URL without
// ";TransmitMTU=" reaches BluetoothEmulator.l2ServerOpen with transmitMTU -1, accepted connections
// then get a transmit MTU of -1 and every send() throws NegativeArraySizeException. This stack
// passes 672 (the L2CAP default MTU) instead. Select it with
// -Dbluecove.stack=emulator -Dbluecove.emulator.class=com.intel.bluetooth.BluetoothEmulatorMtu
// (it sits in com.intel.bluetooth because BluetoothEmulator is package-private there).
package com.intel.bluetooth;

import java.io.IOException;

public class BluetoothEmulatorMtu extends BluetoothEmulator {

    static final int DEFAULT_MTU = 672;

    public BluetoothEmulatorMtu() {
        super();
    }

    public long l2ServerOpen(BluetoothConnectionNotifierParams params, int receiveMTU, int transmitMTU,
            ServiceRecordImpl serviceRecord) throws IOException {
        // Only a negative transmitMTU is replaced, by 672.
        return super.l2ServerOpen(params, receiveMTU, transmitMTU < 0 ? DEFAULT_MTU : transmitMTU,
                serviceRecord);
    }
}
