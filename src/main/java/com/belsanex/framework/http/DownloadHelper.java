/*
 * Sends a file or byte array through a servlet response with conditional GET and one byte range.
 * Each handler answers 404 when the content is missing, and 304 when the content, cut to whole
 * seconds, is not newer than If-Modified-Since. Range is honored only when If-Range is present and
 * the content is not newer than it; a fresh instance's parseRange then fills rangeBegin and
 * rangeLength. A range that fails to parse gives 400. Zero-size content gets headers and an empty
 * body, and the rest goes out as 206 with Content-Range or as 200.
 */
package com.belsanex.framework.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadHelper {
	
	public static final int DEFAULT_CONTENT_BUFFER_SIZE = 1024 * 4;
	
	private long rangeBegin;
	private long rangeLength;
	private boolean isRangeValid;
	
	/**
	 * Accepts one 'bytes=' range against size, storing begin and length and setting isRangeValid
	 * only on success; malformed or out-of-range input returns false and leaves the fields
	 * unchanged.
	 */
	public boolean parseRange(long size, String range) {
		range = range.trim();
		if(!range.startsWith("bytes=")) { 
			return false;
		}
		// A list is not split: in 'bytes=0-1,5-6' the end '1,5-6' fails to parse.
		int idx = range.indexOf('-', 6);
		if(idx < 0) {
			return false;
		}
		
		String from, to;
		// Nothing before the dash means the suffix form.
		if(idx > 6) {
			from = range.substring(6, idx).trim();
			to = range.substring(idx + 1, range.length()).trim();
		} else { // bytes=-100
			from = "";
			to = range.substring(7).trim();
		}

		if(from.isEmpty()) {
			if(to.isEmpty()) {
				return false;
			}
			// "bytes=-100"
			long rangeLast;
			try {
				rangeLast = Long.parseLong(to);
			} catch(Exception e) {
				return false;
			}
				
			// A suffix may equal size but is not clipped: with size 1000, 'bytes=-100' gives begin
			// 900, length 100, and 'bytes=-1001' fails.
			if((rangeLast < 0) || (rangeLast > size)) {
				return false;
			}
			setRangeBegin(size - rangeLast);
			setRangeLength(rangeLast);
		} else if(to.isEmpty()) {
			// "bytes=100-"
			long rangeFrom;
			try {
				rangeFrom = Long.parseLong(from);
			} catch(Exception e) {
				return false;
			}
			// With size 1000, 'bytes=100-' gives begin 100, length 900; 'bytes=1000-' fails.
			if((rangeFrom < 0) || (rangeFrom >= size)) {
				return false;
			}
			setRangeBegin(rangeFrom);
			setRangeLength(size - rangeFrom);
		} else {
			// "bytes=100-200"
			long rangeFrom;
			long rangeTo;
			try {
				rangeFrom = Long.parseLong(from);
				rangeTo = Long.parseLong(to);
			} catch(Exception e) {
				return false;
			}
			if((rangeFrom < 0) || (rangeFrom > size)) {
				return false;
			}
			
			// Ends at or past size fail instead of being clipped; with size 1000, 'bytes=100-199'
			// gives begin 100, length 100.
			if((rangeTo < 0) || (rangeTo >= size) || (rangeTo < rangeFrom)) {
				return false;
			}
			
			// the last byte position is inclusive
			setRangeBegin(rangeFrom);
			setRangeLength(rangeTo - rangeFrom + 1);
		}
		isRangeValid = true;
		return true;
	}
	

	/**
	 * getDateHeader gives -1 when the header is absent, which counts as modified; otherwise only a
	 * strictly newer time counts, so equal seconds yield false and a 304.
	 */
	public static boolean isContentModified(long lastModifiedDate, HttpServletRequest request) throws IOException {
		long ifModifiedSince = request.getDateHeader("If-Modified-Since");
		if(ifModifiedSince >= 0) {
			if(lastModifiedDate > ifModifiedSince) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * true, meaning Range is ignored, when If-Range is absent or older than the content.
	 */
	public static boolean isContentModifiedForRange(long lastModifiedDate, HttpServletRequest request) throws IOException {
		long ifRange = request.getDateHeader("If-Range");
		if(ifRange >= 0) {
			if(lastModifiedDate > ifRange) {
				return true;
			} else {
				return false;
			}
		} 
		return true;
	}

	public static void generateLastModified(long lastModified, HttpServletResponse response) {
		response.addDateHeader("Last-Modified", lastModified);
	}

	/**
	 * Content-Length here is the range length, not the full size.
	 */
	public static void generateContentRange(long from, long len, long size, HttpServletResponse response) {
		response.addHeader("Content-Length", Long.toString(len));
		// The end is inclusive: begin 100 with length 100 gives "bytes 100-199/1000".
		response.addHeader("Content-Range",  
					"bytes " + from + "-" + (from + len - 1) + "/" + size);
	}
	

	public long getRangeBegin() {
		return rangeBegin;
	}


	public void setRangeBegin(long rangeBegin) {
		this.rangeBegin = rangeBegin;
	}


	public long getRangeLength() {
		return rangeLength;
	}


	public void setRangeLength(long rangeLength) {
		this.rangeLength = rangeLength;
	}


	/**
	 * Closes the writer after the single write, ending the body.
	 */
	public static void sendStringContent(String value, HttpServletResponse response) throws IOException {
		Writer w = response.getWriter();
		w.write(value);
		w.close();
	}

	public static void sendEmptyContent(HttpServletResponse response) throws IOException {
		OutputStream os = response.getOutputStream();
		os.close();
	}
	
	public static void handleContentDownloadingInBuffer(
			String nativePath,
			String mime,
			HttpServletRequest request,
			HttpServletResponse response,
			int bufferSize) throws IOException {

		File f = new File(nativePath);
		if(!f.exists()) {
			response.setStatus(404);
			sendEmptyContent(response);
			return;
		}
		long size = f.length();
		// Whole seconds, since HTTP dates carry none smaller: 1500 ms becomes 1000 and then equals
		// a header that echoes it.
		long lastModifiedTS = f.lastModified() / 1000 * 1000;
		if(!isContentModified(lastModifiedTS, request)) {
			response.setStatus(304);
			generateLastModified(lastModifiedTS, response);
			sendEmptyContent(response);
			return;
		}
		
		DownloadHelper dh = null;
		String range = request.getHeader("Range");
		
		if((range != null) && !isContentModifiedForRange(lastModifiedTS, request)) {
			dh = new DownloadHelper();
			if(!dh.parseRange(size, range)) {
				response.setStatus(400);
				sendEmptyContent(response);
				return;
			}
		}
		
		if(mime != null) {
			response.setContentType(mime);
		} else {
			response.setContentType("application/octet-stream");
		}
		// Zero-size content writes headers and an empty body without opening the file.
		if(size == 0) {
			if(dh != null) {
				generateContentRange(0, 0, 0, response);
			} else {
				response.addHeader("Content-Length", "0");
			}

			generateLastModified(lastModifiedTS, response);
			sendEmptyContent(response);
			return;
		}
		FileInputStream ins = new FileInputStream(f);
		try {
		// Whenever dh is set here, parseRange succeeded, since a failure already returned.
		if((dh != null) && dh.isRangeValid()) {
			generateContentRange(dh.rangeBegin, dh.rangeLength, size, response);
			response.setStatus(206);
			ins.skip(dh.rangeBegin);
			size = dh.rangeLength;
		} else {
			// No Content-Length is set for a full 200 here, unlike
			// handleContentDownloadingNoCacheEx.
			response.setStatus(200);
		}
		generateLastModified(lastModifiedTS, response);
		OutputStream outs = response.getOutputStream();

		// A negative bufferSize means 4096, and the buffer never exceeds the bytes to send: size
		// 100 with 4096 allocates 100.
		if(bufferSize < 0) {
			bufferSize = DEFAULT_CONTENT_BUFFER_SIZE;
		}
		if(size < bufferSize) {
			bufferSize = (int) size;
		}
		byte buffer[] = new byte[bufferSize];
		// Each read asks for at most the bytes still owed, so a range stops at its end; a read of
		// 0 loops again, and -1 before the end throws.
		while(size > 0) {
			int realSize = ins.read(buffer, 0, (int)Math.min(size, buffer.length));
			if(realSize < 0) {
				throw new IOException("unexpected end of stream");
			} else if(realSize > 0) {
				size -= realSize;
				// The input closes as soon as the last byte is read; the finally close then
				// repeats it, which FileInputStream allows.
				if(size == 0) {
					ins.close();
				}
				outs.write(buffer, 0, realSize);
			}
		}
		outs.close();
		} finally {
			ins.close();
		}
	}
	
	public static void handleContentDownloading(
			HttpServletRequest request,
			HttpServletResponse response,
			byte[] data,
			Date lastModified,
			String contentType,
			String characterEncoding,
			int maxAge) throws IOException {
		// Null data gives 404; past this check lastModified must not be null.
		if(data == null) {
			response.setStatus(404);
			sendEmptyContent(response);
			return;
		}
		
		long lastModifiedTS = lastModified.getTime() / 1000 * 1000;
		long size = data.length;
		// This 304 sends no Last-Modified, unlike the in-buffer file handler's.
		if(!isContentModified(lastModifiedTS, request)) {
			response.setStatus(304);
			sendEmptyContent(response);
			return;
		}
		
		DownloadHelper dh = null;
		String range = request.getHeader("Range");
		
		if((range != null) && !isContentModifiedForRange(lastModifiedTS, request)) {
			dh = new DownloadHelper();
			if(!dh.parseRange(size, range)) {
				response.setStatus(400);
				sendEmptyContent(response);
				return;
			}
		}
		
		if(characterEncoding != null) {
			response.setCharacterEncoding(characterEncoding);
		}
		if(contentType != null) {
			response.setContentType(contentType);
		} else {
			response.setContentType("application/octet-stream");
		}

		// A non-negative maxAge adds Cache-Control only if none is set yet, e.g. 3600 gives
		// max-age=3600.
		if(maxAge >= 0) {
			if(response.getHeader("Cache-Control") == null) {
				response.addHeader("Cache-Control", "max-age=" + maxAge);
			}
		}
		
		if(size == 0) {
			if(dh != null) {
				generateContentRange(0, 0, 0, response);
			} else {
				response.addHeader("Content-Length", "0");
			}

			generateLastModified(lastModifiedTS, response);
			sendEmptyContent(response);
			return;
		}
		
		if((dh != null) && dh.isRangeValid()) {
			generateContentRange(dh.rangeBegin, dh.rangeLength, size, response);
			response.setStatus(206);
		} else {
			response.setStatus(200);
		}
		generateLastModified(lastModifiedTS, response);
		OutputStream outs = response.getOutputStream();

		if((dh != null) && dh.isRangeValid()) {
			// parseRange keeps begin plus length within data.length, so the int casts and the
			// slice stay inside the array.
			outs.write(data, (int)dh.rangeBegin, (int)dh.rangeLength);
		} else {
			outs.write(data);
		}
		outs.close();
	}

	/**
	 * Same as the Ex variant with no error handler.
	 */
	public static void handleContentDownloadingNoCache(
			String nativePath,
			String mime,
			HttpServletRequest request,
			HttpServletResponse response,
			int bufferSize) throws IOException {
		handleContentDownloadingNoCacheEx(nativePath, mime, request, response, bufferSize, null);
	}

	/**
	 * Lets the caller write its own error response; handleContentDownloadingNoCacheEx passes 404
	 * for a missing file and 400 for an unparsable range.
	 */
	public interface IDownloadErrorHandler {

		void handleDownloadError(String nativePath,
				String mime, HttpServletRequest request, HttpServletResponse response, int errorCode);
	}
	
	/**
	 * Matches handleContentDownloadingInBuffer, except that 404 and 400 go to errHandler when one
	 * is given, the 304 carries no Last-Modified, and a full 200 gets Content-Length.
	 */
	public static void handleContentDownloadingNoCacheEx(
			String nativePath,
			String mime,
			HttpServletRequest request,
			HttpServletResponse response,
			int bufferSize,
			IDownloadErrorHandler errHandler) throws IOException {

		File f = new File(nativePath);
		if(!f.exists()) {
			if(errHandler == null) {
				response.setStatus(404);
				sendEmptyContent(response);
			} else {
				errHandler.handleDownloadError(nativePath, mime, request, response, 404);
			}
			return;
		}
		long lastModifiedTS = f.lastModified() / 1000 * 1000;
		long size = f.length();
		if(!isContentModified(lastModifiedTS, request)) {
			response.setStatus(304);
			sendEmptyContent(response);
			return;
		}
		
		DownloadHelper dh = null;
		String range = request.getHeader("Range");
		
		if((range != null) && !isContentModifiedForRange(lastModifiedTS, request)) {
			dh = new DownloadHelper();
			if(!dh.parseRange(size, range)) {
				if(errHandler == null) {
					response.setStatus(400);
					sendEmptyContent(response);
				} else {
					errHandler.handleDownloadError(nativePath, mime, request, response, 400);
				}
				return;
			}
		}
		
		if(mime != null) {
			response.setContentType(mime);
		} else {
			response.setContentType("application/octet-stream");
		}
		
		if(size == 0) {
			if(dh != null) {
				generateContentRange(0, 0, 0, response);
			} else {
				response.addHeader("Content-Length", "0");
			}
			
			generateLastModified(lastModifiedTS, response);
			sendEmptyContent(response);
			return;
		}
		
		FileInputStream ins = new FileInputStream(f);
		try {
		if((dh != null) && dh.isRangeValid()) {
			generateContentRange(dh.rangeBegin, dh.rangeLength, size, response);
			response.setStatus(206);
			ins.skip(dh.rangeBegin);
			size = dh.rangeLength;
		} else {
			response.addHeader("Content-Length", String.valueOf(size));
			response.setStatus(200);
		}
		generateLastModified(lastModifiedTS, response);
		OutputStream outs = response.getOutputStream();

		if(bufferSize < 0) {
			bufferSize = DEFAULT_CONTENT_BUFFER_SIZE;
		}
		if(size < bufferSize) {
			bufferSize = (int) size;
		}
		byte buffer[] = new byte[bufferSize];
		while(size > 0) {
			int realSize = ins.read(buffer, 0, (int)Math.min(size, buffer.length));
			if(realSize < 0) {
				throw new IOException("unexpected end of stream");
			} else if(realSize > 0) {
				size -= realSize;
				if(size == 0) {
					ins.close();
				}
				outs.write(buffer, 0, realSize);
			}
		}
		outs.close();
		} finally {
			ins.close();
		}
	}

	public boolean isRangeValid() {
		return isRangeValid;
	}

	public void setRangeValid(boolean isRangeValid) {
		this.isRangeValid = isRangeValid;
	}
}
