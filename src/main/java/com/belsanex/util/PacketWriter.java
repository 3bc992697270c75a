/*
 * Builds a binary packet in a byte array one value at a time, big-endian unless
 * setBigEndian(false) is called. Each write method first calls ensureSize, which grows the array
 * or throws, then stores bytes at iPos and advances it. The At methods instead store at an offset
 * from iBase with no capacity check and leave iPos alone, so they can fill in a field reserved
 * earlier. The packet is the bytes from iBase up to iPos, read through toByteArray, writeTo, or
 * byteArray with getLength.
 */
package com.belsanex.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

/**
只写的Packet写入类
*/
public class PacketWriter
{
	//////////////////////////////////////////
	//数据
	///////////////////////////////////////////
	byte[] iData;
	/**
	 * Index in iData where the packet starts; offsets passed to the At methods and to truncate
	 * count from here.
	 */
	int iBase;//起始坐标
	/**
	 * Absolute index in iData of the next byte to write, not relative to iBase.
	 */
	int iPos;
	/**
	 * Room counted from iBase, so the writable end is iBase+iSize; zero on an empty writer, which
	 * ensureSize turns into 1024 before growing.
	 */
	int iSize;//从起始坐标开始最大容量
	boolean bBigEndian;
	boolean bAutoExpand;

	//////////////////////////////////////////////
	//方法
	/////////////////////////////////////////////

	public PacketWriter(byte[] buffer, int off, int len)
	{
		iData=buffer;
		iBase=off;
		iPos=off;
		iSize=len;
		bBigEndian=true;
		// Auto expand is on for a supplied buffer, so writing past len swaps in a new, larger
		// array, and byteArray then returns that array rather than the caller's.
		bAutoExpand=true;
	}

	public PacketWriter(byte[] buffer, int size)
	{
		this(buffer, 0, size);
	}

	public PacketWriter(byte[] buffer)
	{
		this(buffer, 0, buffer.length);
	}
	
	public PacketWriter()
	{
		iData=null;
		iBase=0;
		iPos=0;
		iSize=0;
		bBigEndian=true;
		bAutoExpand=true;
	}

	public void attach(byte[] buffer, int size)
	{
		iData=buffer;
		iBase=0;
		iPos=0;
		iSize=size;
		bBigEndian=true;
		// Unlike the constructors, attach turns auto expand off, so a write past size throws from
		// ensureSize instead of replacing the buffer.
		bAutoExpand=false;
	}

	public void attach(byte[] buffer, int off, int size)
	{
		iData=buffer;
		iBase=off;
		iPos=off;
		iSize=size;
		bBigEndian=true;
		bAutoExpand=false;
	}

	public byte[] byteArray()
	{
		return iData;
	}

	public void truncate(int sizeFromBase)
	{
		if (sizeFromBase<0)
			throw new RuntimeException("negative truncate size");

		int len=getLength();
		if (sizeFromBase>len)
			throw new RuntimeException("truncate size must be less than or equal to the original size");

		// Only iPos moves back, to iBase+sizeFromBase, and the dropped bytes stay in the array;
		// for example, length 10 with truncate(4) takes 6 off iPos.
		iPos-=(len-sizeFromBase);
	}

	public void expand(int newSize)
	{
		// newSize counts from the base, like iSize
		byte arr[]=new byte[iBase+newSize];
		// The new array keeps the same iBase, so everything below iPos, including any bytes before
		// the base, is copied to the same indexes.
		if (iData!=null)
			System.arraycopy(iData, 0, arr, 0, iPos);

		iData=arr;
		iSize=newSize;
	}

	public void ensureSize(int needed)
	{
		// A negative need, or a writer with auto expand off, only gets the bounds check below. A
		// need of zero still allocates an empty writer's array, so a copy of nothing has a target.
		if (bAutoExpand && needed>=0) {
			if (iData==null || iPos+needed>iBase+iSize) {
				if (iSize==0)
					iSize=1024;

				// A large request grows capacity by itself plus half again, and a small one
				// doubles it, so from a position within capacity one call makes enough room; for
				// example, an empty writer asked for 4 bytes sets iSize to 1024, then allocates
				// 2048.
				if (needed>iSize)
					expand(iSize+needed+(needed/2));
				else
					expand(iSize*2);
			}
		}
		else
		{
			// With auto expand off, or with a negative need, the request must fit the fixed
			// capacity or a RuntimeException giving the positions is thrown.
			if (iPos+needed>iBase+iSize)
				throw new RuntimeException("ensureSize FAIL ADD "+needed+" TO "+(iPos+needed)+"VS"+(iBase+iSize));
		}
	}

