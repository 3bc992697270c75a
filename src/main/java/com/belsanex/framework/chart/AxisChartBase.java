package com.belsanex.framework.chart;

/**
 * Base for charts that place their data through Axis objects.
 */
public abstract class AxisChartBase extends ChartGraph{

	/**
	 * 将某个轴坐标转换为在图形中的坐标，不进行Clip处理
	 */
	public abstract PointF mapPoint(Axis xAxis, double dx, Axis yAxis, double dy, RectF bounds);
	
	/**
	 * @return true if `axis` is a horizontal axis
	 */
	public abstract boolean isHorizontalAxis(Axis axis);

	/**
	 * @return true if `axis` is a vertical axis
	 */
	public abstract boolean isVerticalAxis(Axis axis);
}
