/*
 * Decodes binary data from a window of a byte array, advancing a single cursor through it. It
 * handles big- and little-endian integers and floats, variable-length integers, and byte arrays or
 * UTF-8/UTF-16 strings that carry a 1, 2, 4-byte or ULEB128 length prefix. Four fields hold the
 * shared state: the array, the window start, the cursor and the exclusive end, all as absolute
 * array indexes. A read that would pass the end does not throw; it sets a bad flag and returns 0,
 * an empty string or an empty array. Callers can decode a whole record and check isBad once. The
 * prefixed string and byte readers first read a length, then delegate to readUTF8AsString,
 * readUTF16AsString or readBytes.
 */
package com.belsanex.util;

public class PacketReader
{
    /**
     * Origin codes for the type argument of seek; any other value marks the reader bad.
     */
    public static final int BEGIN = 0;
    public static final int CUR = 1;
    public static final int END = 2;

    /**
     * The caller's array is referenced, not copied, so changes to it show through later reads.
     */
    byte       iData[];
    int        iBase;
    int        iPos;
    /**
     * Exclusive end as an absolute index, not a length: attach(data, 10, 20) gives iBase 10 and
     * iSize 30.
     */
    int        iSize;
    /**
     * Once set, the flag stays set until attach or setBad(false) clears it.
     */
    boolean bBad;
    
    public PacketReader() { }
    
    /**
     * Re-targets this reader at a new window and clears the bad flag, so one instance can be
     * reused; returning this allows chaining.
     */
    public PacketReader attach(byte[] data, int off, int size) {
        iData = data;
        iBase = off;
        iPos  = off;
        iSize = size + off;
        bBad  = false;

        return this;
    }

    /**
     * Creates a sub-reader over the next len bytes of rd, sharing its array and starting at rd's
     * cursor. iBase is copied from rd, so seek(BEGIN) here is relative to rd's base, not to the
     * sub-reader's first byte. Nothing here or in later reads on the sub-reader moves rd's cursor.
     */
    public PacketReader(PacketReader rd, int len)
    {
        iData = rd.iData;
        iBase = rd.iBase;
        iPos  = rd.iPos;
        iSize = rd.iPos + len;
        bBad  = rd.bBad;
    }
    public PacketReader(byte[] data, int off, int size)
    {
        iData = data;
        iBase = off;
        iPos  = off;
        iSize = size + off;
        bBad  = false;
    }
    public PacketReader(byte[] data, int size)
    {
        this(data, 0, size);
    }

    public PacketReader(byte[] data)
    {
        this(data, 0, data.length);
    }
    
    /**
     * The cursor is an absolute array index, so it includes iBase.
     */
    public int getPos()
    {
        return iPos;
    }
    public byte[] byteArray()
    {
        return iData;
    }
    
    /**
     * A seek past the end moves the cursor anyway, so the result can then be negative.
     */
    public int remain()
    {
        return iSize - iPos;
    }
    
    public void setBad(boolean b)
    {
        bBad = b;
    }
    public final boolean isBad()
    {
        return bBad;
    }

    /**
     * Also true when every byte has been consumed, so a loop on !isBadOrOverflow() stops exactly
     * at the end.
     */
    public final boolean isBadOrOverflow()
    {
        if (bBad || iPos >= iSize)
            return true;
        return false;
    }
    
    public void read(byte pBuffer[], int sz)
    {
        read(pBuffer, 0, sz);
    }

    /**
     * Checks the bad flag first, so once bad it copies nothing. On overflow it neither copies nor
     * advances.
     */
    public void read(byte pBuffer[], int off, int sz)
    {
        if (bBad) return;
        if (iPos + sz > iSize)
        {
            setBad(true);
            return;
        }

        System.arraycopy(iData, iPos, pBuffer, off, sz);

        iPos += sz;
    }

    /**
     * A negative size, such as one from a 4-byte prefix with its top bit set, is rejected before
     * allocation. If the reader is already bad, read copies nothing, so a zero-filled array of sz
     * bytes comes back and the cursor stays put.
     */
    public byte[] readBytes(int sz)
    {
        if (sz < 0 || sz > iSize - iPos) {
            setBad(true);
            return ByteArrayHelper.ZERO_BYTES;
        }
        byte c[] = new byte[sz];
        read(c, sz);
        return c;
    }
    
    /**
     * High word first. The low word is masked to stop sign extension: i1 = 1, i2 = -1 gives
     * 0x1_FFFFFFFF.
     */
    public long readU64()
    {
        int i1 = readI32();
        int i2 = readI32();

        return ((long) i1 << 32) | (i2 & 0xFFFFFFFFL);
    }