	public void setBigEndian(boolean b)
	{
		bBigEndian=b;
	}

	public void write(byte[] buffer, int off, int len)
	{
		ensureSize(len);
		System.arraycopy(buffer, off, iData, iPos, len);
		iPos+=len;
	}

	public void write(byte[] buffer)
	{
		write(buffer, 0, buffer.length);
	}

	public void skip(int sz)
	{
		ensureSize(sz);
		iPos+=sz;
	}
	
	// 32 bits IEEE float
	public void writeF4(float f) {
		int i = Float.floatToRawIntBits(f);
		writeI32(i);
	}
	
	// 32 bits IEEE float little endian
	public void writeF4LE(float f) {
		int i = Float.floatToRawIntBits(f);
		writeI32LE(i);
	}

	// 64 bits IEEE double
	public void writeF8(double d) {
		long l = Double.doubleToRawLongBits(d);
		writeI64(l);
	}

	// 64 bits IEEE double little endian
	public void writeF8LE(double d) {
		long l = Double.doubleToRawLongBits(d);
		writeI64LE(l);
	}

	// 32 bits IEEE float
	public void writeF4At(float f, int pos) {
		int i = Float.floatToRawIntBits(f);
		writeI32At(i, pos);
	}
	
	// 32 bits IEEE float little endian
	public void writeF4LEAt(float f, int pos) {
		int i = Float.floatToRawIntBits(f);
		writeI32LEAt(i, pos);
	}
	
	// 32 bits IEEE float
	public void writeFloat(float f) {
		writeF4(f);
	}
	
	// 32 bits IEEE float little endian
	public void writeFloatLE(float f) {
		writeF4LE(f);
	}

	// 64 bits IEEE double
	public void writeDouble(double d) {
		writeF8(d);
	}

	// 64 bits IEEE double little endian
	public void writeDoubleLE(double d) {
		writeF8LE(d);
	}

	// 32 bits IEEE float
	public void writeFloatAt(float f, int pos) {
		writeF4At(f, pos);
	}
	
	// 32 bits IEEE float little endian
	public void writeFloatLEAt(float f, int pos) {
		writeF4LEAt(f, pos);
	}
	
	// 32 bits
	public void writeI32At(int i, int pos)
	{
		// The offset pos is relative to iBase; there is no capacity check and iPos stays put, so
		// all four bytes must already lie inside the array.
		if (bBigEndian)
		{
			iData[iBase + pos + 0]=(byte) (i>>24);
			iData[iBase + pos + 1]=(byte) (i>>16);
			iData[iBase + pos + 2]=(byte) (i>> 8);
			iData[iBase + pos + 3]=(byte) i;
		}
		else
		{
			iData[iBase + pos + 3]=(byte) (i>>24);
			iData[iBase + pos + 2]=(byte) (i>>16);
			iData[iBase + pos + 1]=(byte) (i>> 8);
			iData[iBase + pos + 0]=(byte) i;
		}
	}

	// 32 bits
	public void writeI32LEAt(int i, int pos)
	{
		iData[iBase + pos + 3]=(byte) (i>>24);
		iData[iBase + pos + 2]=(byte) (i>>16);
		iData[iBase + pos + 1]=(byte) (i>> 8);
		iData[iBase + pos + 0]=(byte) i;
	}

	// 32 bits
	public void writeI32(int i)
	{
		ensureSize(4);
		if (bBigEndian)
		{
			iData[iPos+0]=(byte) (i>>24);
			iData[iPos+1]=(byte) (i>>16);
			iData[iPos+2]=(byte) (i>> 8);
			iData[iPos+3]=(byte) i;
		}
		else
		{
			iData[iPos+3]=(byte) (i>>24);
			iData[iPos+2]=(byte) (i>>16);
			iData[iPos+1]=(byte) (i>> 8);
			iData[iPos+0]=(byte) i;
		}
		iPos+=4;
	}

	// 32 bits
	public void writeI32LE(int i)
	{
		ensureSize(4);
		iData[iPos+3]=(byte) (i >>24);
		iData[iPos+2]=(byte) (i >>16);
		iData[iPos+1]=(byte) (i >>8);
		iData[iPos+0]=(byte) i;
		iPos+=4;
	}

