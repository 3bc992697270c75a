/*
 * Base node of the chart tree, holding margins, padding, size modes, alignment flags and the
 * rectangle it was given. A parent asks calcPreferredSize, turns its slot into this graph's
 * rectangle with fromLayoutRect, and hands that to layout, which stores it; getPosition, getSize
 * and a container's draw read the stored rectangle, so they need layout first.
 */
package com.belsanex.framework.chart;

import java.awt.Graphics2D;

public class ChartGraph {
	public RectF position;

	public float marginLeft;
	public float marginTop;
	public float marginRight;
	public float marginBottom;
	
	public float paddingLeft;
	public float paddingTop;
	public float paddingRight;
	public float paddingBottom;
	
	public float width;
	public float height;
	
	public int widthMode=AUTO;
	public int heightMode=AUTO;
	
	static public final int AUTO=0;
	static public final int FIXED=1;
	static public final int EXPEND=2;
	static public final int MAX=3;
	
	/**
	 * These are bit flags: valign takes ALIGN_TOP and ALIGN_BOTTOM, halign takes ALIGN_LEFT and
	 * ALIGN_RIGHT, and 0 centres.
	 */
	public int valign;
	public int halign;
	public static final int ALIGN_LEFT=1;
	public static final int ALIGN_TOP=2;
	public static final int ALIGN_BOTTOM=4;
	public static final int ALIGN_RIGHT=8;
	
	public ChartGraph() {
	}
	public void setMargin(float v) {
		setMargin(v,v,v,v);
	}
	public void setMargin(float l, float t, float r, float b) {
		marginLeft=l;
		marginTop=t;
		marginRight=r;
		marginBottom=b;
	}
	public void setPadding(float v) {
		setPadding(v,v,v,v);
	}
	public void setPadding(float l, float t, float r, float b) {
		paddingLeft=l;
		paddingTop=t;
		paddingRight=r;
		paddingBottom=b;
	}

	public void setWidth(int mode, float v) {
		widthMode=mode;
		width=v;
	}
	public void setHeight(int mode, float v) {
		heightMode=mode;
		height=v;
	}

	/**
	 * By default a graph asks for the whole limit it is offered.
	 */
	public SizeF calcPreferredSize(SizeF limit) {
		return new SizeF(limit);
	}
	
	public SizeF padMargin(SizeF sz) {
		return new SizeF(sz.cx+this.marginLeft+this.marginRight, sz.cy+this.marginTop+this.marginBottom);
	}
	public RectF padMargin(RectF rc) {
		return new RectF(rc.l-this.marginLeft, rc.t-this.marginTop, rc.r+this.marginRight, rc.b+this.marginBottom);
	}

	public RectF unpadMargin(RectF rc) {
		return new RectF(rc.l+this.marginLeft, rc.t+this.marginTop, rc.r-this.marginRight, rc.b-this.marginBottom);
	}
	
	/**
	 * Shrinks the slot by the margins, then fits the preferred size: slot 0-100 with margins of 10
	 * gives 10-90; with a preferred width of 40 that becomes 30-70 for halign 0 and 10-50 for
	 * ALIGN_LEFT. A bound no wider than the preferred width is kept as it is.
	 */
	public RectF fromLayoutRect(RectF rc, SizeF pref) {
		RectF rcBound=new RectF(rc.l+marginLeft, rc.t+marginTop, rc.r-marginRight, rc.b-marginBottom);
		// no alignment centers; both opposite flags set keeps the full extent
		if(rcBound.width() > pref.cx) {
			if(halign == 0) {
				rcBound.l += (rcBound.width()-pref.cx)/2;
				rcBound.r = rcBound.l+pref.cx;
			} else if((halign & (ALIGN_RIGHT | ALIGN_LEFT))!=(ALIGN_RIGHT|ALIGN_LEFT)) {
				if((halign & ALIGN_LEFT)==ALIGN_LEFT)
					rcBound.r = rcBound.l+pref.cx;
				else if((halign & ALIGN_RIGHT)==ALIGN_RIGHT)
					rcBound.l = rcBound.r-pref.cx;
			}
		}
		if(rcBound.height() > pref.cy) {
			if(valign == 0) {
				rcBound.t += (rcBound.height()-pref.cy)/2;
				rcBound.b = rcBound.t+pref.cy;
			} else if((valign & (ALIGN_BOTTOM | ALIGN_TOP))!=(ALIGN_BOTTOM|ALIGN_TOP)) {
				if((valign & ALIGN_TOP)==ALIGN_TOP)
					rcBound.b = rcBound.t+pref.cy;
				else if((valign & ALIGN_BOTTOM)==ALIGN_BOTTOM)
					rcBound.t = rcBound.b-pref.cy;
			}
		}
		return rcBound;
	}

	public void layout(RectF pos) {
		// Copies the rectangle so later edits to pos do not move this graph.
		position = new RectF(pos);
	}
	public void draw(Graphics2D graphics) {
	}
	public RectF getPosition() {
		return new RectF(position);
	}
	public SizeF getSize() {
		return position.size();
	}
}
