package com.belsanex.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple class for parsing CSV files.
 */
public class CSVTokenizer {
	/**
	 * Codes returned by next(). TOKEN_SKIP only comes from nextToken, and next() loops past it.
	 */
	public static final int TOKEN_EOF = -1;
	public static final int TOKEN_CRLF = 0;
	public static final int TOKEN_FIELD = 1;
	public static final int TOKEN_SKIP = 2;

	private Reader reader;
	private StringBuffer tokenBuffer;
	private char seperator;
	/**
	 * One pushed-back character, -1 when empty. Only one may be pending at a time.
	 */
	private int lookAhead;
	/**
	 * Stays false until the first token has been read, so a "sep=" declaration is honoured only as
	 * the very first field.
	 */
	private boolean started;

	public CSVTokenizer(Reader reader, char seperator) {
		this.seperator = seperator;
		lookAhead = -1;
		attachReader(reader);
	}

	public CSVTokenizer(Reader reader) {
		this(reader, ',');
	}

	public CSVTokenizer(char seperator) {
		this(null, seperator);
	}

	public CSVTokenizer() {
		this(null);
	}

	public void attachReader(Reader reader) {
		this.reader = reader;
	}

	public void setSeperator(char seperator) {
		this.seperator = seperator;
	}

	public char getSeperator() {
		return this.seperator;
	}

	/**
	 * The reader and the separator are kept, including a separator set by a "sep=" line.
	 */
	public void reset() {
		tokenBuffer = null;
		started = false;
		lookAhead = -1;
	}

	private int getChar() throws IOException {
		if (lookAhead != -1) {
			int ch = lookAhead;
			lookAhead = -1;
			return ch;
		}
		return reader.read();
	}

	private void ungetChar(int ch) {
		// EOF is not pushed back, so the next read asks the reader again.
		if (ch < 0)
			return;
		if (lookAhead != -1)
			throw new RuntimeException("ASSERT ungetChar");
		lookAhead = ch;
	}

	private int nextToken() throws IOException {
		int ch;

		if (tokenBuffer == null) {
			tokenBuffer = new StringBuffer();
		} else if (tokenBuffer.length() > 0) {
			tokenBuffer.setLength(0);
		}

		ch = getChar();
		// check for EOF
		if (ch < 0) {
			return TOKEN_EOF;
		}

		// check for empty field
		if (ch == this.seperator) {
			started = true;
			return TOKEN_FIELD;
		}

		// got carriage return?
		if (ch == '\r') {
			// swallow minimally following '\n' (if any)
			started = true;
			// "\r\n" and "\n\r" count as one line end. "\r\r" counts as two and gives an empty
			// line.
			int ch1 = getChar();
			if (ch1 != '\n') {
				ungetChar(ch1);
			}
			return TOKEN_CRLF;
		}

		// got line feed?
		if (ch == '\n') {
			// swallow minimally following '\r' (if any)
			started = true;
			int ch1 = getChar();
			if (ch1 != '\r') {
				ungetChar(ch1);
			}
			return TOKEN_CRLF;
		}

		// read escaped field
		if (ch == '"') {
			started = true;

			// A doubled quote inside stands for one quote. Input ending before the closing quote
			// throws.
			while (true) {
				ch = getChar();

				if (ch < 0) {
					throw new IOException(
							"unexpected end-of-file found in escaped field");
				}

				if (ch == '"') {
					int ch1 = getChar();
					if (ch1 != '"') {
						// end of escaped field detected; a separator after it is consumed, as
						// after a raw field
						if (ch1 != this.seperator)
							ungetChar(ch1);
						break;
					}
					// just escaped double quote found (put 1)
					tokenBuffer.append('"');
				} else {
					tokenBuffer.append((char) ch);
				}
			}
			return TOKEN_FIELD;
		}

		// now we have to deal with real raw fields
		tokenBuffer.append((char) ch);

		// A raw field ends at EOF, at the separator, which is consumed here, or at a line end,
		// which is pushed back so the next call returns TOKEN_CRLF.
		while (true) {
			ch = getChar();
			// end of file?
			if (ch < 0) {
				// simply return partial found token
				return TOKEN_FIELD;
			}
			// check for crlf
			if (ch == '\r' || ch == '\n') {
				// field terminated by newline
				break;
			}
			// field seperator?
			if (ch == this.seperator) {
				// check for Excel SEP= declaration
				if (started == false
						&& tokenBuffer.length() == 4
						&& tokenBuffer.charAt(0) == 's'
						&& tokenBuffer.charAt(1) == 'e'
						&& tokenBuffer.charAt(2) == 'p'
						&& tokenBuffer.charAt(3) == '=') {
					// first field = "sep=" so check for following line
					// terminator
					ch = getChar();
					// The declared separator is already the current one, e.g. "sep=,\r\n" while
					// reading with ','.
					if (ch == '\r' || ch == '\n') {
						// ok we have found just "sep="
						// so swallow also minimally following \r \n and skip
						// the empty line...
						int ch1 = getChar();
						// Swallow a second line-end character only if it differs from the first,
						// so "\r\n" is one terminator.
						if (ch1 != ch && (ch1 == '\r' || ch1 == '\n')) {
						} else {
							ungetChar(ch1);
						}
						return TOKEN_SKIP;
					} else {
						// Not a declaration, so "sep=" stays an ordinary first field.
						ungetChar(ch);
						ch = seperator;
					}
				}
				// field seperator detected -> return current field
				started = true;
				return TOKEN_FIELD;
			}
			// added char - continue
			tokenBuffer.append((char) ch);
		}

		// Excel special SEP= declaration?
		if (started == false && tokenBuffer.length() == 5
				&& tokenBuffer.charAt(0) == 's'
				&& tokenBuffer.charAt(1) == 'e'
				&& tokenBuffer.charAt(2) == 'p'
				&& tokenBuffer.charAt(3) == '=') {
			// this is a special field and declares the field seperator
			setSeperator(tokenBuffer.charAt(4));
			// skip empty line...
			started = true;
			int ch1 = getChar();
			if (ch1 != ch && (ch1 == '\r' || ch1 == '\n')) {
			} else {
				ungetChar(ch1);
			}
			return TOKEN_SKIP;
		}
		started = true;
		ungetChar(ch);
		return TOKEN_FIELD;
	}

