/*
 * Byte-array utilities: equality checks, concatenation and copying, repeating-key XOR, packing two
 * ints into a long, whole-file load and save, and a reversible keyed format named VB1. A VB1
 * record is one prefix byte, zero to two random filler bytes, the key, and then the payload,
 * transformed byte by byte. The prefix fixes the filler and key lengths and also seeds the
 * rotation. Encoders come in allocating, into-a-buffer and in-place forms, each paired with a
 * decoder, and main round-trips them all.
 */
package com.belsanex.util;

import com.belsanex.framework.StreamHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

public class ByteArrayHelper 
{
    /**
     * Shared empty array; with zero length, nothing can be written into it.
     */
    public static final byte[] ZERO_BYTES = new byte[0];

    public static boolean equals(byte[] a, byte[] b)
    {
        // The same reference, including both being null, counts as equal before the null check.
        if (a == b)
            return true;
       
        if (a == null || b == null)
            return false;
       
        if (a.length != b.length)
            return false;

        for (int i = 0; i < a.length; i++) 
        {
            if (a[i] != b[i])
                return false;         
        }

        return true;
    }

    /**
     * Compares length bytes starting at each offset; a range that runs past either array gives
     * false instead of an exception.
     */
    public static boolean equals(byte[] a, int fromA, byte[] b, int fromB, int length)
    {
        if (a.length - fromA < length || b.length - fromB < length)
            return false;
        
        // The same array with the same start compares a region with itself, so the loop is
        // skipped.
        if (a == b && fromA == fromB)
            return true;

        for (int i = 0; i < length; i++) 
        {
            if (a[fromA + i] != b[fromB + i])
                return false;         
        }

        return true;
    }

    public static byte[] concat(byte[] a, byte[] b)
    {
        byte[] dat = new byte[a.length + b.length];

        System.arraycopy(a, 0, dat, 0, a.length);
        System.arraycopy(b, 0, dat, a.length, b.length);

        return dat;
    }

    public static byte[] dup(byte[] bytes)
    {
        return dup(bytes, 0, bytes.length);
    }
    
    public static byte[] dup(byte[] bytes, int from, int length)
    {
        byte[] dest = new byte[length];
        System.arraycopy(bytes, from, dest, 0, length);
        return dest;
    }
    
    /**
     * The key repeats over the data: with a 3-byte key, byte 4 uses key[1]. Applying the same key
     * twice restores the input, and an empty key makes i % keyLen throw ArithmeticException.
     */
    public static void xorInplace(byte[] raw, byte[] key)
    {
        int keyLen = key.length;

        for (int i = 0; i < raw.length; i++)
            raw[i] ^= key[i % keyLen];
    }

    public static void xorInplace(byte[] raw, int off, int len, byte[] key)
    {
        int keyLen = key.length;

        for (int i = 0; i < len; i++)
            raw[i + off] ^= key[i % keyLen];
    }
    
    /**
     * Here keyLen is the number of key bytes used from keyOff on, so the key can be a slice of a
     * larger array.
     */
    public static void xorInplace(byte[] raw, int off, int len, byte[] key, int keyOff, int keyLen)
    {
        for (int i = 0; i < len; i++)
            raw[i + off] ^= key[keyOff + i % keyLen];
    }
    
    /**
     * Works like xorInplace but writes into a new array and leaves raw untouched.
     */
    public static byte[] xor(byte[] raw, byte[] key)
    {
        byte[] dat = new byte[raw.length];
        int keyLen = key.length;

        for (int i = 0; i < raw.length; i++)
            dat[i] = (byte)(raw[i] ^ key[i % keyLen]);

        return dat;
    }
    
    public static byte[] xor(byte[] raw, int off, int len, byte[] key, int keyOff, int keyLen)
    {
        byte[] dat = new byte[len];

        for (int i = 0; i < len; i++)
            dat[i] = (byte)(raw[i + off] ^ key[keyOff + i % keyLen]);

        return dat;
    }

