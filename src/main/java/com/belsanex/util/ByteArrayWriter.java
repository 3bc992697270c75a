/*
 * A character Writer that encodes text into an in-memory byte buffer through an
 * OutputStreamWriter; toByteArray returns the bytes written so far. Writes pass straight to the
 * encoder, which may hold characters until a flush.
 */
package com.belsanex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;

public class ByteArrayWriter extends Writer 
{
	private ByteArrayOutputStream byteArrayOutputStream;
	private Writer writer; 	

	public ByteArrayWriter(int size, Charset charset)
	{
		byteArrayOutputStream = new ByteArrayOutputStream(size);
		writer = new OutputStreamWriter(byteArrayOutputStream, charset);
	}

	public ByteArrayWriter(int size, String charset) throws UnsupportedEncodingException
	{
		byteArrayOutputStream = new ByteArrayOutputStream(size);
		writer = new OutputStreamWriter(byteArrayOutputStream, charset);
	}

	/**
	 * Defaults to StringHelper.charsetUTF8; the no-argument form also uses an initial capacity of
	 * 64 bytes.
	 */
	public ByteArrayWriter(int size)
	{
		this(size, StringHelper.charsetUTF8);
	}

	public ByteArrayWriter(Charset charset)
	{
		this(64, charset);
	}	
	
	public ByteArrayWriter()
	{
		this(64);
	}
	
	/**
	 * Closing the writer also closes the byte stream, but the bytes stay readable through
	 * toByteArray.
	 */
	public void close() throws IOException
	{
		writer.close();
		byteArrayOutputStream.close();
	}

	public void flush() throws IOException 
	{
		writer.flush();
	}

	public void write(char[] cbuf, int off, int len) throws IOException 
	{
		writer.write(cbuf, off, len);
	}

	/**
	 * Flushes first so that characters held by the encoder appear in the result; each call returns
	 * a new copy of the buffer.
	 */
	public byte[] toByteArray()
	{
		try
		{
			writer.flush();
		}
		catch (IOException e)
		{
			// writer already closed; its content was flushed on close
		}
		return byteArrayOutputStream.toByteArray();
	}
}
