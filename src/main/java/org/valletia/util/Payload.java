package org.valletia.util;

import java.io.ByteArrayOutputStream;

/**
*** A growing binary buffer that values are written to in order
**/

public class Payload
{

    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
    *** Constructor: an empty buffer
    **/
    public Payload()
    {
    }

    /**
    *** Writes the bytes
    **/
    public void writeBytes(byte b[])
    {
        if (b != null) {
            this.buffer.write(b, 0, b.length);
        }
    }

    /**
    *** Writes the lowest 'length' bytes of the value, big-endian (most significant byte first)
    **/
    public void writeULong(long val, int length)
    {
        this.writeULong(val, length, true);
    }

    /**
    *** Writes the lowest 'length' bytes of the value (1..8; more are written as leading/trailing 0)
    *** @param bigEndian  True for the most significant byte first, false for the least first
    **/
    public void writeULong(long val, int length, boolean bigEndian)
    {
        for (int i = 0; i < length; i++) {
            int shift = 8 * (bigEndian? (length - 1 - i) : i);
            this.buffer.write((shift < 64)? (int)((val >>> shift) & 0xFFL) : 0);
        }
    }

    /**
    *** Writes the bytes of the String (platform charset), at most 'maxLength' of them, followed by a
    *** 0 terminator if 'nullTerm' is true and the String is shorter than 'maxLength'
    **/
    public void writeString(String s, int maxLength, boolean nullTerm)
    {
        byte b[] = (s != null)? s.getBytes() : new byte[0];
        int len = Math.min(b.length, Math.max(0, maxLength));
        this.buffer.write(b, 0, len);
        if (nullTerm && (len < maxLength)) {
            this.buffer.write(0);
        }
    }

    /**
    *** Returns the number of bytes written
    **/
    public int getSize()
    {
        return this.buffer.size();
    }

    /**
    *** Returns a copy of the bytes written
    **/
    public byte[] getBytes()
    {
        return this.buffer.toByteArray();
    }

}