    /**
     * A 16-entry table mixed into each key byte and into the rotation amount, indexed by the low
     * four bits of the position.
     */
    private static final byte[] VB1_SUFFLE = { (byte)0xa5, 0x47, 0x5a, 0x38, 0x55, 0x69, (byte)0xaa, 0x22, (byte)0xaf, 0x33,0x5f, (byte)0x81, (byte)0xf5, (byte)0xed, (byte)0xfa, (byte)0xbc };

    /// Usage only key rotation
    private static void xxorAndRotInplace(byte[] raw, int off, int len, byte[] key, int rot)
    {
        // Encodes in place. For position i, it replaces the key byte at i % keyLen with that byte
        // XOR table[i & 15]. It takes r from rot, i, that table entry and the new key byte, masked
        // to 0..7. It then rotates the data byte left by r and XORs it with the new key byte. The
        // caller's key array is modified.
        int keyLen = key.length;

        for (int i = 0; i < len; i++)
        {
            byte k = (byte)(key[i % keyLen] ^ VB1_SUFFLE[i & 0xf]);
            key[i % keyLen] = k;

            int r = (rot + i + (VB1_SUFFLE[i & 0xf]) + key[i % keyLen]) & 7;
            byte b = raw[i + off];

            // Rotates the 8-bit value left; the 0xff mask keeps sign bits out of the right shift,
            // and r = 0 leaves the byte unchanged.
            b = (byte)((b << r) | ((b & 0xff) >> (8 - r)));
            raw[i + off] = (byte)(b ^ k);
        }
    }

    /**
     * Inverse of the encoding step. Key evolution and r depend only on the key, rot and the
     * position, never on the data, so the same sequence is recomputed here; each byte is XORed
     * with k first and then rotated right by r.
     */
    private static byte[] xxorAndRotR(byte[] raw, int off, int len, byte[] key, int keyOff, int keyLen, int rot)
    {
        byte[] dat = new byte[len];
        // the key changes as it goes, so a copy keeps the input intact
        key = Arrays.copyOfRange(key, keyOff, keyOff + keyLen);
        // The copy starts at index 0, so later indexing uses the copy's own positions.
        keyOff = 0;

        for (int i = 0; i < len; i++)
        {
            byte k = (byte)(key[keyOff + i % keyLen] ^ VB1_SUFFLE[i & 0xf]);
            key[keyOff + i % keyLen] = k;

            int r = (rot + i + (VB1_SUFFLE[i & 0xf]) + key[keyOff + i % keyLen]) & 7;
            byte b = (byte)(raw[i + off] ^ k);

            b = (byte)(((b & 0xff) >> r) | (b << (8 - r)));
            dat[i] = b;
        }

        return dat;
    }
    
    /**
     * Same transform as the private encoder, but it reads input and writes dest. It evolves a copy
     * of the key placed in temp at tempOffset, so the key at its source stays intact; temp needs
     * keyLen free bytes there.
     */
    public static void xxorAndRotInplace(byte[] input, int off, byte[] dest, int destOff, int inputLen, byte[] key, int keyOff, int keyLen, int rot, byte[] temp, int tempOffset)
    {
        System.arraycopy(key, keyOff, temp, tempOffset, keyLen);

        for (int i = 0; i < inputLen; i++)
        {
            int ti = tempOffset + i % keyLen;
            byte k = (byte)(temp[ti] ^ VB1_SUFFLE[i & 0xf]);
            temp[ti] = k;

            int r = (rot + i + (VB1_SUFFLE[i & 0xf]) + temp[ti]) & 7;

            byte b = input[i + off];

            b = (byte)((b << r) | ((b & 0xff) >> (8 - r)));
            dest[i + destOff] = (byte)(b ^ k);
        }
    }
    
    /**
     * Uses a single array: it reads at off, writes at destOff and evolves the key in temp. Bytes
     * are handled in increasing order, so a destOff after off would overwrite input not yet read.
     */
    public static void xxorAndRotInplace(byte[] raw, int off, int destOff, int inputLen, byte[] key, int keyOff, int keyLen, int rot, byte[] temp, int tempOffset)
    {
        System.arraycopy(key, keyOff, temp, tempOffset, keyLen);

        for (int i = 0; i < inputLen; i++)
        {
            int ti = tempOffset + i % keyLen;
            byte k = (byte)(temp[ti] ^ VB1_SUFFLE[i & 0xf]);
            temp[ti] = k;

            int r = (rot + i + (VB1_SUFFLE[i & 0xf]) + temp[ti]) & 7;

            byte b = raw[i + off];

            b = (byte)((b << r) | ((b & 0xff) >> (8 - r)));
            raw[i + destOff] = (byte)(b ^ k);
        }
    }
    
