package ru.ralnerel.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility methods for IO operations.
 */
public class IoUtils
{
    /**
     * Only static helpers; instances are never created.
     */
    private IoUtils()
    {
    }

    /**
     * Reads short value from input stream
     * 
     * @param is
     * @param isBigEndian
     * @throws IOException
     */
    public static int readShort(InputStream is, boolean isBigEndian)
	    throws IOException
    {
	byte[] data = new byte[2];
	// readFully is short only when the stream ends, so a short result is reported as an
	// IOException.
	if (2 != readFully(is, data))
	{
	    throw new IOException("Expected 2 bytes of data");
	}
	// The result is unsigned, from 0 to 65535. For example, big-endian bytes FF FE give 65534.
	return parseShort(data, 0, isBigEndian);
    }

    /**
     * Reads short value from input stream assuming big endian byte order
     * 
     * @param is
     * @throws IOException
     */
    public static int readShort(InputStream is) throws IOException
    {
	return readShort(is, true);
    }

    /**
     * Reads int value from input stream
     * 
     * @param is
     * @param isBigEndian
     * @throws IOException
     */
    public static long readInt(InputStream is, boolean isBigEndian)
	    throws IOException
    {
	byte[] data = new byte[4];
	if (4 != readFully(is, data))
	{
	    throw new IOException("Expected 4 bytes of data");
	}
	return parseInt(data, 0, isBigEndian);
    }

    /**
     * Reads int value from input stream assuming big endian byte order
     * 
     * @param is
     * @throws IOException
     */
    public static long readInt(InputStream is) throws IOException
    {
	return readInt(is, true);
    }

    /**
     * Reads from stream until the array is full or the stream ends.
     * 
     * @param is
     * @param data
     * @return number of bytes read
     * @throws IOException
     */
    public static int readFully(InputStream is, byte[] data) throws IOException
    {
	int length = data.length;
	int readLen = 0;
	int count = 0;
	// Stops on -1, which is end of stream. A read of 0 bytes simply loops again. An empty array
	// returns 0 without reading.
	while (readLen < length && (count = is.read(data, readLen, length - readLen)) >= 0)
	{
	    readLen += count;
	}
	return readLen;
    }

    /**
     * Writes short value to output stream
     * 
     * @param os
     * @param val
     * @param isBigEndian
     * @throws IOException
     */
    public static void writeShort(OutputStream os, int val, boolean isBigEndian)
	    throws IOException
    {
	byte[] data = new byte[2];
	assembleShort(data, 0, val, isBigEndian);
	os.write(data);
    }

    /**
     * Writes short value to output stream assuming big endian byte order
     * 
     * @param os
     * @param val
     * @throws IOException
     */
    public static void writeShort(OutputStream os, int val) throws IOException
    {
	writeShort(os, val, true);
    }

    /**
     * Writes int value to output stream
     * 
     * @param os
     * @param val
     * @param isBigEndian
     * @throws IOException
     */
    public static void writeInt(OutputStream os, long val, boolean isBigEndian)
	    throws IOException
    {
	byte[] data = new byte[4];
	assembleInt(data, 0, val, isBigEndian);
	os.write(data);
    }

    /**
     * Writes int value to output stream assuming big endian byte order
     * 
     * @param os
     * @param val
     * @throws IOException
     */
    public static void writeInt(OutputStream os, long val) throws IOException
    {
	writeInt(os, val, true);
    }

    /**
     * Converts short value from byte array to java-type
     * 
     * @param data
     * @param offs
     * @param isBigEndian
     */
    public static int parseShort(byte[] data, int offs, boolean isBigEndian)
    {
	int result;
	if (isBigEndian)
	{
	    // A byte is sign-extended when promoted to int, so each part is masked. Without the masks,
	    // byte 0xFF would be -1 and would set the high bits.
	    result = ((data[offs] << 8) & 0xFF00);
	    result |= (data[offs + 1] & 0xFF);
	} else
	{
	    result = (data[offs] & 0xFF);
	    result |= ((data[offs + 1] << 8) & 0xFF00);
	}
	return result;
    }

    /**
     * Converts short value from byte array to java-type assuming big endian
     * byte order
     * 
     * @param data
     * @param offs
     */
    public static int parseShort(byte[] data, int offs)
    {
	return parseShort(data, offs, true);
    }