    /**
     * Little-endian base-128 groups, at most 10 bytes, which covers 64 bits. ob stays true if no
     * byte with a clear top bit is found within the limit or before the end. For example, 0xAC
     * 0x02 gives 44 | (2 << 7) = 300. Bytes read before a failure stay consumed.
     */
    public long readVU64()
    {
        boolean ob = true;
        long v = 0;
        for (int i = 0; i < 10 && iPos < iSize; ++i) {
            byte b = iData[iPos++];
            if ((b & 128) == 0) {
                ob = false;
                v |= ((long)(b & 127)) << i*7;
                break;
            }
            v |= ((long)(b & 127)) << i*7;
        }
        if (ob) {
            setBad(true);
            return 0;
        }
        return v;
    }
    

    /**
     * These aliases read big-endian IEEE bits; the LE forms read the same bits in reverse byte
     * order.
     */
    public float readFloat()
    {
        return readF4();
    }

    public float readFloatLE()
    {
        return readF4LE();
    }


    public double readDouble()
    {
        return readF8();
    }

    public double readDoubleLE()
    {
        return readF8LE();
    }
    
    /**
     * Reinterprets the raw bits rather than converting the number, so 0x3F800000 becomes 1.0f.
     */
    public float readF4()
    {
        int f = readI32();

        return Float.intBitsToFloat(f);
    }

    public float readF4LE()
    {
        int f = readI32LE();

        return Float.intBitsToFloat(f);
    }

    public double readF8()
    {
        long d = readI64();

        return Double.longBitsToDouble(d);
    }
    
    public double readF8LE()
    {
        long d = readI64LE();

        return Double.longBitsToDouble(d);
    }

    
    /**
     * Returns a long so values of 2^31 and above stay positive. Only the top byte needs the long
     * cast; the other terms are non-negative ints that widen in the OR.
     */
    public long readU32()
    {
        if (iPos + 4 > iSize)
        {
            setBad(true);
            return 0L;
        }

        // The cursor is advanced first, and the bytes are then addressed backwards from it; the
        // same pattern is used by every fixed-width reader.
        iPos += 4;

        return ((long) (iData[iPos - 4] & 0xFF) << 24)
                | ((iData[iPos - 3] & 0xFF) << 16) | ((iData[iPos - 2] & 0xFF) << 8)
                | (iData[iPos - 1] & 0xFF);
    }

    
    public int readU16()
    {
        if (iPos + 2 > iSize)
        {
            setBad(true);
            return 0;
        }
        iPos += 2;

        return ((iData[iPos - 2] & 0xFF) << 8) | (iData[iPos - 1] & 0xFF);
    }

    
    public int readU8()
    {
        if (iPos >= iSize)
        {
            setBad(true);
            return 0;
        }

        iPos += 1;

        return iData[iPos - 1] & 0xFF;
    }

    
    /**
     * A negative sz moves backwards. The lower check is against array index 0, not iBase.
     */
    public void skip(int sz)
    {
        if (iPos + sz > iSize || iPos + sz < 0)
        {
            setBad(true);
            return;
        }

        iPos += sz;
    }

    
    /**
     * Unlike readU8, the byte is sign-extended, so 0xFF yields -1.
     */
    public int readI8()
    {
        if (iPos >= iSize)
        {
            setBad(true);
            return 0;
        }
        iPos += 1;

        return iData[iPos - 1];
    }

    
    /**
     * A 16-bit high part and a 32-bit low part: 0x0001 then 0x00000002 gives 0x1_00000002.
     */
    public long readU48()
    {
        int i1 = readU16();
        int i2 = readI32();

        return ((long) i1 << 32) | (i2 & 0xFFFFFFFFL);
    }

    
    /**
     * readI16 sign-extends, so a high part of 0xFFFF shifts to 0xFFFFFFFF00000000 and the result
     * is negative.
     */
    public long readI48()
    {
        int i1 = readI16();
        int i2 = readI32();

        return ((long) i1 << 32) | (i2 & 0xFFFFFFFFL);
    }

    
    public long readI64()
    {
        int i1 = readI32();
        int i2 = readI32();

        return ((long) i1 << 32) | (i2 & 0xFFFFFFFFL);
    }

    
    public int readI32()
    {
        if (iPos + 4 > iSize)
        {
            setBad(true);
            return 0;
        }
        iPos += 4;

        // The top byte is left unmasked because its sign bits are shifted out past bit 31 anyway.
        return (iData[iPos - 4] << 24) | ((iData[iPos - 3] & 0xFF) << 16) | ((iData[iPos - 2] & 0xFF) << 8)
                | (iData[iPos - 1] & 0xFF);
    }

    
    /**
     * Any non-zero byte is true. On overflow readI8 returns 0, so the result is false.
     */
    public boolean readBoolean() {
        return readI8() != 0;
    }
    