    /**
     * Decodes in place and evolves the key directly in key, so the stored key bytes are
     * overwritten and the record cannot be decoded a second time.
     */
    public static void xxorAndRotRInplace(byte[] raw, int off, int destOff, int len, byte[] key, int keyOff, int keyLen, int rot)
    {
        for (int i = 0; i < len; i++)
        {
            byte k = (byte)(key[keyOff + i % keyLen] ^ VB1_SUFFLE[i & 0xf]);
            key[keyOff + i % keyLen] = k;

            int r = (rot + i + (VB1_SUFFLE[i & 0xf]) + key[keyOff + i % keyLen]) & 7;

            byte b = (byte)(raw[i + off] ^ k);

            b = (byte)(((b & 0xff) >> r) | (b << (8 - r)));
            raw[destOff + i] = b;
        }

    }
    
    /**
     * Allocating encoder; the result has input.length + 1 + randLen + keyLen bytes.
     */
    public static byte[] encodeXorVB1(byte[] input, int minKeyLen, Random rand)
    {
        byte prefix = (byte)rand.nextInt();

        // Example: prefix 0x5B gives randLen = 5 % 3 = 2 and keyLen = minKeyLen + 11 % 3 =
        // minKeyLen + 2. Because both values come from a nibble taken % 3, the extras are always 0
        // to 2.
        int randLen = ((prefix >> 4) & 0xf) % 3;
        int keyLen = minKeyLen + ((prefix & 0xf) % 3);

        byte[] data = new byte[input.length + randLen + 1 + keyLen];
        byte[] keys = new byte[keyLen];
        byte[] rnds = new byte[randLen];

        rand.nextBytes(rnds);
        rand.nextBytes(keys);
        data[0] = prefix;

        System.arraycopy(rnds, 0, data, 1, rnds.length);
        // The key is stored in data before encoding, because xxorAndRotInplace rewrites keys as it
        // runs and the decoder needs the original bytes.
        System.arraycopy(keys, 0, data, 1 + rnds.length, keys.length);

        int dataOff = 1 + rnds.length + keys.length;
        System.arraycopy(input, 0, data, dataOff, input.length);        
        // prefix becomes rot after sign extension to int; only the low three bits of the sum are
        // used, and sign extension does not change them.
        xxorAndRotInplace(data, dataOff, input.length, keys, prefix);

        return data;
    }
    
    /**
     * Upper bound for encoders that need no temp area. Example: inputLen 10 and minKeyLen 4 give 1
     * + 4 + 2 + 2 + 10 = 19, which matches the largest record of 1 + 2 filler + 6 key + 10 bytes.
     */
    public static int getEncodedXorVB1MaxLength(int inputLen, int minKeyLen)
    {
        return 1 /* prefix*/ + minKeyLen /* key */ + 2 /* random */ + 2 /* pad */ + inputLen;
    }
    
    /**
     * Buffer size for the buffer-writing encoders, which also place a key copy after the payload.
     * Example: inputLen 10 and minKeyLen 4 give 1 + 12 + 2 + 10 = 25, covering the worst case of 1
     * + 2 + 6 + 10 + 6 = 25.
     */
    public static int getEncodedXorVB1MaxLengthWithTemp(int inputLen, int minKeyLen)
    {
        return 1 /* prefix*/ + (minKeyLen + 2) * 2 /* key and copy of key */ + 2 /* random */ + inputLen;
    }
    
    /**
     * Fills length bytes from successive nextInt values, lowest byte first. Length 6 uses one full
     * int and the two low bytes of a second, and length 0 draws nothing.
     */
    public static void nextBytes(Random rand, byte[] buf, int offset, int length)
    {
        for (int i = 0, len = length; i < len;)
        {
            int rnd = rand.nextInt();

            for (int n = Math.min(len - i, 4); n-- > 0;)
            {
                buf[offset + i++] =  (byte)rnd;
                rnd >>= 8;
            }
        }
    }
    
