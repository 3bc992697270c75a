/*
 * Records the file and line an entry came from, with an optional parent location that links
 * locations into a chain.
 */
package com.belsanex.framework.am.config;

public class XMLFileLocation {
	private XMLFileLocation parent;
	private String file;
	private int line;
	
	public XMLFileLocation(String file, int line, XMLFileLocation parent) {
		this.file = file;
		this.line = line;
		this.parent = parent;
	}

	/**
	 * Leaves parent null, so the chain ends at this location.
	 */
	public XMLFileLocation(String file, int line) {
		this.file = file;
		this.line = line;
	}

	public XMLFileLocation() {
	}

	public XMLFileLocation getParent() {
		return parent;
	}
	
	public boolean isValid() {
		if (this.file != null)
			return true;
		return false;
	}
	public int getLine() {
		return line;
	}
	
	public void setLine(int line) {
		this.line = line;
	}
	
	public String getFile() {
		return file;
	}
	
	public void setFile(String file) {
		this.file = file;
	}
	
	/**
	 * Gives, for example, "app.xml(12):", and a null file prints as "null".
	 */
	public String toString() {
		return file + "(" + line + "):";
	}
}
