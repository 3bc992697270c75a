/*
 * Reads a text file of name=value lines and writes it back with every line kept in its first
 * order, including comments, blanks and unparsed text. load passes each line from readLine into
 * the lines list, and each PropertyLine is also put into the properties map by name. List and map
 * hold the same object, so setProperty changes what save writes. save ends every line with
 * newLine, which readLine sets from the first \n or \r\n it meets.
 */
package com.belsanex.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Property file reader/writer.
 * 
 * Comments and other lines are kept, and lines are saved in their original
 * order. A line whose first non-space character is # is a comment.
 */
public class PropertyFile {
	/**
	 * The base of the three line kinds; save rebuilds the text from each kind's toString.
	 */
	public static class TextLine {
	}
	
	public static class CommentLine extends TextLine {
		public String text;

		public CommentLine(String text) {
			this.text=text;
		}
		
		public String toString() {
			return text;
		}
	}

	public static class OtherLine extends TextLine {
		public String text;

		public OtherLine(String text) {
			this.text=text;
		}
		
		public String toString() {
			return text;
		}
	}

	public static class PropertyLine extends TextLine {
		public String name;
		public String value;
		
		public PropertyLine(String name, String value) {
			this.name=name;
			this.value=value;
		}
		
		public String toString() {
			return name+"="+value;
		}
	}

	/**
	 * Maps each name to the same PropertyLine object held in lines; with a duplicate name the
	 * later line wins here, though both stay in lines.
	 */
	private Map<String, PropertyLine> properties;
	private List<TextLine> lines;
	private String newLine;
	/**
	 * Set at the first \n or \r\n; later endings leave newLine as it is, and a lone \r never sets
	 * it.
	 */
	private boolean newLineDetected;
	/**
	 * A char read past a lone \r that belongs to the next line, or -1 when none is held.
	 */
	private int lookaheadChar;
	private File file;
	private Charset charset;

	public PropertyFile(File file, Charset charset) {
		properties=new ConcurrentHashMap<String, PropertyLine>();
		lines=new ArrayList<TextLine>();
		// Until a file is read, save uses the platform line separator.
		newLine=System.getProperty("line.separator");
		newLineDetected=false;
		lookaheadChar=-1;
		this.file=file;
		this.charset=charset;
	}

	public PropertyFile(File file, String charset) {
		properties=new ConcurrentHashMap<String, PropertyLine>();
		lines=new ArrayList<TextLine>();
		newLine=System.getProperty("line.separator");
		newLineDetected=false;
		lookaheadChar=-1;
		this.file=file;
		this.charset=Charset.forName(charset);
	}

	public PropertyFile(File file) {
		this(file, "UTF-8");
	}

	public PropertyFile(String file, String charset) {
		properties=new ConcurrentHashMap<String, PropertyLine>();
		lines=new ArrayList<TextLine>();
		newLine=System.getProperty("line.separator");
		newLineDetected=false;
		lookaheadChar=-1;
		this.file=new File(file);
		this.charset=Charset.forName(charset);
	}

	public PropertyFile(String file) {
		this(file, "UTF-8");
	}
	
	public static int trimLeft(char[] str, int idx) {
		for (;idx<str.length;idx++)
			if (!Character.isSpaceChar(str[idx]))
				break;
		return idx;
	}

	public static class Text {
		private char[] chars;
		private int index;
		
		public Text(char[] str) {
			chars=str;
			index=0;
		}
		
		public void trimLeft() {
			index=PropertyFile.trimLeft(chars, index);
		}
		
		public boolean isEmpty() {
			if (index==chars.length)
				return true;
			else
				return false;
		}
		
		public char peekChar() {
			return chars[index];
		}

		public char readChar() {
			return chars[index++];
		}
		
		public String remainAsString() {
			if (chars.length==index)
				return "";
			else
				return new String(chars, index, chars.length-index);
		}
	}
	
