package com.belsanex.framework.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class XYDataSet extends DataSet {
	static public class Data {
		public double x, y;
		public Data(double x, double y){
			this.x=x;
			this.y=y;
		}
	}
	private List<Data> data=new ArrayList<Data>();
	private Axis axisX;
	private Axis axisY;
	static public final int DISPLAY_LINE_STRIP=1;
	static public final int DISPLAY_SPLINE=2;
	static public final int DISPLAY_STEP_LINE=3;
	static public final int DISPLAY_BAR=4;
	static public final int DISPLAY_FILL_LINE_STRIP=5;
	static public final int DISPLAY_FILL_SPLINE=6;
	static public final int DISPLAY_FILL_STEP_LINE=7;
	private int display=DISPLAY_LINE_STRIP;
	private double baseLine;
	private Color color;
	private float lineSize=1;
	private Color fillColor;
	public XYDataSet() {
	}
	public void empty(){
		data.clear();
	}
	public void add(double x, double y){
		data.add(new Data(x,y));
	}
	/**
	 * The path through the points in insertion order, straight, in steps or smooth. A step runs
	 * level to the next point's x and then up or down to it. With toBaseLine it
	 * starts and ends on baseLine below the first and last point and is closed, so it encloses
	 * the area between the line and baseLine. Needs at least one point, because data.get(0)
	 * throws on an empty set.
	 */
	private Path2D.Float path(AxisChartBase chart, RectF bounds, boolean smooth, boolean step, boolean toBaseLine) {
		int cnt=data.size();
		PointF[] p=new PointF[cnt];
		for(int i=0; i<cnt; i++) {
			Data curData=data.get(i);
			p[i]=chart.mapPoint(axisX, curData.x, axisY, curData.y, bounds);
		}
		Path2D.Float path=new Path2D.Float();
		if(toBaseLine) {
			PointF base=chart.mapPoint(axisX, data.get(0).x, axisY, baseLine, bounds);
			path.moveTo(base.x, base.y);
			path.lineTo(p[0].x, p[0].y);
		} else
			path.moveTo(p[0].x, p[0].y);
		for(int i=1; i<cnt; i++) {
			if(smooth) {
				// A Catmull-Rom curve as cubic Bezier segments: the control points follow the
				// direction from the point before to the point after each end.
				PointF p0=p[Math.max(i-2, 0)], p3=p[Math.min(i+1, cnt-1)];
				path.curveTo(p[i-1].x+(p[i].x-p0.x)/6, p[i-1].y+(p[i].y-p0.y)/6,
						p[i].x-(p3.x-p[i-1].x)/6, p[i].y-(p3.y-p[i-1].y)/6, p[i].x, p[i].y);
			} else {
				if(step)
					path.lineTo(p[i].x, p[i-1].y);
				path.lineTo(p[i].x, p[i].y);
			}
		}
		if(toBaseLine) {
			PointF base=chart.mapPoint(axisX, data.get(cnt-1).x, axisY, baseLine, bounds);
			path.lineTo(base.x, base.y);
			path.closePath();
		}
		return path;
	}
	/**
	 * Fills in fillColor, or in the line's colour when none is set.
	 */
	private void fill(Graphics2D g, Shape area) {
		Color lineColor=g.getColor();
		if(fillColor != null)
			g.setColor(fillColor);
		g.fill(area);
		g.setColor(lineColor);
	}
	/**
	 * Fills the area between the line strip and baseLine. Needs at least one point.
	 */
	public void fillLineStrip(Graphics2D g, AxisChartBase chart, RectF bounds) {
		fill(g, path(chart, bounds, false, false, true));
	}
	/**
	 * Joins consecutive points in insertion order. Needs at least one point, and a single point
	 * draws nothing.
	 */
	public void renderLineStrip(Graphics2D g, AxisChartBase chart, RectF bounds) {
		Data prevData=data.get(0);
		PointF prevPoint=chart.mapPoint(axisX, prevData.x, axisY, prevData.y, bounds);
		int cnt=data.size();
		for(int i=1; i<cnt; i++) {
			Data curData=data.get(i);
			PointF curPoint=chart.mapPoint(axisX, curData.x, axisY, curData.y, bounds);
			g.drawLine(
				(int)prevPoint.x,
				(int)prevPoint.y,
				(int)curPoint.x,
				(int)curPoint.y
			);
			prevPoint=curPoint;
			prevData=curData;
		}
	}
	/**
	 * Draws a smooth curve through the points in insertion order. Needs at least one point.
	 */
	public void renderSPLine(Graphics2D g, AxisChartBase chart, RectF bounds) {
		g.draw(path(chart, bounds, true, false, false));
	}
	/**
	 * Draws each point as a bar from baseLine to its value, lineSize wide, filled as the areas are.
	 */
	public void renderBars(Graphics2D g, AxisChartBase chart, RectF bounds) {
		for(Data curData : data) {
			PointF base=chart.mapPoint(axisX, curData.x, axisY, baseLine, bounds);
			PointF curPoint=chart.mapPoint(axisX, curData.x, axisY, curData.y, bounds);
			fill(g, new Rectangle2D.Float(curPoint.x-lineSize/2, Math.min(base.y, curPoint.y),
					lineSize, Math.abs(base.y-curPoint.y)));
		}
	}
	public void render(Graphics2D _g, AxisChartBase chart, RectF bounds) {
		// Works on a copy so that the clip and color do not reach the caller's Graphics.
		Graphics2D g=(Graphics2D) _g.create();
		g.setClip((int) bounds.l, (int) bounds.t, (int) bounds.width(), (int) bounds.height());
		if(color != null)
			g.setColor(color);
		g.setStroke(new BasicStroke(lineSize));
		switch(display){
		case DISPLAY_LINE_STRIP:
			renderLineStrip(g, chart, bounds);
			break;
		case DISPLAY_SPLINE:
			renderSPLine(g, chart, bounds);
			break;
		case DISPLAY_FILL_SPLINE:
			fill(g, path(chart, bounds, true, false, true));
			renderSPLine(g, chart, bounds);
			break;
		case DISPLAY_STEP_LINE:
			g.draw(path(chart, bounds, false, true, false));
			break;
		case DISPLAY_FILL_STEP_LINE:
			fill(g, path(chart, bounds, false, true, true));
			g.draw(path(chart, bounds, false, true, false));
			break;
		case DISPLAY_BAR:
			renderBars(g, chart, bounds);
			break;
		// Fill modes fill first and then stroke, so the line stays on top of the fill.
		case DISPLAY_FILL_LINE_STRIP:
			fillLineStrip(g, chart, bounds);
			renderLineStrip(g, chart, bounds);
			break;
		}
		g.dispose();
	}
	public Axis getAxisX() {
		return axisX;
	}
	public void setAxisX(Axis axisX) {
		this.axisX = axisX;
	}
	public Axis getAxisY() {
		return axisY;
	}
	public void setAxisY(Axis axisY) {
		this.axisY = axisY;
	}
	public int getDisplay() {
		return display;
	}
	public void setDisplay(int display) {
		this.display = display;
	}
	public double getBaseLine() {
		return baseLine;
	}
	public void setBaseLine(double baseLine) {
		this.baseLine = baseLine;
	}
	public Color getColor() {
		return color;
	}
	public void setColor(Color color) {
		this.color = color;
	}
	public float getLineSize() {
		return lineSize;
	}
	public void setLineSize(float lineSize) {
		this.lineSize = lineSize;
	}
	public Color getFillColor() {
		return fillColor;
	}
	public void setFillColor(Color fillColor) {
		this.fillColor = fillColor;
	}
	/**
	 * Throws for an index outside the data.
	 */
	public double getValue(int idx, boolean isX) {
		Data dat=data.get(idx);
		return isX?dat.x:dat.y;
	}
	/**
	 * Example: floorTo(13, 50) is 0 and ceilTo(263, 50) is 300.
	 */
	public double floorTo(double v, double unit) {
		return Math.floor(v/unit)*unit;
	}
	public double ceilTo(double v, double unit) {
		return Math.ceil(v/unit)*unit;
	}
	/**
	 * Explicit min or max override the data's extremes. Needs points or both bounds, otherwise the
	 * range comes from the MAX_VALUE sentinels. maxValue must exceed minValue: a zero range turns
	 * log10 into minus infinity, which the int cast makes Integer.MIN_VALUE.
	 */
	public void generateLabels(Axis axis, boolean isX, Double min, Double max, float w, float minGap) {
		double minValue=Double.MAX_VALUE, maxValue=-Double.MAX_VALUE;
		for(int i=0; i<data.size(); i++) {
			double v=getValue(i, isX);
			minValue=Math.min(minValue, v);
			maxValue=Math.max(maxValue, v);
		}
		if(min != null) minValue=min;
		if(max != null) maxValue=max;
		double range=maxValue-minValue;
		// The cast truncates toward zero. Range 250 gives 2, unit 100 and "%.0f". Range 0.004
		// gives -2, unit 0.01 and "%.3f", a digit more than the unit, as for "%.1f" at unit 1, so
		// that a halved unit shows too.
		int log10=(int) Math.log10(range);
		if(log10 > 0)
			axis.setLabelFormatter("%.0f");
		else if(log10 == 0)
			axis.setLabelFormatter("%.1f");
		else if(log10 < 0) {
			axis.setLabelFormatter("%."+(1-log10)+"f");
		}
		double unit=Math.pow(10, log10);
			
		// halve the step when there is room for twice as many labels
		int cnt=(int) (range/unit)+1;
		// Example: w 400 and minGap 40 allow 10 labels. Range 250 with unit 100 needs 3, and 10 >=
		// 6, so the unit becomes 50.
		if((w/minGap) >= cnt*2) unit/=2;
		// Snapping outward keeps every value between the first and last label: 13..263 with unit
		// 50 becomes 0..300.
		minValue=floorTo(minValue, unit);
		maxValue=ceilTo(maxValue, unit);
		
		// The bound maxValue+unit makes maxValue itself a label: 0, 50, ..., 300.
		for(double i=minValue; i<(maxValue+unit); i+=unit) {
			axis.addLabel(new Axis.AxisLabel(i));
		}
	}
}
