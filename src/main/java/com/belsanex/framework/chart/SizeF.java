/*
 * Mutable float width cx and height cy; the one-argument constructor copies both.
 */
package com.belsanex.framework.chart;

public class SizeF {
	public float cx;
	public float cy;
	public SizeF() {
	}
	public SizeF(SizeF o) {
		cx=o.cx;
		cy=o.cy;
	}
	public SizeF(float cx, float cy) {
		this.cx=cx;
		this.cy=cy;
	}
}
