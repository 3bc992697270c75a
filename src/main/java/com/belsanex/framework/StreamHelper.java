/*
 * Copies bytes from an input stream into another stream, a file or a byte array, optionally
 * stopping with ExceedLimitException once a size limit is passed. The overloads funnel into two
 * core copy loops, one with a limit and one without. A negative size means read until end of
 * stream, a positive size means exactly that many bytes, and a negative limit means no limit.
 */
package com.belsanex.framework;

import com.belsanex.ExceedLimitException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamHelper {

	public static final int DEFAULT_BUFFER_SIZE = 4096;

	/**
	 * Closes, ignoring null and swallowing every Throwable, errors included.
	 */
	public static void closeSafely(Closeable closeable)
	{
		try { if (closeable != null) closeable.close(); } catch (Throwable e) { }
	}

	/**
	 * Size 0 copies nothing. A buffer larger than a known size is shrunk to it, so size 100 with
	 * bufferSize 4096 allocates 100 bytes, and bufferSize 0 or less means 4096.
	 */
	public static void dumpStreamToStream(InputStream ins, long size, OutputStream outs, int bufferSize) throws IOException
	{
		if (size == 0) return;
		if (bufferSize <= 0) bufferSize = DEFAULT_BUFFER_SIZE;
		if (size > 0 && size < bufferSize)
			bufferSize = (int)size;
		byte[] buffer = new byte[bufferSize];
		if (size < 0)
		{
			while (true)
			{
				final int realSize = ins.read(buffer, 0, bufferSize);
				// Only end of stream stops an open-ended copy; a read of zero bytes just loops
				// again.
				if (realSize < 0)
				{
					return;
				}
				else if (realSize > 0)
				{
					outs.write(buffer, 0, realSize);
				}
			}
		}
		else
		{
			while (size > 0)
			{
				// Math.min keeps reads within size, so nothing past the requested bytes is
				// consumed. Size 5000 with a 4096 buffer reads 4096, then at most 904. An early
				// end of stream is an IOException.
				final int realSize = ins.read(buffer, 0, (int) Math.min(size, bufferSize));
				if (realSize < 0)
				{
					throw new IOException("unexpected end of stream");
				}
				else if (realSize > 0)
				{
					outs.write(buffer, 0, realSize);
					size -= realSize;
				}
			}
		}
	}

	public static void dumpStreamToStream(InputStream ins, OutputStream outs, int bufferSize) throws IOException
	{
		dumpStreamToStream(ins, -1, outs, bufferSize);
	}

	public static void dumpStreamToStream(InputStream ins, long size, OutputStream outs, int bufferSize, long sizeLimit) throws IOException, ExceedLimitException
	{
		if (size == 0) return;
		// This is checked after size, so size 0 with limit 0 returns quietly, while any other size
		// with limit 0 throws without reading.
		if (sizeLimit == 0) throw new ExceedLimitException();
		if (sizeLimit < 0)
		{
			dumpStreamToStream(ins, size, outs, bufferSize);
			return;
		}
		if (size > 0)
		{
			// A known size is tested before any byte is read; a size equal to the limit is
			// allowed.
			if (size > sizeLimit)
			{
				throw new ExceedLimitException();
			}
			dumpStreamToStream(ins, size, outs, bufferSize);
			return;
		}
		if (bufferSize <= 0) bufferSize = DEFAULT_BUFFER_SIZE;
		byte[] buffer = new byte[bufferSize];
		long currentSize = 0;
		while (true)
		{
			final int realSize = ins.read(buffer, 0, bufferSize);
			if (realSize < 0)
			{
				return;
			}
			else if (realSize > 0)
			{
				currentSize += realSize;
				// The chunk that crosses the limit is not written, but earlier ones are. With
				// limit 5000 and 4096-byte reads, 4096 bytes are written, then the call throws on
				// reaching 8192.
				if (currentSize > sizeLimit)
					throw new ExceedLimitException();
				outs.write(buffer, 0, realSize);
			}
		}
	}

	public static void dumpStreamToStream(InputStream ins, OutputStream outs, int bufferSize, long sizeLimit) throws IOException, ExceedLimitException
	{
		dumpStreamToStream(ins, -1, outs, bufferSize, sizeLimit);
	}

	public static void dumpStreamToFile(InputStream ins, long size, String path, int bufferSize) throws IOException
	{
		dumpStreamToFile(ins, size, new File(path), bufferSize);
	}

	/**
	 * FileOutputStream creates or truncates the file before copying, and on failure the bytes
	 * written so far stay in it. The stream is closed in every case.
	 */
	public static void dumpStreamToFile(InputStream ins, long size, File file, int bufferSize) throws IOException
	{
		FileOutputStream fouts = null;
		try {
			fouts = new FileOutputStream(file);
			dumpStreamToStream(ins, size, fouts, bufferSize);
		} finally {
			if (fouts != null)
				fouts.close();
		}
	}
	
	/**
	 * A known size reads straight into an array of exactly that size and ignores bufferSize; a
	 * short stream throws IOException.
	 */
	public static byte[] dumpStreamAsByteArray(InputStream ins, int size, int bufferSize) throws IOException {
		if (size == 0) return new byte[0];
		if (size > 0) {
			byte[] data = new byte[size];
			int off = 0;
			while (off < size) {
				int realSize = ins.read(data, off, size - off);
				if (realSize < 0)
					throw new IOException("unpected end of stream");
				off += realSize;
			}
			return data;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		try {
			dumpStreamToStream(ins, -1, baos, bufferSize);
		} finally {
			baos.close();
		}
		return baos.toByteArray();
	}

	public static byte[] dumpStreamAsByteArray(InputStream ins, int size, int bufferSize, int sizeLimit) throws IOException, ExceedLimitException {
		if (size >= 0) {
			// a negative limit is no limit
			if (sizeLimit >= 0 && size > sizeLimit)
				throw new ExceedLimitException();
			return dumpStreamAsByteArray(ins, size, bufferSize);
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		try {
			// With an unknown size the limit is enforced while reading, and sizeLimit 0 throws at
			// once.
			dumpStreamToStream(ins, -1, baos, bufferSize, sizeLimit);
		} finally {
			baos.close();
		}
		return baos.toByteArray();
	}
	
	public static void dumpStreamToFile(InputStream ins, String path, int bufferSize) throws IOException
	{
		dumpStreamToFile(ins, -1, path, bufferSize);
	}

	public static void dumpStreamToFile(InputStream ins, File file, int bufferSize) throws IOException
	{
		dumpStreamToFile(ins, -1, file, bufferSize);
	}

	public static void dumpStreamToFile(InputStream ins, String path, int bufferSize, long sizeLimit) throws IOException, ExceedLimitException
	{
		dumpStreamToFile(ins, -1, path, bufferSize, sizeLimit);
	}

	public static void dumpStreamToFile(InputStream ins, long size, String path, int bufferSize, long sizeLimit) throws IOException, ExceedLimitException
	{
		dumpStreamToFile(ins, size, new File(path), bufferSize, sizeLimit);
	}

	public static void dumpStreamToFile(InputStream ins, File file, int bufferSize, long sizeLimit) throws IOException, ExceedLimitException
	{
		dumpStreamToFile(ins, -1, file, bufferSize, sizeLimit);
	}


	public static void dumpStreamToFile(InputStream ins, long size, File file, int bufferSize, long sizeLimit) throws IOException, ExceedLimitException
	{
		FileOutputStream fouts = null;
		try {
			fouts = new FileOutputStream(file);
			dumpStreamToStream(ins, size, fouts, bufferSize, sizeLimit);
		} finally {
			if (fouts != null)
				fouts.close();
		}
	}
	
	public static void copyFile(File from, File to, int bufferSize) throws IOException {
		FileInputStream fis = new FileInputStream(from);
		try {
			StreamHelper.dumpStreamToFile(fis, to, bufferSize);
		} finally {
			fis.close();
		}
	}
}