    public int readI16()
    {
        if (iPos + 2 > iSize)
        {
            setBad(true);
            return 0;
        }

        iPos += 2;

        return (iData[iPos - 2] << 8) | (iData[iPos - 1] & 0xFF);
    }

    /**
     * Low word first. readU32LE never returns a negative value, so the OR cannot smear sign bits.
     */
    public long readU64LE()
    {
        long   i1 = readU32LE();
        long   i2 = readU32LE();

        return (i2 << 32) | i1;
    }

    public long readU32LE()
    {
        if (iPos + 4 > iSize)
        {
            setBad(true);
            return 0L;
        }

        iPos += 4;

        return ((long) (iData[iPos - 1] & 0xFF) << 24)
                | ((iData[iPos - 2] & 0xFF) << 16) | ((iData[iPos - 3] & 0xFF) << 8)
                | (iData[iPos - 4] & 0xFF);
    }

    
    public int readU16LE()
    {
        if (iPos + 2 > iSize)
        {
            setBad(true);
            return 0;
        }
        iPos += 2;

        return ((iData[iPos - 1] & 0xFF) << 8) | (iData[iPos - 2] & 0xFF);
    }



    /**
     * Produces the same 64 bits as the unsigned form; the caller interprets the sign.
     */
    public long readI64LE()
    {
        return readU64LE();
    }

    
    public int readI32LE()
    {
        if (iPos + 4 > iSize)
        {
            setBad(true);
            return 0;
        }
        iPos += 4;

        return (iData[iPos - 1] << 24) | ((iData[iPos - 2] & 0xFF) << 16) | ((iData[iPos - 3] & 0xFF) << 8)
                | (iData[iPos - 4] & 0xFF);
    }

    
    public int readI16LE()
    {
        if (iPos + 2 > iSize)
        {
            setBad(true);
            return 0;
        }

        iPos += 2;

        return (iData[iPos - 1] << 8) | (iData[iPos - 2] & 0xFF);
    }

   
    
    /**
     * slen bytes are reserved in the data, and maxlen limits how many are decoded. A negative
     * maxlen means no limit, 0 skips the field, and a positive value up to slen truncates.
     * Decoding also stops at the first zero byte. Unless the length check fails, the cursor moves
     * by the full slen. For example, slen 8, maxlen 4 and bytes "ab\0..." decode "ab" and advance
     * 8. A slen of 0 or less returns "" without moving and without flagging.
     */
    public String readUTF8AsString(int maxlen, int slen)
    {
        if (slen <= 0)
            return "";
        if (maxlen == 0) {
            skip(slen);
            return "";
        }
        
        int nReadLen = slen;
        if (iPos + slen > iSize)
        {
            setBad(true);
            return "";
        }
        if (maxlen > 0 && maxlen <= slen) {
            nReadLen = maxlen;
        }
        String str;
        
        try
        {
            for (int i = 0; i < nReadLen; ++i) {
                if (iData[iPos + i] == 0) {
                    nReadLen = i;
                    break;
                }
            }
            str = StringHelper.newStringUTF8(iData, iPos, nReadLen);
        } catch (Exception e) {
            setBad(true);
            str = "";
        }

        iPos += slen;  
        return str;
    }

    /**
     * Trimming drops leading and trailing characters at or below U+0020, such as padding; the
     * empty check only avoids a needless call. The other AndTrim wrappers follow the same pattern.
     */
    public String readUTF8AsStringAndTrim(int maxlen, int slen)
    {
        String s = readUTF8AsString(maxlen, slen);
        if (!s.isEmpty()) {
            return s.trim();
        }
        return s;
    }

    /**
     * slen counts 16-bit code units, each read big-endian through readU16. There is no
     * zero-terminator check, and surrogate pairs pass through as two chars.
     */
    public String readUTF16AsString(int maxLen, int slen)
    {
        if (slen <= 0)
            return "";
        if (maxLen == 0) {
            skip(slen * 2);
            return "";
        }
        
        int nReadLen = slen;
        StringBuffer sb = new StringBuffer();
        if (iPos + slen * 2 > iSize)
        {
            setBad(true);
            return "";
        }
        if (maxLen > 0 && maxLen <= slen) {
            nReadLen = maxLen;
        }
        for (int i = 0; i < nReadLen; ++i) {
            sb.append((char)readU16());
        }
        // Skipping the undecoded tail keeps the cursor at slen*2 bytes past the start: slen 5,
        // maxLen 3 reads 6 bytes and skips 4.
        if (slen > nReadLen) {
            skip((slen - nReadLen) * 2);
        }
        return sb.toString();
    }
    
