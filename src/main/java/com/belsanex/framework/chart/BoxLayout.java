/*
 * Lays child graphs out in one row or one column. calcPreferredSize adds up the children's
 * preferred sizes, each grown by its margins, along the main axis and takes the largest across it;
 * in homogeneous mode every child counts as big as the largest one. layout cuts the given
 * rectangle into one slot per child, either as equal slices or as each child's preferred extent
 * plus an even share of the leftover space, and each child then aligns itself inside its slot
 * through fromLayoutRect.
 */
package com.belsanex.framework.chart;

import java.util.ArrayList;

public class BoxLayout extends ChartGraphContainer {
	public static final int HORIZONTAL=0;
	public static final int VERTICAL=1;
	public boolean isHomogeneous;
	public int layout;
	public BoxLayout(boolean isHomogeneous, int layout) {
		this.isHomogeneous=isHomogeneous;
		this.layout=layout;
	}
	@Override
	public SizeF calcPreferredSize(SizeF limit) {
		int childCount=getChildCount();
		ArrayList<SizeF> sizes=new ArrayList<SizeF>(childCount);
		float calcW=0, calcH=0, maxW=0, maxH=0;
		for(int i=0; i<childCount; i++){
			ChartGraph c=getChild(i);
			SizeF sz=c.padMargin(c.calcPreferredSize(limit)); 
			sizes.add(sz);
			maxW=Math.max(maxW, sz.cx);
			maxH=Math.max(maxH, sz.cy);
			if(layout == HORIZONTAL){
				calcH = Math.max(calcH, sz.cy);
				calcW += sz.cx;
			} else {
				calcW = Math.max(calcW, sz.cx);
				calcH += sz.cy;
			}
		}
		// Homogeneous mode sizes every slot like the largest child: a horizontal box with widths
		// 20 and 40 asks for 80, not 60.
		if(isHomogeneous)
			if(layout == HORIZONTAL)
				return new SizeF(maxW*childCount, maxH);
			else
				return new SizeF(maxW, maxH*childCount);
		else
			return new SizeF(calcW, calcH);
	}
	@Override
	public void layout(RectF pos) {
		// Stores this box's own rectangle before the children are placed.
		super.layout(pos);
		int childCount=getChildCount();
		if(isHomogeneous){
			for(int i=0; i<childCount; i++){
				ChartGraph c=getChild(i);
				RectF rc=new RectF(pos);
				if(layout == HORIZONTAL) {
					// The box is split into equal slices counted from its left edge: width 90 at
					// left 0 with 3 children gives 0-30, 30-60 and 60-90.
					rc.l=pos.l+pos.width()/childCount*i;
					rc.r=pos.l+pos.width()/childCount*(i+1);
				} else {
					rc.t=pos.t+pos.height()/childCount*i;
					rc.b=pos.t+pos.height()/childCount*(i+1);
				}
				c.layout(
					c.fromLayoutRect(rc, c.calcPreferredSize(pos.size()))
				);
			}
		} else {
			SizeF prefSz = calcPreferredSize(pos.size());
			if(layout == HORIZONTAL) {
				// spread the remaining width evenly over the children
				float addend = 0;
				if(prefSz.cx < pos.width()) {
					// Width 100 with a preferred width of 70 and three children adds 10 to each
					// slot; when there is no leftover space the addend stays 0.
					addend = (pos.width()-prefSz.cx)/childCount;
				}
				float left = pos.l;
				for(int i=0; i<childCount; i++){
					RectF rc = new RectF(pos);
					ChartGraph c = getChild(i);
					SizeF csz = c.calcPreferredSize(pos.size());
					rc.l = left;
					rc.r = rc.l+csz.cx+addend;
					c.layout(
						c.fromLayoutRect(rc, csz)
					);
					// The next child starts where this one ends, so the slots abut without gaps.
					left = rc.r;
				}
			} else {
				// spread the remaining height evenly over the children
				float addend = 0;
				if(prefSz.cy < pos.height()) {
					addend = (pos.height()-prefSz.cy)/childCount;
				}
				float top = pos.t;
				for(int i=0; i<childCount; i++){
					RectF rc = new RectF(pos);
					ChartGraph c = getChild(i);
					SizeF csz = c.calcPreferredSize(pos.size());
					rc.t = top;
					rc.b = rc.t+csz.cy+addend;
					c.layout(
						c.fromLayoutRect(rc, csz)
					);
					top = rc.b;
				}
			}
		}
	}
}
