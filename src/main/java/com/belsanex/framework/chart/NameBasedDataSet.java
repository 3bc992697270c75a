package com.belsanex.framework.chart;

import java.awt.Graphics2D;

/**
 * A data series fed by pairs of name and value through add.
 */
public class NameBasedDataSet extends DataSet {
	public void add(String name, Double value) {}
	@Override
	public void render(Graphics2D g, AxisChartBase chart, RectF bound) {
		
	}
}