	// 32 bits
	public void writeU32(int i)
	{
		writeI32(i);
	}

	public void writeBoolean(boolean b)
	{
		writeI8(b?1:0);
	}

	// 16 bits
	public void writeU16(int i)
	{
		writeI16(i);
	}

	// 16 bits
	public void writeI16At(int i, int pos)
	{
		if (bBigEndian)
		{
			iData[iBase + pos + 0]=(byte) (i>>8);
			iData[iBase + pos + 1]=(byte) i;
		}
		else
		{
			iData[iBase + pos + 1]=(byte) (i>>8);
			iData[iBase + pos + 0]=(byte) i;
		}
	}

	// 16 bits
	public void writeI16(int i)
	{
		ensureSize(2);
		if (bBigEndian)
		{
			iData[iPos]=(byte) (i>>8);
			iData[iPos+1]=(byte) i;
		}
		else
		{
			iData[iPos+1]=(byte) (i>>8);
			iData[iPos+0]=(byte) i;
		}
		iPos+=2;
	}

	// 8 bits
	public void writeI8(int i)
	{
		ensureSize(1);
		iData[iPos]=(byte) i;
		iPos++;
	}

	// 8 bits
	public void writeU8(int i)
	{
		ensureSize(1);
		iData[iPos]=(byte) i;
		iPos++;
	}

	// 64 bits
	public void writeI64(long i)
	{
		// Each half goes through writeI32, which also follows bBigEndian, so high-then-low or
		// low-then-high gives all 8 bytes in one consistent order.
		if (bBigEndian)
		{
			writeI32((int) (i>>32));
			writeI32((int) i);
		}
		else
		{
			writeI32((int) i);
			writeI32((int) (i>>32));
		}
	}

	// 64 bits
	public void writeI64LE(long i)
	{
		writeI32LE((int) i);
		writeI32LE((int) (i>>32));
	}

	// 48 bits
	public void writeI48(long i)
	{
		// Stores bits 0 to 47, the 16 bits above bit 32 and the low 32 ordered by bBigEndian;
		// writeI16 keeps only 16 bits, so higher bits are dropped.
		if (bBigEndian)
		{
			writeI16((int) (i>>32));
			writeI32((int) i);
		}
		else
		{
			writeI32((int) i);
			writeI16((int) (i>>32));
		}
	}

	// 64 bits
	public void writeU64(long i)
	{
		writeI64(i);
	}

	// 48 bits
	public void writeU48(long i)
	{
		writeI48(i);
	}

	// 1-10 bytes of 64 bits
	public void writeVU64(long value)
	{
		// The size is the count of 7-bit groups; a negative value always takes 10.
		int size=0;
		// determine count of write octets
		if (value < 0) size=10;
		else
		{
			// Five groups of 7 bits cover 35 bits, so any bit set above bit 34 means those 5 bytes
			// plus the groups high needs; for example, 2^35 gives high 1 and size 6, while 300
			// gives size 2.
			long low=value&0x7FFFFFFFFL;
			long high=(value>>35)&0x1FFFFFFFL;
			if (high > 0)
			{
				size+=5;
				if (high <= 127) size++;
				else if (high <= 16383) size+=2;
				else if (high <= 2097151) size+=3;
				else if (high <= 268435455) size+=4;
				else if (high <= 536870911) size+=5;
			}
			else
			{
				if (low <= 127) size++;
				else if (low <= 16383) size+=2;
				else if (low <= 2097151) size+=3;
				else if (low <= 268435455) size+=4;
				else if (low <= 34359738367L) size+=5;
			}
		}
		// ensure size
		ensureSize(size);

		// write octets
		int n;
		// Each byte but the last carries continuation bit 0x80 over the low 7 bits, so 300 is
		// written as 0xAC then 0x02.
		for (n=0;n<size-1;n++)
		{
			iData[iPos]=(byte) (0x80|(value&0x7F));
			iPos++;
			value>>=7;
		}
		iData[iPos]=(byte) (value&0x7F);
		iPos++;
	}
	
	///////////////////////////////
	// String
	///////////////////////////////
	public void writeUTF16WithLength(String text, int szSize)
	{
		if (text==null) text="";
		switch (szSize)
		{
			// A szSize of 1, 2 or 4 sets the width of the char-count prefix; any other value
			// writes no prefix.
			case 1: writeU8(text.length()); break;
			case 2: writeU16(text.length()); break;
			case 4: writeU32(text.length()); break;
		}
		writeFixedUTF16Array(text, text.length());
	}

