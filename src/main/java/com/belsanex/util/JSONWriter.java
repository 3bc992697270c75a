/*
 * Streams JSON text to a PrintWriter and inserts commas by counting the items written at the
 * current nesting level. Each begin call counts itself in the enclosing level, pushes that count
 * onto a stack and starts the new level at zero. The matching end call pops the count back, so
 * begin and end calls must be balanced. Names are written in quotes without escaping, while string
 * values go through escapeString.
 */
package com.belsanex.util;

import java.io.PrintWriter;
import java.util.Stack;

public class JSONWriter {

	PrintWriter iWriter;
	Stack<Integer> iLevel;
	int iCurrentElements;
	
	public static String formatChar(char ch) {
		String s = Integer.toHexString(ch);
		while (s.length() < 4) {
			s = '0' + s;
		}
		return s;
	}
	
	/**
	 * A null input gives an empty quoted string, not JSON null.
	 */
	public static String escapeString(String str) {
		StringBuffer sb = new StringBuffer();
		sb.append('"');
		if (str != null) {
            int len = str.length();
			for (int i = 0; i < len; ++i) {
				char ch = str.charAt(i);
				
				switch (ch) {
				case '"':
					sb.append("\\\"");
					break;
				case '\\':
					sb.append("\\\\");
					break;
				case '/':
					sb.append("\\/");
					break;
				case '\b':
					sb.append("\\b");
					break;
				case '\f':
					sb.append("\\f");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\t':
					sb.append("\\t");
					break;					
				default:
					if (ch <= 0x1F) {
						sb.append("\\u" + formatChar(ch));
					} else {
						sb.append(ch);
					} // else if (ch < 0x1f)
					break;
				} // switch
			} // for (i)
		}
		sb.append('"');
		return sb.toString();
	}
	
	public JSONWriter(PrintWriter w) {
		iWriter = w;
		iLevel = new Stack<Integer>();
		iCurrentElements = 0;
	}
	
	/**
	 * Saves the enclosing level's item count and starts the new level at v.
	 */
	void pushLevel(int v) {
		iLevel.push(new Integer(iCurrentElements));
		iCurrentElements = v;
	}
	
	void popLevel() {
		iCurrentElements = iLevel.pop().intValue();
	}
	
	/**
	 * Adds no comma, does not change the count and does not escape v.
	 */
	public void writeQuoted(String v) {
		iWriter.write("\"" + v + "\"");
	}
	
	/**
	 * Counts this object in the enclosing level before pushing, so a following sibling gets a
	 * comma. For example, two beginObject/endObject pairs at the top level produce {},{}.
	 */
	public void beginObject() {
		if (iCurrentElements > 0) {
			iWriter.write(",");
		}
		iCurrentElements++;
		pushLevel(0);		
		iWriter.write("{");
	}
	
	public void beginObject(String name) {
		if (iCurrentElements > 0) {
			iWriter.write(",");
		}
		iCurrentElements++;		
		iWriter.write("\"" + name + "\":");		
		pushLevel(0);		
		iWriter.write("{");
	}
	
	public void endObject() {
		iWriter.write("}");
		popLevel();
	}
		
	public void beginArray(String name) {
		if (iCurrentElements > 0) {
			iWriter.write(",");
		}		
		iCurrentElements++;		
		iWriter.write("\"" + name + "\":");
		pushLevel(0);
		iWriter.write("[");
	}
	
	public void endArray() {
	  iWriter.write("]");
	  popLevel();
	}
	
	public void writeElement(String v) {
		if (iCurrentElements > 0) {
			iWriter.write(",");
		}		
		iCurrentElements++;		
		iWriter.write(escapeString(v));		
	}
		
	public void writeElement(int v) {
		if (iCurrentElements > 0) {
			iWriter.write(",");
		}		
		iCurrentElements++;		
		iWriter.write("" + v);
	}			
	
	public void writeProperty(String name, String v) {
		if (iCurrentElements > 0) {
			iWriter.write(",");
		}
		iCurrentElements++;
		iWriter.write("\"" + name + "\":");
		iWriter.write(escapeString(v));
	}
	
	/**
	 * Booleans are written as 1 or 0, not as true or false.
	 */
	public void writeProperty(String name, boolean v) {
		if (iCurrentElements > 0) {
			iWriter.write(",");
		}
		iCurrentElements++;
		iWriter.write("\"" + name + "\":");
		iWriter.write("" + (v ? 1 : 0));
	}
	
	public void writeProperty(String name, int v) {
		if (iCurrentElements > 0) {
			iWriter.write(",");
		}
		iCurrentElements++;
		iWriter.write("\"" + name + "\":" + v);
	}
	
	public void writeProperty(String name, long v) {
		if (iCurrentElements > 0) {
			iWriter.write(",");
		}
		iCurrentElements++;
		iWriter.write("\"" + name + "\":" + v);
	}
		
	/**
	 * Writes {"result":...} with r escaped; for example, writeResultOK writes {"result":"OK"}.
	 */
	public static void writeResult(PrintWriter w, String r) {
		JSONWriter json = new JSONWriter(w);
		json.beginObject();
		json.writeProperty("result", r);
		json.endObject();
	}
	
	public static void writeResultOK(PrintWriter w) {
		writeResult(w, "OK");
	}
}