    public String readUTF16AsStringAndTrim(int maxlen, int slen)
    {
        String s = readUTF16AsString(maxlen, slen);
        if (!s.isEmpty()) {
            return s.trim();
        }
        return s;
    }

    /**
     * szLen is the width of the prefix in bytes. Any other width flags bad without consuming
     * anything.
     */
    public void skipWithByteLength(int szLen)
    {
        int slen;
        switch (szLen)
        {
        case 1:
            slen = readU8();
            break;
        case 2:
            slen = readU16();
            break;
        case 4:
            slen = readI32();
            break;
        default:
            setBad(true);
            return;
        }
        skip(slen);
    }

    /**
     * This prefix counts code units, so the skip is twice the value read.
     */
    public void skipWithUTF16Length(int szLen)
    {
        int slen;
        switch (szLen)
        {
        case 1:
            slen = readU8();
            break;
        case 2:
            slen = readU16();
            break;
        case 4:
            slen = readI32();
            break;
        default:
            setBad(true);
            return;
        }
        skip(slen * 2);
    }

    /**
     * The prefix is in bytes and is halved into code units: a prefix of 10 reads 5 chars.
     */
    public String readUTF16AsStringWithByteLength(int maxLen, int szLen)
    {
        int slen;
        switch (szLen)
        {
        case 1:
            slen = readU8();
            break;
        case 2:
            slen = readU16();
            break;
        case 4:
            slen = readI32();
            break;
        default:
            setBad(true);
            return "";
        }
        return readUTF16AsString(maxLen, slen >> 1);
    }

    
    public String readUTF16AsStringWithByteLengthAndTrim(int maxlen, int slen)
    {
        String s = readUTF16AsStringWithByteLength(maxlen, slen);
        if (!s.isEmpty()) {
            return s.trim();
        }
        return s;
    }

    /**
     * The varint is narrowed to int before halving, so only its low 32 bits count.
     */
    public String readUTF16AsStringWithULEB128ByteLength(int maxLen)
    {
        int slen = (int) readULEB128();
        return readUTF16AsString(maxLen, slen >> 1);
    }
    
    public String readUTF16AsStringWithULEB128ByteLengthAndTrim(int maxlen)
    {
        String s = readUTF16AsStringWithULEB128ByteLength(maxlen);
        if (!s.isEmpty()) {
            return s.trim();
        }
        return s;
    }

    public String readUTF16AsStringWithLength(int maxLen, int szLen)
    {
        int slen;
        switch (szLen)
        {
        case 1:
            slen = readU8();
            break;
        case 2:
            slen = readU16();
            break;
        case 4:
            slen = readI32();
            break;
        default:
            setBad(true);
            return "";
        }
        return readUTF16AsString(maxLen, slen);
    }

    
    public String readUTF16AsStringWithLengthAndTrim(int maxlen, int slen)
    {
        String s = readUTF16AsStringWithLength(maxlen, slen);
        if (!s.isEmpty()) {
            return s.trim();
        }
        return s;
    }

    public String readUTF16AsStringWithULEB128Length(int maxLen)
    {
        int slen = (int) readULEB128();
        return readUTF16AsString(maxLen, slen);
    }
    
    public String readUTF16AsStringWithULEB128LengthAndTrim(int maxlen)
    {
        String s = readUTF16AsStringWithULEB128Length(maxlen);
        if (!s.isEmpty()) {
            return s.trim();
        }
        return s;
    }
    
    /**
     * A maxLen of -1 disables truncation in readUTF16AsString.
     */
    public String readUTF16AsStringWithLength(int szLen)
    {
        return readUTF16AsStringWithLength(-1, szLen);        
    }
    
    public String readUTF16AsStringWithLengthhAndTrim(int szLen)
    {
        String s = readUTF16AsStringWithLength(szLen);
        if (!s.isEmpty()) {
            return s.trim();
        }
        return s;
    }

    
    public String readUTF16AsStringWithULEB128Length()
    {
        return readUTF16AsStringWithULEB128Length(-1);        
    }

    public String readUTF16AsStringWithULEB128LengthAndTrim()
    {
        String s = readUTF16AsStringWithULEB128Length();
        if (!s.isEmpty()) {
            return s.trim();
        }
        return s;
    }
    