	public void writeUTF16WithByteLength(String text, int szSize)
	{
		if (text==null) text="";
		switch (szSize)
		{
			// The prefix is the byte count, two per char, while the text itself is still written
			// by char count.
			case 1: writeU8(text.length()*2); break;
			case 2: writeU16(text.length()*2); break;
			case 4: writeU32(text.length()*2); break;
		}
		writeFixedUTF16Array(text, text.length());
	}

	public void writeUTF16WithULEB128Length(String text)
	{
		if (text==null) text="";
		writeULEB128(text.length());
		writeFixedUTF16Array(text, text.length());
	}

	public void writeUTF16WithULEB128ByteLength(String text)
	{
		if (text==null) text="";
		writeULEB128(text.length()*2);
		writeFixedUTF16Array(text, text.length());
	}

	public void writeFixedUTF16Array(String text, int lenInChars)
	{
		int len=text.length();
		// Longer text is cut to lenInChars and shorter text is padded with zero chars, so exactly
		// lenInChars*2 bytes are written; for example, "ab" with 4 writes a, b, 0, 0.
		if (len>lenInChars) len=lenInChars;
		// One up-front check covers the whole array, so the writeI16 calls below find room already
		// made.
		ensureSize(lenInChars*2);
		int i;
		for (i=0;i<len;i++)
			writeI16(text.charAt(i));

		for (;i<lenInChars;i++)
			writeI16(0);
	}

	public byte[] toByteArray()
	{
		// Copies only the bytes from iBase to iPos; a writer with no array yields an empty result.
		byte arr[]=new byte[iPos-iBase];

		if (iData!=null)
			System.arraycopy(iData, iBase, arr, 0, iPos-iBase);

		return arr;
	}

	public void writeUTF8WithLength(String text, int szSize)
	{
		byte buffer[];
		try {
			// If the UTF-8 helper throws, the text is encoded in the platform default charset
			// instead; either way the prefix counts bytes, not chars.
			buffer=StringHelper.getBytesUTF8(text);
		}
		catch (Exception e) {
			buffer=text.getBytes();
		}

		switch (szSize)
		{
			case 1: writeU8(buffer.length); break;
			case 2: writeU16(buffer.length); break;
			case 4: writeU32(buffer.length); break;
		}

		write(buffer);
	}

	public void writeUTF8WithULEB128Length(String text)
	{
		byte buffer[];
		try {
			buffer=StringHelper.getBytesUTF8(text);
		}
		catch (Exception e) {
			buffer=text.getBytes();
		}

		writeULEB128(buffer.length);
		write(buffer);
	}

	public int getBasePos()
	{
		return iBase;
	}

	public int getPos()
	{
		return iPos;
	}

	public int getOffset()
	{
		return iPos-iBase;
	}

	public int getLength()
	{
		return iPos-iBase;
	}

	public void writeRandomBytes(int sz, Random rand)
	{
		// Room is checked once for all sz bytes; each byte is the low 8 bits of one nextInt call.
		ensureSize(sz);
		for (;sz>0;sz--)
			writeU8(rand.nextInt());
	}

	public void writeBytesWithLength(byte[] data, int szSize)
	{
		switch (szSize)
		{
			case 1: writeU8(data.length); break;
			case 2: writeU16(data.length); break;
			case 4: writeU32(data.length); break;
		}

		write(data);
	}

	public void writeBytesWithULEB28Length(byte[] data)
	{
		writeULEB128(data.length);

		write(data);
	}

	public void writeRandomBytesWithLength(int sz, int szSize, Random rand)
	{
		switch (szSize)
		{
			case 1: writeU8(sz); break;
			case 2: writeU16(sz); break;
			case 4: writeU32(sz); break;
		}

		writeRandomBytes(sz, rand);
	}

	public void writeRandomBytesWithULEB128Length(int sz, Random rand)
	{
		writeULEB128(sz);

		writeRandomBytes(sz, rand);
	}

	public void write(PacketWriter w)
	{
		int len=w.getLength();

		ensureSize(len);
		// An empty w may have no array to copy from.
		if (len==0)
			return;
		
		// Copies the other writer's bytes starting from its own base, leaving w unchanged.
		System.arraycopy(w.iData, w.iBase, iData, iPos, len);

		iPos+=len;
	}

