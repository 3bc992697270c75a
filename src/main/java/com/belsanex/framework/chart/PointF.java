package com.belsanex.framework.chart;

/**
 * A point of the drawing; x grows to the right and y downward.
 */
public class PointF {
	public float x;
	public float y;
	public PointF(float x, float y) {
		this.x=x;
		this.y=y;
	}
}
