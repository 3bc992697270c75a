/*
 * Holds child graphs in list order and draws each one through its own copy of the graphics
 * context, shifted to that child's laid-out top-left corner.
 */
package com.belsanex.framework.chart;

import java.awt.Graphics2D;
import java.util.ArrayList;

public class ChartGraphContainer extends ChartGraph {
	private ArrayList<ChartGraph> children=new ArrayList<ChartGraph>();
	
	public ChartGraphContainer() {
		
	}
	public ChartGraph getChild(int idx) {
		return children.get(idx);
	}
	public int getChildCount() {
		return children.size();
	}
	public void draw(Graphics2D graphics) {
		for(ChartGraph g : children) {
			Graphics2D newGraphics=(Graphics2D) graphics.create();
			// Positions are truncated to whole pixels.
			newGraphics.translate((int)g.position.l, (int)g.position.t);
			g.draw(newGraphics);
			newGraphics.dispose();
		}
	}
}