	public void writeTo(OutputStream outs) throws IOException
	{
		if (iData==null)
			return;

		outs.write(iData, iBase, iPos-iBase);
	}

	public void writeULEB128(int v)
	{
		int n=1;
		// Counts 7-bit groups with an unsigned shift, so a negative int is encoded as its unsigned
		// 32-bit value in 5 bytes; 300 gives n=2.
		for (int vv=v>>>7;vv!=0;vv>>>=7) n++;

		ensureSize(n);

		for (int vv=v, i=0;i<n;i++,vv>>>=7)
			iData[iPos+i]=(byte) (0x7f&vv | (i==(n-1)?0:0x80));

		iPos+=n;
	}

	public int writeULEB128At(int v, int pos)
	{
		int n=1;
		for (int vv=v>>>7;vv!=0;vv>>>=7) n++;

		for (int vv=v, i=0;i<n;i++,vv>>>=7)
			iData[iBase+pos+i]=(byte) (0x7f&vv | (i==(n-1)?0:0x80));

		// Returns the byte count so the caller can step past a value placed at a reserved offset;
		// no capacity check is made.
		return n;
	}

	public void writeULEB128(long v)
	{
		int n=1;
		for (long vv=v>>>7;vv!=0L;vv>>>=7) n++;

		ensureSize(n);

		for (int i=0;i<n;i++,v>>>=7)
			iData[iPos+i]=(byte) (0x7fL&v | (i==(n-1)?0:0x80));

		iPos+=n;
	}

	public int writeULEB128At(long v, int pos)
	{
		int n=1;
		for (long vv=v>>>7;vv!=0L;vv>>>=7) n++;

		for (int i=0;i<n;i++,v>>>=7)
			iData[iBase+pos+i]=(byte) (0x7fL&v | (i==(n-1)?0:0x80));

		return n;
	}

	public void writeSLEB128(int v)
	{
		int n=1;
		// Counts groups until the rest of the arithmetic shift is all zeros or all ones, that is,
		// pure sign.
		for (int vv=v>>7;vv!=-1;vv>>=7)
		{
			if (vv==0) break;

			n++;
		}

		int fb=(v>>((n-1)*7))&0x40;
		// Bit 0x40 of the top group is read as the sign, so if it disagrees with v one more group
		// is added; 64 gives n=1 with 0x40 set, so n becomes 2 and the bytes are 0xC0, 0x00, while
		// -1 stays as the single byte 0x7F.
		if ((v<0&&fb==0)||(v>=0&&fb!=0)) n++;

		ensureSize(n);

		for (int vv=v, i=0;i<n;i++,vv>>=7)
			iData[iPos+i]=(byte) (0x7f&vv | (i==(n-1)?0:0x80));

		iPos+=n;
	}

	public int writeSLEB128At(int v, int pos)
	{
		int n=1;
		for (int vv=v>>7;vv!=-1;vv>>=7)
		{
			if (vv==0) break;

			n++;
		}

		int fb=(v>>((n-1)*7))&0x40;
		if ((v<0&&fb==0)||(v>=0&&fb!=0)) n++;

		for (int vv=v, i=0;i<n;i++,vv>>=7)
			iData[iBase+pos+i]=(byte) (0x7f&vv | (i==(n-1)?0:0x80));

		return n;
	}

	public void writeSLEB128(long v)
	{
		int n=1;
		for (long vv=v>>7;vv!=-1L;vv>>=7)
		{
			if (vv==0L) break;

			n++;
		}

		int fb=(int) ((v>>((n-1)*7L))&0x40L);
		if ((v<0L&&fb==0)||(v>=0L&&fb!=0)) n++;

		ensureSize(n);

		for (int i=0;i<n;i++,v>>=7)
			iData[iPos+i]=(byte) (0x7fL&v | (i==(n-1)?0:0x80));

		iPos+=n;
	}

	public int writeSLEB128At(long v, int pos)
	{
		int n=1;
		for (long vv=v>>7;vv!=-1L;vv>>=7)
		{
			if (vv==0L) break;

			n++;
		}

		int fb=(int) ((v>>((n-1)*7L))&0x40L);
		if ((v<0L&&fb==0)||(v>=0L&&fb!=0)) n++;

		for (int i=0;i<n;i++,v>>=7)
			iData[iBase+pos+i]=(byte) (0x7fL&v | (i==(n-1)?0:0x80));

		return n;
	}
}