    /**
     * Same filling scheme, drawing from FastRandom.nextInt.
     */
    public static void nextBytes(FastRandom rand, byte[] buf, int offset, int length)
    {
        for (int i = 0, len = length; i < len;)
        {
            int rnd = rand.nextInt();

            for (int n = Math.min(len - i, 4); n-- > 0;)
            {
                buf[offset + i++] =  (byte)rnd;
                rnd >>= 8;
            }
        }
    }
    
    /**
     * Writes the record at outputOff in output and returns its length. Output also needs keyLen
     * bytes after the payload for the key copy, as counted by getEncodedXorVB1MaxLengthWithTemp.
     */
    public static int encodeXorVB1(byte[] output, int outputOff, byte[] input, int inputOff, int inputLen, int minKeyLen, Random rand)
    {
        byte prefix = (byte)rand.nextInt();
        
        int randLen = ((prefix >> 4) & 0xf) % 3;
        int keyLen = minKeyLen + ((prefix & 0xf) % 3);

        int randOff = outputOff + 1;
        int keyOff = randOff + randLen;
        int destOff = keyOff + keyLen;
        // The temp area for the evolving key sits right after the payload, so it lies outside the
        // returned length.
        int tempOff = destOff + inputLen;
                  
        output[outputOff + 0] = prefix;
        nextBytes(rand, output, randOff, randLen);
        nextBytes(rand, output, keyOff, keyLen);
        
        xxorAndRotInplace(input, inputOff, output, destOff, inputLen, output, keyOff, keyLen, prefix, output, tempOff);
        return 1 /* prefix*/ + randLen + keyLen + inputLen /* payload */;
    }
    
    /**
     * Encodes within one buffer; the input is moved to where the payload belongs before the header
     * is written.
     */
    public static int encodeXorVB1Inplace(byte[] inputAndOutput, int outputOff, int inputOff, int inputLen, int minKeyLen, Random rand)
    {
        byte prefix = (byte)rand.nextInt();
        
        int randLen = ((prefix >> 4) & 0xf) % 3;
        int keyLen = minKeyLen + ((prefix & 0xf) % 3);

        int randOff = outputOff + 1;
        int keyOff = randOff + randLen;
        int destOff = keyOff + keyLen;
        int tempOff = destOff + inputLen;
                  
        // This move must come first. Prefix, filler and key are written from outputOff on and
        // would overwrite input that starts there, as in main, where both offsets are equal.
        // System.arraycopy handles the overlapping ranges.
        if (inputOff != destOff)
            System.arraycopy(inputAndOutput, inputOff, inputAndOutput, destOff, inputLen);
        
        inputAndOutput[outputOff + 0] = prefix;
        nextBytes(rand, inputAndOutput, randOff, randLen);
        nextBytes(rand, inputAndOutput, keyOff, keyLen);
        
        // Reads and writes the same position, so each byte is read before it is replaced.
        xxorAndRotInplace(inputAndOutput, destOff, inputAndOutput, destOff, inputLen, inputAndOutput, keyOff, keyLen, prefix, inputAndOutput, tempOff);
        return 1 /* prefix*/ + randLen + keyLen + inputLen /* payload */;
    }    

    /**
     * Allocating encoder for a slice of input; the layout is the same as the whole-array form.
     */
    public static byte[] encodeXorVB1(byte[] input, int inputOff, int inputLen, int minKeyLen, Random rand)
    {
        byte prefix = (byte)rand.nextInt();

        int randLen = ((prefix >> 4) & 0xf) % 3;
        int keyLen = minKeyLen + ((prefix & 0xf) % 3);

        byte[] data = new byte[inputLen + randLen + 1 + keyLen];
        byte[] keys = new byte[keyLen];
        byte[] rnds = new byte[randLen];

        rand.nextBytes(rnds);
        rand.nextBytes(keys);
        data[0] = prefix;

        System.arraycopy(rnds, 0, data, 1, rnds.length);
        System.arraycopy(keys, 0, data, 1 + rnds.length, keys.length);

        int dataOff = 1 + rnds.length + keys.length;
        System.arraycopy(input, inputOff, data, dataOff, inputLen);
        xxorAndRotInplace(data, dataOff, inputLen, keys, prefix);

        return data;
    }