	public int next() throws IOException {
		int ret;
		do {
			ret = nextToken();
		} while (ret == TOKEN_SKIP);
		return ret;
	}

	public String getField() {
		if (tokenBuffer.length() == 0)
			return "";
		return tokenBuffer.toString();
	}

	/**
	 * Appends the fields of one line. Returns false only when EOF comes before any field; a blank
	 * line returns true and adds nothing.
	 */
	public boolean readLine(List<String> fields) throws IOException {
		boolean br = false;
		int tok;

		while ((tok = next()) == TOKEN_FIELD) {
			fields.add(getField());
			br = true;
		}
		if (tok < 0)
			return br;
		return true;
	}

	/**
	 * Returns null at end of input and an empty array for a blank line.
	 */
	public String[] readLine() throws IOException {
		ArrayList<String> fields = new ArrayList<String>();
		if (!readLine(fields))
			return null;
		return fields.toArray(new String[fields.size()]);
	}

	public void readLines(ArrayList<String[]> lines) throws IOException {
		String[] line;
		while ((line = readLine()) != null)
			lines.add(line);
	}

	public String[][] readLines() throws IOException {
		ArrayList<String[]> lines = new ArrayList<String[]>();
		readLines(lines);
		return lines.toArray(new String[lines.size()][]);
	}

	private static void dump(String[][] csv, char seperator) {
		if (csv == null) {
			System.out.println("<<<null>>>");
			return;
		}
		for (String[] csvln : csv) {
			if (csvln == null) {
				System.out.println("<<null>>");
			} else {
				for (int i = 0; i < csvln.length; i++) {
					String field = csvln[i];
					if (i > 0)
						System.out.print("" + seperator);
					if (field == null)
						System.out.print("<null>");
					else
						System.out.print(field);
				}
				System.out.println();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		String csv = "sep=,\r\na,b,c,d,e,f\r\n12,32,\"5,\"\"6\"\"\"\r\n\r\n1\r\n";
		CSVTokenizer t = new CSVTokenizer(new StringReader(csv));
		dump(t.readLines(), t.getSeperator());

		System.out.println();
		System.out.println();

		csv = "sep=;\r\na,b,c;d,e,f\r\n12;32;\"5,\"\"6\"\"\"\r\n\r\n1;;";
		t = new CSVTokenizer(new StringReader(csv));
		dump(t.readLines(), t.getSeperator());

	}
}
