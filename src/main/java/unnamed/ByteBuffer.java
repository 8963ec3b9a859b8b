/*
 * A byte array with one shared cursor for reading and writing big-endian integers, booleans,
 * length-prefixed arrays and a one-or-two-byte compact integer. Each read and write goes straight
 * to the array and moves position forward, so running past its end throws
 * ArrayIndexOutOfBoundsException; reset returns the cursor to 0 for a fresh pass.
 */
package unnamed;

import Main.SuperClass;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** 字节缓冲区：按游标读写数据 */
public final class ByteBuffer extends SuperClass {
    /** 缓冲区数据 */
    public byte[] data;
    /** 数据长度 */
    public int length;
    /** 读写游标 */
    public int position;
    
    /**
     * 从资源文件读取数据：前两个字节为长度，其后为数据
     * @param res 资源路径
     */
    public ByteBuffer(String res) {
    	InputStream is = getClass().getResourceAsStream(res);
        try {
            // The length is the first two bytes as unsigned big-endian: 0x01 then 0x2C give 300.
            length = is.read() * 256 + is.read();
            data = new byte[length];
            new DataInputStream(is).readFully(data, 0, length);
            is.close();
        } catch (IOException
        		e) {
        }
    }
    
    /**
     * 包装字节数组
     * @param data 字节数组
     */
    public ByteBuffer(byte[] data) {
        this.data = data;
        length = this.data.length;
    }
    
    /**
     * 创建字节缓冲区
     * @param length 指定容量
     */
    public ByteBuffer(int length) {
        data = new byte[length];
        this.length = length;
    }
    
    /** 重置缓冲区：游标置零 */
    public final void reset() {
        position = 0;
    }
    
    /** 读取大端序短整数 */
    public final short readShort() {
        // Bytes 0xFF and 0xFE make 65534, which the cast turns into -2.
        return ((short) (this.readUnsignedByte() * 256 + this.readUnsignedByte()));
    }
    
    /** 读取大端序整数 */
    public final int readInt() {
    	// Unsigned bytes avoid sign extension; a first byte of 0x80 or above yields a negative
    	// int.
    	int val = ((int) this.readUnsignedByte() << 24)
		 	+ ((int) this.readUnsignedByte() << 16)
		 	+ ((int) this.readUnsignedByte() << 8)
		 	+ ((int) this.readUnsignedByte());
        return val;
    }

    /** 读一个字节 */
    public final byte readByte() {
        return data[position++];
    }

    /** 读取无符号字节 */
    public final int readUnsignedByte() {
        byte value;
        // A byte of -1 (0xFF) returns 255.
        if ((value = this.readByte()) < 0) {
            return value + 256;
        }
        return value;
    }
    
    /** 读布尔值 */
    public final boolean readBoolean() {
        if (this.readByte() != 0) {
            return true;
        }
        return false;
    }
    
    /** 先读一个短整数长度，再读该长度的字节 */
    public final byte[] readLengthPrefixed() {
        // Pairs with writeLengthPrefixed; a length above 32767 reads as negative and readBytes
        // then throws.
        return readBytes(readShort());
    }
    
    /**
     * 读指定字节数
     * @param n 字节个数
     * @return 本次读取字节码
     */
    public final byte[] readBytes(final int n) {
        final byte[] array = new byte[n];
        System.arraycopy(data, position, array, 0, n);
        position += n;
        return array;
    }
    
    /** 跳过指定数目字节 */
    public final void skip(final int n) {
        position += n;
    }
    
    /** 游标前进指定距离（按无符号短整数处理） */
    public final void advance(final short n) {
        // A negative short counts as its unsigned value, so -1 advances by 65535.
        this.position += ((n >= 0) ? n : (n + 65536));
    }
    
    /** 先读一个短整数长度，长度为0时返回空数组，否则读该长度的字节 */
    public final byte[] readOptionalBytes() {
        short size;
        if ((size = this.readShort()) == 0) {
            // Zero length returns BitmapFont.EMPTY instead of allocating a new array.
            return BitmapFont.EMPTY;
        }
        else {
            return readBytes(size);
        }
    }
    
    /** 读一个短整数标识，并取得对应的数据 */
    public final byte[] readBlob() {
        return loadData(readShort());
    }
    
    public final void writeByte(final byte b) {
        data[position++] = b;
    }
    
    public final void writeShort(final short s) {
        this.writeByte((byte)(s >> 8));
        this.writeByte((byte)s);
    }
    
    public final void writeInt(int i) {
    	this.writeByte((byte) (i >> 24));
    	this.writeByte((byte) (i >> 16));
    	this.writeByte((byte) (i >> 8));
        this.writeByte((byte) i);
    }
    
    public final void writeLengthPrefixed(final byte[] array) {
        this.writeShort((short)array.length);
        System.arraycopy(array, 0, data, position, array.length);
        position += array.length;
    }
    
    public final void writeByteArray(final byte[] array) {
        this.writeShort((short)array.length);
        System.arraycopy(array, 0, data, position, array.length);
        position += array.length;
    }
    
    /** 小于127的值写成一个带最高位标记的字节，否则写两个字节 */
    public final void writeCompactInt(final int i) {
        // 5 writes the single byte 0x85. Values from 127 up take two bytes, low 7 bits first with
        // the top bit clear, so 300 writes 0x2C then 0x02; the sign of the first byte tells
        // readCompactInt which form it is.
        if (i < 127) {
            final byte[] data = this.data;
            final int position = this.position;
            this.position = position + 1;
            data[position] = (byte)(0x80 | i);
        }
        else {
            this.data[this.position++] = (byte)(i & 0x7F);
            final byte[] data2 = this.data;
            final int position2 = this.position;
            this.position = position2 + 1;
            data2[position2] = (byte)(i >> 7);
        }
    }
    
    /** 读取 {@link #writeCompactInt(int)} 写入的值，单字节的127读作-1 */
    public final int readCompactInt() {
        // A negative first byte is the one-byte form. -1 is written as 0x80 | -1, stored as 0xFF,
        // whose low 7 bits of 127 read back as -1.
        if (data[position] < 0) {
            final int n = data[position++] & 0x7F;
            return (n == 127) ? -1 : n;
        }
        // Java evaluates the left operand first, so the low 7 bits are read before the high byte;
        // because the high byte is signed, values read back correctly up to 16383.
        return data[position++] | (data[position++] << 7);
    }
}