	public TextLine readLine(Reader rd) throws IOException {
		StringBuffer sb=new StringBuffer();

		boolean cr=false;
		for (;;) {
			int ch;
			if (lookaheadChar!=-1) {
				ch=lookaheadChar;
				lookaheadChar=-1;
			}
			else
				ch=rd.read();
			if (ch==-1) {
				// At end of input, null is returned only when nothing was read; a last line
				// without an ending is still returned.
				if (sb.length()==0 && !cr)
					return null;
				break;
			}
			else if (ch=='\r') {
				if (cr) {
					// a second \r ends this line and starts the next one
					lookaheadChar=ch;
					break;
				}
				cr=true;
				continue;
			}
			else if (ch=='\n') {
				if (cr) {
					if (!newLineDetected) {
						newLineDetected=true;
						newLine="\r\n";
					}
					break;
				}
				else {
					if (!newLineDetected) {
						newLineDetected=true;
						newLine="\n";
					}
					break;
				}
			}
			else if (cr) {
				// A lone \r ends the line, and the char after it is kept for the next call.
				lookaheadChar=ch;
				break;
			}
			sb.append((char)ch);
		}
		
		// A bare line ending gives an empty line, which is kept as a blank OtherLine.
		if (sb.length()==0)
			return new OtherLine("");
		
		String str=sb.toString();
		Text txt=new Text(str.toCharArray());
		
		txt.trimLeft();
		
		if (txt.isEmpty())
			return new OtherLine(str);
		
		if (txt.peekChar()=='#')
			return new CommentLine(str);
		
		// find name
		int start=txt.index;
		int propertyEnd=-1;
		while (!txt.isEmpty()) {
			int ch=txt.readChar();
			if (ch=='=') {
				propertyEnd=txt.index-1;
				break;
			}
			else if (ch=='#') {
				// A # before any = makes the whole line unparsed text.
				return new OtherLine(str);
			}
		}
		
		if (propertyEnd==-1)
			return new OtherLine(str);
		
		// Only the name is trimmed and the value keeps the spaces after =, so "  a = 1" loads as
		// name a with value " 1" and is saved as "a= 1".
		String name=new String(txt.chars, start, propertyEnd-start).trim();
		if (name.isEmpty())
			return new OtherLine(str);
		
		// two values, key will not have space around
		return new PropertyLine(name, txt.remainAsString());
	}

	public void load(Reader rd) throws IOException {
		TextLine line;
		// Lines are added to what is already held, since nothing is cleared; the lookahead is
		// reset so a char held from an earlier reader doesn't carry over.
		lookaheadChar=-1;
		while ((line=readLine(rd))!=null) {
			if (line instanceof PropertyFile.PropertyLine) {
				PropertyFile.PropertyLine prop=(PropertyFile.PropertyLine)line;
				properties.put(prop.name, prop);
			}
			lines.add(line);
		}
	}
	
	public boolean load() throws IOException {
		return load(file);
	}
	
	public boolean load(File file) throws IOException {
		FileInputStream fis=null;
		BufferedReader r=null;
		try {
			fis=new FileInputStream(file);
			r=new BufferedReader(new InputStreamReader(fis, charset));
			load(r);
		}
		catch (FileNotFoundException e) {
			// A missing file gives false while other I/O errors propagate, and the finally block
			// still closes whatever was opened.
			return false;
		}
		finally {
			if (r!=null) r.close();
			if (fis!=null) fis.close();
		}
		
		return true;
	}

	public void save() throws IOException {
		FileOutputStream fos=null;
		BufferedWriter w=null;
		try {
			fos=new FileOutputStream(file);
			w=new BufferedWriter(new OutputStreamWriter(fos, charset));
			save(w);
		}
		finally {
			if (w!=null) w.close();
			if (fos!=null) fos.close();
		}
	}

	public void save(Writer w) throws IOException {
		for (TextLine line : lines) {
			w.write(line.toString());
			// Every line gets an ending, so a file without a final newline gains one.
			w.write(newLine);
		}
	}

	public String getProperty(String name) {
		TextLine line=properties.get(name);
		if (line==null)
			return null;
		
		// The map holds only PropertyLine values, so this cast holds.
		return ((PropertyFile.PropertyLine) line).value;
	}

	public boolean hasProperty(String name) {
		if (properties.get(name)!=null)
			return true;
		else
			return false;
	}

	public boolean setProperty(String name, String value) {
		TextLine line=properties.get(name);
		// Only an existing name is changed; a new name returns false and nothing is added.
		if (line==null)
			return false;
		
		((PropertyFile.PropertyLine) line).value=value;
		return true;
	}

	public void addComment(String comment) {
		lines.add(new CommentLine(comment));
	}

	public boolean addProperty(String name, String value, String comment) {
		TextLine line=properties.get(name);
		if (line!=null)
			return false;
		
		if (comment!=null) {
			// A blank line separates the comment from earlier lines, except when nothing has been
			// loaded or added yet.
			if (lines.size()>0)
				lines.add(new OtherLine(""));
			lines.add(new CommentLine(comment));
		}
		PropertyLine propLine=new PropertyLine(name, value);
		lines.add(propLine);
		properties.put(propLine.name, propLine);
		return true;
	}

	public boolean addProperty(String name, String value) {
		return addProperty(name, value, null);
	}
	
	/**
	 * 获得所有属性
	 */
	public Set<String> keySet() {
		// A ConcurrentHashMap key set is a live view, so later additions show through it.
		return properties.keySet();
	}

	/**
	 * 在控制台输出内容
	 */
	public void dump() {
		for (TextLine line : lines)
			System.out.println(line.toString());
	}
}