    /**
     * Decodes a whole-array record. The result has input.length - (1 + randLen + keyLen) bytes,
     * and input is left unchanged.
     */
    public static byte[] decodeXorVB1(byte[] input, int minKeyLen)
    {
        byte prefix = input[0];

        int randLen = ((prefix >> 4) & 0xf) % 3;
        int keyLen = minKeyLen + ((prefix & 0xf) % 3);

        int off = 1 + randLen + keyLen;
        
        byte[] data = xxorAndRotR(input, off, input.length - off, input, 1 + randLen, keyLen, prefix);

        return data;
    }
    
    /**
     * Slice form: the prefix is at inputOff, and the key offset is counted from inputOff.
     */
    public static byte[] decodeXorVB1(byte[] input, int inputOff, int inputLen, int minKeyLen)
    {
        byte prefix = input[inputOff + 0];

        int randLen = ((prefix >> 4) & 0xf) % 3;
        int keyLen = minKeyLen + ((prefix & 0xf) % 3);

        int off = 1 + randLen + keyLen;
        
        byte[] data = xxorAndRotR(input, inputOff + off, inputLen - off, input, 1 + randLen + inputOff, keyLen, prefix);

        return data;
    }
    
    /**
     * low is masked so that its sign does not fill the high word: high 1 and low -1 give
     * 0x1FFFFFFFF.
     */
    public static long makeLong(int high, int low)
    {
        return ((long)high << 32) | ((long)low & 0xffffffffL);
    }
    
    public static int getHigh(long v)
    {
        // Arithmetic shift and then a cast, so the high value given to makeLong comes back with
        // its sign.
        return (int)(v >> 32);
    }

    public static int getLow(long v)
    {
        return (int)(v & 0xffffffffL);
    }    

    /**
     * Decodes in place, leaves the payload at inputOff + 1 + randLen + keyLen and returns its
     * length. The stored key is used up by the decode.
     */
    public static int decodeXorVB1Inplace(byte[] input, int inputOff, int inputLen, int minKeyLen)
    {
        byte prefix = input[inputOff + 0];

        int randLen = ((prefix >> 4) & 0xf) % 3;
        int keyLen = minKeyLen + ((prefix & 0xf) % 3);

        int off = 1 + randLen + keyLen;
                
        xxorAndRotRInplace(input, inputOff + off, inputOff + off, inputLen - off, input, inputOff + 1 + randLen, keyLen, prefix);

        return inputLen - off;
    }  

    public static byte[] loadFileAsByteArray(File file) throws IOException 
    {
    	FileInputStream fis = null;

        // file == Resource ?
        if (!file.exists()) 
        {
        	// A path that does not exist on disk is looked up as a classpath resource through this
        	// class's loader.
        	InputStream ins = ByteArrayHelper.class.getClassLoader().getResourceAsStream(file.getPath());

        	try
        	{
	        	return StreamHelper.dumpStreamAsByteArray(ins, -1, 4096);
        	}
        	finally
        	{
		        // Closes the stream whether or not the read succeeded.
		        if (ins != null)
		            ins.close();
        	}
        }
        else
        {
        	fis = new FileInputStream(file);
        	
        	try
        	{
		    	return StreamHelper.dumpStreamAsByteArray(fis, -1, 4096);
        	}
    		finally
    		{
		        if (fis != null) 
		            fis.close();
    		}
        }
    }
    
	public static byte[] loadFileAsByteArray(String file) throws IOException
	{
		return loadFileAsByteArray(new File(file));
	}
	
    public static void saveByteArrayToFile(byte[] data, int byteOffset, int byteCount, File dest) throws IOException
    {
        FileOutputStream fos = null;
        // Creates dest or truncates it; the close in finally runs even if the write fails.
        fos = new FileOutputStream(dest);

        try
        {
            fos.write(data, byteOffset, byteCount);
        }
        finally
        {
            fos.close();
        }
    }  
    
