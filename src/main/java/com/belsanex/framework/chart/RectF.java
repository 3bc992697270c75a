/*
 * Mutable float rectangle stored as left, top, right and bottom edges rather than as origin and
 * size. Width and height are differences of edges, so they turn negative when edges are swapped,
 * until normalize reorders them.
 */
package com.belsanex.framework.chart;

public class RectF {
	public float l,t,r,b;
	public RectF() {
	}
	public RectF(PointF o, SizeF sz) {
		l=o.x;
		t=o.y;
		r=o.x+sz.cx;
		b=o.y+sz.cy;
	}
	public RectF(RectF o) {
		l=o.l;
		t=o.t;
		r=o.r;
		b=o.b;
	}
	public RectF(float l, float t, float r, float b) {
		this.l = l;
		this.t = t;
		this.r = r;
		this.b = b;
	}
	public float width() {
		return r-l;
	}
	public float height() {
		return b-t;
	}
	public void offset(float dx, float dy) {
		l+=dx; r+=dx;
		t+=dy; b+=dy;
	}
	/**
	 * Adds to each edge separately, so add(-1,-1,1,1) grows the rectangle by one on every side.
	 */
	public void add(float l, float t, float r, float b) {
		this.l+=l;
		this.t+=t;
		this.r+=r;
		this.b+=b;
	}
	public void normalize() {
		if(r<l){
			float tmp=l;
			l=r;
			r=tmp;
		}
		if(b<t){
			float tmp=t;
			t=b;
			b=tmp;
		}
	}
	public SizeF size() {
		return new SizeF(width(), height());
	}
}
