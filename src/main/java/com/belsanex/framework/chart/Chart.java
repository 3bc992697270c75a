/*
 * Owns one root graph, fits it into a width by height area at the origin through layout, and
 * paints it through draw; draw reads the positions that layout stores, so layout must come first.
 */
package com.belsanex.framework.chart;

import java.awt.Graphics2D;

public class Chart {
	private ChartGraph rootGraph;
	public void setGraph(ChartGraph graph) {
		this.rootGraph=graph;
	}
	public void layout(float width, float height) {
		if(rootGraph==null)
			return;
		SizeF prefSz = rootGraph.calcPreferredSize(new SizeF(width, height));
		rootGraph.layout(
			rootGraph.fromLayoutRect(
				new RectF(new PointF(0,0), new SizeF(width, height) ),
				prefSz 
			) 
		);
		
	}
	public void draw(Graphics2D graphics, float width, float height) {
		
		if(rootGraph != null) {
			rootGraph.draw(graphics);
		}
	}
}