    public static void saveByteArrayToFile(byte[] data, int byteOffset, int byteCount, String dest) throws IOException
    {
        saveByteArrayToFile(data, byteOffset, byteCount, new File(dest));
    }     
    
    public static void saveByteArrayToFile(byte[] data, File dest) throws IOException
    {
        saveByteArrayToFile(data, 0, data.length, dest);
    }
    
    public static void saveByteArrayToFile(byte[] data, String dest) throws IOException
    {
        saveByteArrayToFile(data, new File(dest));
    }    
    
    /**
     * Self-test: 100000 rounds with a fixed seed and payload lengths from 0 to 999. Each round
     * encodes both into a buffer and in place and checks both decoders against the original; any
     * failure is rethrown with the round number.
     */
    public static void main( String[] args )
    {
        int minKeyLen = 4;
        int baseOff = 0;
        Random rand = new Random(0x12345678);

        for (int i = 0; i < 100000; i++) 
        {
	        try
	        {
	        	int dataLen = i % 1000;	        	
	        	byte[] orig = new byte[dataLen];
	        	rand.nextBytes(orig);
	        	
	            byte[] inlineBuf = new byte[getEncodedXorVB1MaxLengthWithTemp(dataLen, minKeyLen) + baseOff];
		            
	        	int encLen = ByteArrayHelper.encodeXorVB1(inlineBuf, baseOff, orig, 0, orig.length, minKeyLen, rand);
	        	
	            // The copy is needed because the in-place decode below overwrites the key in
	            // inlineBuf.
	            byte[] enc1 = dup(inlineBuf);

	            // check with no inline buffers
	            // check with inline buffers
	            
	            byte[] origDec = ByteArrayHelper.decodeXorVB1(enc1, baseOff, encLen, minKeyLen);
	
	            if (origDec.length != orig.length)
	                throw new RuntimeException("ASSERT 0 " + origDec.length + " " + orig.length);
	
	            if (!ByteArrayHelper.equals(origDec, 0, orig, 0, orig.length))
	                throw new RuntimeException("ASSERT 1");
	            
	            int decLen = ByteArrayHelper.decodeXorVB1Inplace(inlineBuf, baseOff, encLen, minKeyLen);
	            
	            if (decLen != orig.length)
	                throw new RuntimeException("ASSERT 2");
	            
	            // The in-place decoder leaves the payload after the header, at baseOff + encLen -
	            // decLen.
	            if (!ByteArrayHelper.equals(inlineBuf, baseOff + encLen - decLen, orig, 0, orig.length))
	                throw new RuntimeException("ASSERT 3");
	            
	            // Puts the plain data back at the record start, which tests the case where the
	            // input overlaps the header.
	            System.arraycopy(orig, 0, inlineBuf, baseOff, orig.length);
	            encLen = encodeXorVB1Inplace(inlineBuf, baseOff, baseOff, orig.length, minKeyLen, rand);
	            
	            byte[] enc3 = dup(inlineBuf);
	            
	            origDec = ByteArrayHelper.decodeXorVB1(enc3, baseOff, encLen, minKeyLen);
	
	            if (origDec.length != orig.length)
	                throw new RuntimeException("ASSERT 4 " + origDec.length + " " + orig.length);
	
	            if (!ByteArrayHelper.equals(origDec, 0, orig, 0, orig.length))
	                throw new RuntimeException("ASSERT 5");
	            
	            decLen = ByteArrayHelper.decodeXorVB1Inplace(inlineBuf, baseOff, encLen, minKeyLen);
	            
	            if (decLen != orig.length)
	                throw new RuntimeException("ASSERT 6");
	            
	            if (!ByteArrayHelper.equals(inlineBuf, baseOff + encLen - decLen, orig, 0, orig.length))
	                throw new RuntimeException("ASSERT 7");
	        }
	        catch(Exception ex)
	        {
	        	throw new RuntimeException("EXCEPTION AT " + i, ex);
	        }
        }
        
        System.out.println("OK");
    }     
}