    public String readUTF8AsStringWithLength(int maxLen, int szLen)
    {
        int slen;
        switch (szLen)
        {
        case 1:
            slen = readU8();
            break;
        case 2:
            slen = readU16();
            break;
        case 4:
            slen = readI32();
            break;
        default:
            setBad(true);
            return "";
        }
        return readUTF8AsString(maxLen, slen);
    }

    
    public String readUTF8AsStringWithLengthAndTrim(int maxlen, int slen)
    {
        String s = readUTF8AsStringWithLength(maxlen, slen);
        if (!s.isEmpty()) {
            return s.trim();
        }
        return s;
    }

    public String readUTF8AsStringWithULEB128Length()
    {
        return readUTF8AsStringWithULEB128Length(-1);        
    }
    
    public String readUTF8AsStringWithULEB128LengthAndTrim()
    {
        String s = readUTF8AsStringWithULEB128Length();
        if (!s.isEmpty()) {
            return s.trim();
        }
        return s;
    }

    public String readUTF8AsStringWithULEB128Length(int maxLen)
    {
        int slen = (int) readULEB128();
        return readUTF8AsString(maxLen, slen);
    }
    
    public String readUTF8AsStringWithULEB128LengthAndTrim(int maxlen)
    {
        String s = readUTF8AsStringWithULEB128Length(maxlen);
        if (!s.isEmpty()) {
            return s.trim();
        }
        return s;
    }

    
    /**
     * The new position is stored before it is checked, so an out-of-range seek still moves the
     * cursor and sets the flag. END counts backwards from iSize, so pos 4 lands 4 bytes before the
     * end.
     */
    public void seek(int pos, int type)
    {
        switch (type)
        {
        case BEGIN:
            iPos = iBase + pos;
            if (iPos > iSize)
                setBad(true);
            break;
        case CUR:
            iPos = iPos + pos;
            if (iPos > iSize)
                setBad(true);
            break;
        case END:
            iPos = iSize - pos;
            if (iPos < iBase)
                setBad(true);
            break;

        default:
            setBad(true);
            return;
        }
    }


    /**
     * A 4-byte prefix is read signed, so a value of 2^31 or more arrives negative and readBytes
     * flags it.
     */
    public byte[] readBytesWithLength(int szLen)
    {
        int slen;
        switch (szLen)
        {
        case 1:
            slen = readU8();
            break;
        case 2:
            slen = readU16();
            break;
        case 4:
            slen = readI32();
            break;
        default:
            setBad(true);
            return ByteArrayHelper.ZERO_BYTES;
        }
        return readBytes(slen);
    }

    
    
    public byte[] readBytesWithULEB128Length()
    {
        int slen = (int) readULEB128();
        return readBytes(slen);
    }
    


    public String readUTF8AsStringWithLength(int szLen)
    {
        return readUTF8AsStringWithLength(-1, szLen);        
    }
    
    public String readUTF8AsStringWithLengthAndTrim(int szLen)
    {
        String s = readUTF8AsStringWithLength(szLen);
        if (!s.isEmpty()) {
            s = s.trim();
        }
        return s;
    }
    
    
    /**
     * The same encoding as readVU64 but without the 10-byte cap. c holds a sign-extended byte, but
     * the masks make that harmless. For example, 0xE5 0x8E 0x26 gives 101 + (14 << 7) + (38 << 14)
     * = 624485.
     */
    public long readULEB128() {
        long v = 0;
        int i = 0;
        while (iPos < iSize) {
            int c = iData[iPos++];
            v |= (long) (c & 0x7F) << i;
            if ((c & 0x80) == 0) {
                return v;
            }
            i += 7;
        }
        setBad(true);
        return 0;
    }

    
    /**
     * Bit 6 of the final byte is the sign. A single 0x7F gives 127, and extension then makes it
     * -1.
     */
    public long readSLEB128() {
        long v = 0;
        int i = 0;
        while (iPos < iSize) {
            int c = iData[iPos++];
            v |= (long) (c & 0x7F) << i;
            if ((c & 0x80) == 0) {
                // sign-extend when the last byte's sign bit is set
                if ((c & 0x40) != 0 && i <= 56) {
                    // The i <= 56 guard is needed because Java masks long shift counts to 6 bits,
                    // so a shift of 64 would leave ~0L unshifted and overwrite every bit.
                    v |= (~0L) << (i + 7);
                }
                return v;
            }
            i += 7;
        }
        setBad(true);
        return 0;
    }
}
