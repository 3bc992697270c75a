/*
 * Lays out a chart with up to four axes around a data region and draws it into a Graphics2D. draw
 * fills the background and applies padding, then takes a band for each present axis off the
 * remaining rectangle, top and bottom first and then left and right; what remains becomes the data
 * region. Data sets are rendered with the chart and that region, and mapPoint converts a value
 * pair to pixels through calcValueOffset on the two axes. Reference lines are drawn last so they
 * lie over the data.
 */
package com.belsanex.framework.chart;

import com.belsanex.framework.svg.SimpleSVGGenerator;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class AxisChart extends AxisChartBase{
	
	public static final int LEFT_AXIS = 0;
	public static final int TOP_AXIS = 1;
	public static final int RIGHT_AXIS = 2;
	public static final int BOTTOM_AXIS = 3;

	/**
	 * Indexed by the LEFT, TOP, RIGHT and BOTTOM constants; a null slot means there is no axis on
	 * that side. Axes are matched by identity in isHorizontalAxis and isVerticalAxis.
	 */
	private Axis[] axis = new Axis[4];
	private Color bgColor = Color.WHITE;
	private Color fgColor = Color.BLACK;
	private Color chartBgColor = new Color(250,250,250); // Background color of data region.
	
	private ArrayList<DataSet> dataSets = new ArrayList<DataSet>();
	
	/**
	 * idx must be one of the side constants 0..3, or the array store throws.
	 */
	public void setAxis(int idx, Axis axis){
		this.axis[idx] = axis;
	}
	
	public void addDataSet(DataSet ds){
		dataSets.add(ds);
	}
	
	/**
	 * The data background fill restores the previous color, so data sets start with the caller's
	 * color.
	 */
	public void renderDataSets(Graphics2D g, RectF bounds){
		
		if (chartBgColor != null){
			Color savedColor = g.getColor();
			g.setColor(chartBgColor);
			g.fillRect((int)bounds.l, (int)bounds.t, (int)bounds.width(), (int)bounds.height());
			g.setColor(savedColor);
		}
		
		for (DataSet ds : dataSets){
			ds.render(g, this, bounds);
		}
	}
	
	/**
	 * Nothing is drawn for null bounds. Top and bottom bands are narrowed by the left and right
	 * axis widths so the corners stay free, and left and right bands get the height that is left
	 * once top and bottom are removed. After padding, for a region of 0..600 both ways with four
	 * axes of width 100, the top band spans x 100..500 and y 0..100, the left band spans x 0..100
	 * and y 100..500, and the data fills 100..500 both ways.
	 */
	public void draw(Graphics2D g, RectF bounds) {
		// 横坐标在最底下或者最上面；纵坐标在最左面或者最右面
		if (bounds == null) return;
		bounds = new RectF(bounds);
		
		if (bgColor != null){
			g.setColor(bgColor);
			g.fillRect((int)bounds.l, (int)bounds.t, (int)bounds.width(), (int)bounds.height());
		}
		
		bounds.add(paddingLeft, paddingTop, - paddingRight, - paddingBottom);
		
		// fgColor is set on g itself, so axes without their own color and the data sets inherit
		// it.
		if (fgColor != null) g.setColor(fgColor);
		
		Axis topAxis = axis[TOP_AXIS];
		Axis bottomAxis = axis[BOTTOM_AXIS];
		Axis leftAxis = axis[LEFT_AXIS];
		Axis rightAxis = axis[RIGHT_AXIS];
		
		// top axis
		if (topAxis != null){
			RectF	topAxisBounds = new RectF(bounds);
			if (leftAxis != null) topAxisBounds.l += leftAxis.getWidth();
			if (rightAxis != null) topAxisBounds.r -= rightAxis.getWidth();
			topAxisBounds.b = topAxisBounds.t + topAxis.getWidth();
			topAxis.render(g, topAxisBounds, TOP_AXIS);
			
			// Shrinking bounds after each band keeps later bands and the data region from
			// overlapping it.
			bounds.t += topAxis.getWidth();
		}
		// bottom axis
		if (bottomAxis != null){
			RectF bottomAxisBounds = new RectF(bounds);
			if (leftAxis != null) bottomAxisBounds.l += leftAxis.getWidth();
			if (rightAxis != null) bottomAxisBounds.r -= rightAxis.getWidth();
			bottomAxisBounds.t = bottomAxisBounds.b - bottomAxis.getWidth();
			bottomAxis.render(g, bottomAxisBounds, BOTTOM_AXIS);
			
			bounds.b -= bottomAxis.getWidth();
		}
		
		// left axis
		if (leftAxis != null){
			RectF leftAxisBounds = new RectF(bounds);
			leftAxisBounds.r = leftAxisBounds.l + leftAxis.getWidth();
			leftAxis.render(g, leftAxisBounds, LEFT_AXIS);
			bounds.l += leftAxis.getWidth();
		}
		
		// right axis
		if (rightAxis != null){
			RectF rightAxisBounds = new RectF(bounds);
			rightAxisBounds.l = rightAxisBounds.r - rightAxis.getWidth();
			rightAxis.render(g, rightAxisBounds, RIGHT_AXIS);
			bounds.r -= rightAxis.getWidth();
		}
		
		// draw datasets
		renderDataSets(g, bounds);
		
		// reference line
		if (topAxis != null) topAxis.renderReferenceLines(g, bounds, TOP_AXIS);
		// Reference lines use the final data region rather than the axis bands, and they come
		// after the data so they lie on top of it.
		if (bottomAxis != null) bottomAxis.renderReferenceLines(g, bounds, BOTTOM_AXIS);
		if (leftAxis != null) leftAxis.renderReferenceLines(g, bounds, LEFT_AXIS);
		if (rightAxis != null) rightAxis.renderReferenceLines(g, bounds, RIGHT_AXIS);
	}
	
	public Color getBGColor(){
		return this.bgColor;
	}

	public void setBGColor(Color color){
		this.bgColor = color;
	}
	
	public Color getFGColor(){
		return this.fgColor;
	}

	public void setFGColor(Color color){
		this.fgColor = color;
	}
	
	/**
	 * Demo: the bottom and left axes are passed to the data set's generateLabels, while the top
	 * and right axes get fixed labels rotated -45 degrees. The right axis labels 0, 10, 30 and 80
	 * are placed by value, so they are unevenly spaced. The chart is drawn at 600 by 600 and
	 * written out as SVG.
	 */
	public static void main(String[] argv) throws IOException{
		SimpleSVGGenerator svg = new SimpleSVGGenerator();
		AxisChart ac = new AxisChart();
		ac.setPadding(32);
		
		Axis axisX = new Axis();
		axisX.setWidth(100);
		Axis axisY = new Axis();
		axisY.setWidth(100);

		Axis axisX1 = new Axis();
		axisX1.addLabel(new Axis.AxisLabel("你好吗0", 0));
		axisX1.addLabel(new Axis.AxisLabel("你好吗10", 10));
		axisX1.addLabel(new Axis.AxisLabel("你好吗20", 20));
		axisX1.addLabel(new Axis.AxisLabel("你好吗30", 30));
		axisX1.setWidth(100);

		Axis axisY1 = new Axis();
		axisY1.addLabel(new Axis.AxisLabel("你好吗0", 0));
		axisY1.addLabel(new Axis.AxisLabel("你好吗10", 10));
		axisY1.addLabel(new Axis.AxisLabel("你好吗30", 30));
		axisY1.addLabel(new Axis.AxisLabel("你好吗80", 80));
		axisY1.setWidth(100);
		
		XYDataSet data = new XYDataSet();
		data.add(-10, 0);
		data.add(5, 10);
		data.add(10, 30);
		data.add(15, 20);
		data.add(20, 74);
		data.add(25, 40);
		data.add(30, 20);
		data.add(35, 50);
		
		data.setAxisX(axisX);
		data.setAxisY(axisY);
		data.setColor(Color.GREEN);
		
		data.generateLabels(axisX, true, null, null, 300, 15);
		data.generateLabels(axisY, false, null, null, 300, 15);
		
		ac.addDataSet(data);
		
		axisY.setShowReferenceLine(true);
		axisY.setReferenceLineColor(new Color(0xff, 0x0, 0x0, 80));

		ac.setAxis(BOTTOM_AXIS, axisX);
		ac.setAxis(LEFT_AXIS, axisY);
		
		ac.setAxis(TOP_AXIS, axisX1);
		axisX1.setRotate(-45);
		ac.setAxis(RIGHT_AXIS, axisY1);
		axisY1.setRotate(-45);
		
		ac.draw(svg.getGraphics(), new RectF(0,0,600,600));
		
		svg.writeTo(new File("/Users/demo/test.svg"));
	}

	/**
	 * When xAxis is a top or bottom axis, dx maps left to right and dy maps bottom to top;
	 * otherwise dx maps bottom to top and dy maps left to right. reverseOrder is applied inside
	 * calcValueOffset, and each range is recomputed from the labels on every call.
	 */
	@Override
	public PointF mapPoint(Axis xAxis, double dx, Axis yAxis, double dy, RectF bounds) {
		float x, y;
		if (isHorizontalAxis(xAxis)){
			x = xAxis.calcValueOffset(dx, xAxis.calcRangeInfo(), bounds.l, bounds.r);
			y = yAxis.calcValueOffset(dy, yAxis.calcRangeInfo(), bounds.b, bounds.t);
		}else{
			y = xAxis.calcValueOffset(dx, xAxis.calcRangeInfo(), bounds.b, bounds.t);
			x = yAxis.calcValueOffset(dy, yAxis.calcRangeInfo(), bounds.l, bounds.r);
		}
		return new PointF(x, y);
	}

	/**
	 * An axis that is not stored in the top or bottom slot, including one never set on this chart,
	 * is reported as not horizontal.
	 */
	@Override
	public boolean isHorizontalAxis(Axis xAxis) {
		if (xAxis == axis[BOTTOM_AXIS] || xAxis == axis[TOP_AXIS])
			return true;
		return false;
	}

	@Override
	public boolean isVerticalAxis(Axis yAxis) {
		if (yAxis == axis[LEFT_AXIS] || yAxis == axis[RIGHT_AXIS])
			return true;
		return false;
	}

	public Color getChartBgColor() {
		return chartBgColor;
	}

	public void setChartBgColor(Color chartBgColor) {
		this.chartBgColor = chartBgColor;
	}

	

}
