/*
 * Wraps another Writer and writes CSV rows: each writeCSVItem overload turns its value into text
 * and emits it as one quoted field followed by a comma, and endCSVLine ends the row with CRLF.
 * Plain write, flush and close pass straight through to the wrapped writer.
 */
package com.belsanex.util;

import java.io.IOException;
import java.io.Writer;

public class CSVWriter extends Writer {

	private Writer writer;

	public CSVWriter(Writer w) {
		writer = w;
	}

	@Override
	public void close() throws IOException {
		writer.close();
	}

	@Override
	public void flush() throws IOException {
		writer.flush();
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		writer.write(cbuf, off, len);
	}

	public void writeCSVItemAppId(long item) throws IOException {
		// The upper and lower 32 bits print as eight hex digits each, so 0x0000000100000002
		// becomes {00000001-00000002}.
		writeCSVItem(String.format("{%08X-%08X}", item >>> 32, item & 0xFFFFFFFFL));
	}

	public void writeCSVItem(long item) throws IOException {
		writeCSVItem(Long.toString(item));
	}

	public void writeCSVItem(int item) throws IOException {
		writeCSVItem(Integer.toString(item));
	}

	public void writeCSVItem(double item) throws IOException {
		writeCSVItem(Double.toString(item));
	}

	public void writeCSVItem(float item) throws IOException {
		writeCSVItem(Float.toString(item));
	}

	public void writeCSVItem(CharSequence item) throws IOException {
		// A null item is written as an empty quoted field.
		if (item == null) {
			item = "";
		}
		StringBuffer sb = new StringBuffer(item.length() + 16);
		sb.append("\"");
		for (int i = 0; i < item.length(); i++) {
			int ch = item.charAt(i);
			if (ch == '"') {
				sb.append("\"\"");
			} else if (ch == '\r' || ch == '\n' || ch == 0) {
				// replace invalid chars with whitespace
				sb.append(' ');
			} else {
				sb.append((char) ch);
			}
		}
		// Every field, the last of a row included, is followed by the comma.
		sb.append("\",");
		writer.write(sb.toString());
	}

	public void endCSVLine() throws IOException {
		writer.write("\r\n");
	}

}
