/*
 * Base for a data series that paints itself within a chart bound.
 */
package com.belsanex.framework.chart;

import java.awt.Graphics2D;

public abstract class DataSet {
	public abstract void render(Graphics2D g, AxisChartBase chart, RectF bound);
}