    /**
     * Converts int value from byte array to java-type
     * 
     * @param data
     * @param offs
     * @param isBigEndian
     */
    public static long parseInt(byte[] data, int offs, boolean isBigEndian)
    {
	long result;
	// Arrays shorter than 4 bytes give 0, whatever offs is.
	if (data.length<4)
	{
	    result = 0L;
	}
	else if (isBigEndian)
	{
	    // The top byte keeps its sign extension, so the result is the signed 32-bit value. For
	    // example, 80 00 00 00 gives -2147483648 and 00 00 01 00 gives 256.
	    result = ((((long) data[offs]) << 24) & 0xFFFFFFFFFF000000L);
	    // The lower three bytes are masked so their sign extension does not spill into higher
	    // bits.
	    result |= (((long) data[offs + 1]) << 16) & 0x0000000000FF0000L;
	    result |= ((((long) data[offs + 2]) << 8) & 0x000000000000FF00L);
	    result |= (((long) data[offs + 3]) & 0x00000000000000FFL);
	} else
	{
	    result = (long) (data[offs] & 0xFF);
	    result |= ((((long) data[offs + 1]) << 8) & 0x0000000000FF00L);
	    result |= ((((long) data[offs + 2]) << 16) & 0x00000000FF0000L);
	    result |= ((((long) data[offs + 3]) << 24) & 0xFFFFFFFFFF000000L);
	}
	return result;
    }

    /**
     * Converts int value from byte array to java-type assuming big endian
     * byte order
     * 
     * @param data
     * @param offs
     */
    public static long parseInt(byte[] data, int offs)
    {
	return parseInt(data, offs, true);
    }

    /**
     * Converts string value from byte array to java-type
     * 
     * @param data
     * @param offs
     * @param size
     */
    public static String parseString(byte[] data, int offs, int size)
    {
	// Decodes with the platform default charset, matching assembleString.
	return new String(data, offs, size);
    }

    /**
     * Converts string value from byte array to java-type
     * 
     * @param data
     */
    public static String parseString(byte[] data)
    {
	return parseString(data, 0, data.length);
    }

    /**
     * Converts short value to byte array
     * 
     * @param data
     * @param offs
     * @param source
     * @param isBigEndian
     */
    public static void assembleShort(byte[] data, int offs, int source,
	    boolean isBigEndian)
    {
	if (isBigEndian)
	{
	    // Only the low 16 bits are written. For example, 0x12345 becomes 23 45 in big-endian
	    // order.
	    data[offs] = (byte) ((source >> 8) & 0xFF);
	    data[offs + 1] = (byte) (source & 0xFF);
	} else
	{
	    data[offs + 1] = (byte) ((source >> 8) & 0xFF);
	    data[offs] = (byte) (source & 0xFF);
	}
    }

    /**
     * Converts short value to byte array assuming big endian byte order
     * 
     * @param data
     * @param offs
     * @param source
     */
    public static void assembleShort(byte[] data, int offs, int source)
    {
	assembleShort(data, offs, source, true);
    }

    /**
     * Converts int value to byte array
     * 
     * @param data
     * @param offs
     * @param source
     * @param isBigEndian
     * @return total number of bytes written (4)
     */
    public static int assembleInt(byte[] data, int offs, long source,
	    boolean isBigEndian)
    {
	if (isBigEndian)
	{
	    // Only the low 32 bits are written. For example, -1 becomes FF FF FF FF, which parseInt
	    // reads back as -1.
	    data[offs] = (byte) ((source >> 24) & 0xFF);
	    data[offs + 1] = (byte) ((source >> 16) & 0xFF);
	    data[offs + 2] = (byte) ((source >> 8) & 0xFF);
	    data[offs + 3] = (byte) (source & 0xFF);
	} else
	{
	    data[offs + 3] = (byte) ((source >> 24) & 0xFF);
	    data[offs + 2] = (byte) ((source >> 16) & 0xFF);
	    data[offs + 1] = (byte) ((source >> 8) & 0xFF);
	    data[offs] = (byte) (source & 0xFF);
	}
	return 4;
    }

    /**
     * Converts int value to byte array assuming big endian byte order
     * 
     * @param data
     * @param offs
     * @param source
     * @return total number of bytes written (4)
     */
    public static int assembleInt(byte[] data, int offs, long source)
    {
	return assembleInt(data, offs, source, true);
    }

    /**
     * Converts string value to byte array
     * 
     * @param data
     * @param offs
     * @param source
     */
    public static void assembleString(byte[] data, int offs, String source)
    {
	// Encodes with the platform default charset. The array must have room from offs onward, or
	// arraycopy throws IndexOutOfBoundsException.
	byte[] tmp = source.getBytes();
	System.arraycopy(tmp, 0, data, offs, tmp.length);
    }

}
