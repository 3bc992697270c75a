package com.belsanex.framework.diff;

import java.io.IOException;
import java.io.Reader;

public class TokenReader {
	/**
	 * The initial size. The buffer doubles only when it is full and nothing has been consumed.
	 */
	private final static int INIT_CHAR_BUFFER_SIZE = 4096;
	private char[] charBuffer = new char[INIT_CHAR_BUFFER_SIZE];
	/**
	 * Characters in charBuffer[readIndex, writeIndex) are returned before anything more is read
	 * from the Reader.
	 */
	private int readIndex;
	private int writeIndex;
	private Reader reader;
	
	public TokenReader(Reader reader) {
		this.reader = reader;
	}
	
	/**
	 * Returns the next char without consuming it, or a negative value at end of input.
	 */
	public int peekNextChar() throws IOException {
		if (readIndex<writeIndex) {
			return this.charBuffer[readIndex];
		}
		int ch = this.getNextChar();
		this.ungetChar(ch);
		return ch;
	}
	
	public int getNextChar() throws IOException {
		if (readIndex<writeIndex) {
			int ch = this.charBuffer[readIndex++];
			if (readIndex==writeIndex) {
				// Once the buffer is drained, both indices reset so later pushes start at slot 0.
				writeIndex = readIndex = 0;
			}
			return ch;
		}
		return reader.read();
	}
	
	public void ungetChar(int ch) throws IOException {
		// End of input is not stored, so the next read asks the Reader again.
		if (ch<0) return;
		// Space is reclaimed by sliding out consumed slots first, and the buffer grows only when
		// none can be freed. For example, 4096 becomes 8192.
		if (writeIndex>=charBuffer.length) {
			if (readIndex>0) {
				System.arraycopy(charBuffer, readIndex, charBuffer, 0, writeIndex-readIndex);
				writeIndex -= readIndex;
				readIndex = 0;
			} else {
				char[] newCharBuffer = new char[charBuffer.length*2];
				System.arraycopy(charBuffer, 0, newCharBuffer, 0, charBuffer.length);
				charBuffer = newCharBuffer;
			}
		}
		charBuffer[writeIndex++] = (char)ch;
	}
	
	/**
	 * Returns one line with its terminator ("\n", "\r\n" or a lone "\r"). The last line may have
	 * none. Returns null only at end of input with nothing read.
	 */
	public String readLineWithEOL() throws IOException {
		StringBuffer sb = new StringBuffer();
		for (;;) {
			int ch = this.getNextChar();
			if (ch<0) {
				if (sb.length()==0) {
					return null;
				} else {
					break;
				}
			}
			// CR followed by LF counts as one terminator. Any other character after a CR is left
			// for the next read.
			if (ch==0x0D) {
				sb.append((char)ch);
				if (this.peekNextChar()==0x0A) {
					sb.append((char)this.getNextChar());
				}
				break;
			}
			if (ch==0x0A) {
				sb.append((char)ch);
				break;
			}
			sb.append((char)ch);
		}
		return sb.toString();
	}
	
	/**
	 * ungetChar appends, so the line goes back in its own order, in front of what is still pushed
	 * back, such as the character read after a lone CR.
	 */
	public void unreadLineWithEOL(String line) throws IOException {
		line += new String(charBuffer, readIndex, writeIndex-readIndex);
		readIndex = writeIndex = 0;
		for (int i=0; i<line.length(); i++) {
			ungetChar(line.charAt(i));
		}
	}
}
