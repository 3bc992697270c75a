/*
 * Lays out and draws one chart axis from an ordered list of labels, and converts data values to
 * pixel positions along it. Each label is turned into an internal value according to labelMode.
 * The internal values of the first and last labels form the range, and calcLabelOffset maps
 * internal values linearly onto a pixel span. calcValueOffset builds on that by interpolating a
 * raw value between the two neighbouring labels, so non-linear modes become piecewise-linear.
 * render draws the main line, ticks and labels inside a given band, and renderReferenceLines draws
 * grid lines across the data region; both recompute the range from the current labels on each
 * call.
 */
package com.belsanex.framework.chart;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * 坐标轴绘制
 */
public class Axis {
	
	/**
	 * 线性图，点坐标等于值
	 */
	public static final int VALUE_NORMAL = 0;
	/**
	 * 平方根映射，点坐标等于值开平方
	 */
	public static final int VALUE_SQRT = 1;
	/**
	 * 均匀分布，值为均匀增长数字
	 */
	public static final int VALUE_HOMOGENEOUS = 2;
	/**
	 * 根据internalValue找到对应点位置
	 */
	public static final int VALUE_BY_INTERNAL = 3;
	/**
	 * 根据internalValue的平方根找到对应点位置
	 */
	public static final int VALUE_BY_SQRT_INTERNAL = 4;
	
	/**
	 * Sets where a label's text sits relative to its tick point; ANCHOR_AUTO lets getLabelAnchor
	 * choose from the axis side and the rotation.
	 */
	public static final int ANCHOR_AUTO = 0;
	public static final int ANCHOR_LEFT = 1;
	public static final int ANCHOR_TOP = 2;
	public static final int ANCHOR_RIGHT = 3;
	public static final int ANCHOR_BOTTOM = 4;
	
	/**
	 * One tick on the axis; labels stay in insertion order, and the first and last of them define
	 * the axis range.
	 */
	public static class AxisLabel{
		
		public AxisLabel(double value){
			this.value = value;
		}
		public AxisLabel(String name, double value){
			this.name = name;
			this.value = value;
		}
		
		/**
		 * Shown text; when null, drawLabel formats value with labelFormatter instead.
		 */
		public String name;
		public double value;
		/**
		 * Overrides the graphics color for this label's text only; null keeps the inherited color.
		 */
		public Color textColor;
		
		public double internalValue; // used by VALUE_BY_INTERNAL and VALUE_BY_SQRT_INTERNAL
		public boolean isHidden; //if true, label is not displayed
		/**
		 * Checked only by renderReferenceLines, and only when the axis-wide showReferenceLine is
		 * on.
		 */
		public boolean showReferenceLine = true;
		
	}
	
	/**
	 * Ends of the axis in internal values, taken from the first and last labels; fromValue may
	 * exceed toValue.
	 */
	public static class AxisRangeInfo{
		public double fromValue;
		public double toValue;
	}

	
	/**
	 * Gap from the band edge that touches the data region to the main axis line.
	 */
	private float margin = 4;
	/**
	 * Distance from the main line to each label's anchor point, measured away from the data
	 * region.
	 */
	private float labelMargin = 8;
	/**
	 * Tick length, drawn from the main line away from the data region.
	 */
	private float labelIndicatorWidth = 4;
	/**
	 * calcValueOffset applies this itself, but render and renderReferenceLines swap the ends
	 * before calling calcLabelOffset, which ignores it.
	 */
	private boolean reverseOrder; //if true, reverse order of offsets
	/**
	 * One of the VALUE_* constants; it defaults to 0 (VALUE_NORMAL), and an unknown value behaves
	 * like it.
	 */
	private int labelMode;
	private Font font;
	/**
	 * Label rotation in degrees about each label's text origin; any nonzero value also changes the
	 * automatic anchor for top and bottom axes.
	 */
	private float rotate;
	private int labelAnchor; //label anchor
	private boolean showReferenceLine; // if true, then connect reference line to axis
	private Color referenceLineColor; // if not null, used as the color of reference lines
	/**
	 * String.format pattern applied to AxisLabel.value when a label has no name; with %.0f, 12.6
	 * prints as 13.
	 */
	private String labelFormatter = "%.0f";
	
	private Color color;
	/**
	 * Thickness of the band that AxisChart.draw reserves for this axis along its side of the
	 * chart.
	 */
	private float width;
	private ArrayList<AxisLabel> labels = new ArrayList<AxisLabel>();
	
	
	public void addLabel(AxisLabel label){
		labels.add(label);
	}
	
	public void setColor(Color color){
		this.color = color;
	}
	
	public Color getColor(){
		return color;
	}
	
	public void setWidth(float width){
		this.width = width;
	}
	
	public float getWidth(){
		return width;
	}
	
	/**
	 * Converts a label to the number that positions are computed from. The square-root modes keep
	 * the sign, so -9 gives -3 and 9 gives 3. VALUE_HOMOGENEOUS uses the list index, which spaces
	 * labels evenly whatever their values; indexOf returns -1 for a label that is not in this
	 * axis.
	 */
	public double getLabelInternalValue(AxisLabel label){
		switch(labelMode){
		case VALUE_BY_INTERNAL:
			return label.internalValue;
		case VALUE_BY_SQRT_INTERNAL:
			return label.internalValue > 0 ? Math.sqrt(label.internalValue) : - Math.sqrt(-label.internalValue);
		case VALUE_SQRT:
			return label.value > 0 ? Math.sqrt(label.value) : - Math.sqrt(-label.value);
		case VALUE_HOMOGENEOUS:
			return labels.indexOf(label);
		default:
			return label.value;
		}
	}
	
	/**
	 * 计算范围
	 */
	public AxisRangeInfo calcRangeInfo(){
		// Only the first and last labels matter here, so labels must be added in axis order; with
		// fewer than two labels both ends are equal, which the offset methods treat as a
		// degenerate axis.
		AxisRangeInfo ai = new AxisRangeInfo();
		if (labels.size() == 0){
			ai.toValue = ai.fromValue = 0;
		}else if (labels.size() == 1){
			ai.fromValue = ai.toValue = getLabelInternalValue(labels.get(0));
		}else{
			ai.fromValue = getLabelInternalValue(labels.get(0));
			ai.toValue = getLabelInternalValue(labels.get(labels.size()-1));
		}
		return ai;
	}
	
	/**
	 * Resolves ANCHOR_AUTO so that text sits on the outer side of the tick: on a left axis the
	 * text's right edge meets the point, and on a right axis its left edge does. Rotated labels on
	 * top and bottom axes switch to an end anchor, left for top and right for bottom.
	 */
	public int getLabelAnchor(int axisMode){
		if (labelAnchor != ANCHOR_AUTO) return labelAnchor;
		switch(axisMode){
		case AxisChart.LEFT_AXIS:
			return ANCHOR_RIGHT;
		case AxisChart.TOP_AXIS:
			return rotate != 0 ? ANCHOR_LEFT : ANCHOR_BOTTOM;
		case AxisChart.RIGHT_AXIS:
			return ANCHOR_LEFT;
		default:
			return rotate != 0 ? ANCHOR_RIGHT : ANCHOR_TOP;
		}
	}
	
	/**
	 * Draws one label on a child graphics context, so its color, font, translation and rotation do
	 * not reach g; the context is disposed at the end, and hidden labels draw nothing.
	 */
	public void drawLabel(Graphics2D g, AxisLabel label, PointF basePoint, int axisMode){
		
		if (label.isHidden) return;
		
		String labelText = label.name;
		if (labelText == null){
			labelText = String.format(labelFormatter, label.value);
		}
		
		Graphics2D translatedG = (Graphics2D)g.create();
		if (label.textColor != null) translatedG.setColor(label.textColor);
		
		Font usedFont = font;
		if (font != null)
			translatedG.setFont(font);
		if (usedFont == null)
			usedFont = g.getFont();
		
		// Metrics come from the child context after its font is set, so the measurements match the
		// drawn font.
		FontMetrics fm = translatedG.getFontMetrics();
		int baseLine = fm.getAscent();

		Rectangle2D rc = fm.getStringBounds(labelText, translatedG);
		
		int anchor = getLabelAnchor(axisMode);
		
		//calculate basePoint
		switch (anchor){
		// Each translation moves the baseline origin to where the anchor needs it; adding the
		// ascent to a top edge gives the baseline. With ANCHOR_RIGHT, base point (50,100), width
		// 40, height 12 and ascent 9, the translation is (10,103), so the text ends at x 50 and is
		// centred on y 100.
		case ANCHOR_RIGHT:
			translatedG.translate(basePoint.x - rc.getWidth(), basePoint.y - rc.getHeight()/2 + baseLine);
			break;
		case ANCHOR_BOTTOM:
			translatedG.translate(basePoint.x - rc.getWidth()/2, basePoint.y - rc.getHeight() + baseLine);
			break;
		case ANCHOR_TOP:
			translatedG.translate(basePoint.x - rc.getWidth()/2, basePoint.y + baseLine);
			break;
		case ANCHOR_LEFT:
			translatedG.translate(basePoint.x, basePoint.y - rc.getHeight()/2 + baseLine);
			break;
		}
		
		// Rotation comes after translation, so the text turns about its own baseline origin rather
		// than the graphics origin; degrees are converted to radians.
		if (rotate != 0)
			translatedG.rotate(rotate * Math.PI / 180);
		
		translatedG.drawString(labelText, 0,0);
		translatedG.dispose();
	}
	
	/**
	 * Inclusive at both ends whichever end is larger; equal ends match only that exact value.
	 */
	public boolean isInRange(double v, double from, double to){
		if (from > to){
			if (v < to || v > from)
				return false;
			else
				return true;
		}else if (from < to){
			if (v < from || v > to)
				return false;
			else
				return true;
		}else{
			if (v == from)
				return true;
			return false;
		}
	}
	
	/**
	 * 根据坐标获取其在坐标轴中的位置
	 * @param value 坐标值
	 * @param range 范围
	 * @param offsetFrom 坐标轴起始点
	 * @param offsetTo 坐标轴终止点
	 */
	public float calcValueOffset(double value, AxisRangeInfo range, float offsetFrom, float offsetTo){
		// calcLabelOffset does not read reverseOrder, so the ends are swapped here once for every
		// offset computed below.
		if (reverseOrder){
			float t = offsetFrom;
			offsetFrom = offsetTo;
			offsetTo = t;
		}
		// A degenerate range sends values above it to the far end and all others to the near end.
		// An empty or one-label axis lands here because calcRangeInfo gives equal ends, so
		// labels.get(0) below is not reached.
		if (range.fromValue == range.toValue){
			if (value > range.fromValue)
				return offsetTo;
			else
				return offsetFrom;
		}
		// Outside the span of the label values, the position is extrapolated linearly from the
		// first and last labels. The range holds internal values, so it is not compared here.
		AxisLabel firstLabel = labels.get(0);
		AxisLabel lastLabel = labels.get(labels.size() - 1);
		if (!isInRange(value, firstLabel.value, lastLabel.value)){ // 不在Label范围内，直接获取
			float firstPos = calcLabelOffset(firstLabel, range, offsetFrom, offsetTo);
			float lastPos = calcLabelOffset(lastLabel, range, offsetFrom, offsetTo);
			// For first and last labels 0 and 30 at pixels 100 and 400, a value of 40 gives 100 +
			// 40*300/30 = 500.
			return (float)(firstPos + (value - firstLabel.value) * (lastPos - firstPos) / (lastLabel.value - firstLabel.value));
		}
		// Otherwise the first neighbouring pair whose raw values bracket the value is found, and
		// the result is interpolated between their pixel positions. With labels 0, 10, 30 and 80
		// at pixels 0, 100, 300 and 800, the value 20 falls in the 10..30 pair and maps to 100 +
		// 200*10/20 = 200.
		int cnt = labels.size();
		AxisLabel prevLabel = labels.get(0);
		float prevPos = calcLabelOffset(prevLabel, range, offsetFrom, offsetTo);
		for (int i = 1; i < cnt; ++i){
			AxisLabel label = labels.get(i);
			float pos = calcLabelOffset(label, range, offsetFrom, offsetTo);
			if (isInRange(value, prevLabel.value, label.value)){
				double offVal = value - prevLabel.value;
				double rangeVal = label.value - prevLabel.value;
				return (float)(prevPos + (pos - prevPos) * offVal / rangeVal);
			}
			prevLabel = label;
			prevPos = pos;
		}
		return 0;
	}
	
	/**
	 * 计算Label的坐标位置
	 */
	public float calcLabelOffset(AxisLabel label, AxisRangeInfo range, float offsetFrom, float offsetTo){
		// Linear in the internal value: with range 0..30 and pixels 100..400, an internal value of
		// 10 gives 100 + 300*10/30 = 200. Values outside the range extrapolate past the pixel
		// ends, and a degenerate range puts every label at offsetFrom.
		if (range.fromValue == range.toValue)
			return offsetFrom;
		double val = getLabelInternalValue(label);
		double offVal = val - range.fromValue;
		double rangeVal = range.toValue - range.fromValue;
		return (float)(offsetFrom + (offsetTo - offsetFrom) * offVal / rangeVal);
	}
	
	/**
	 * Coordinates are truncated to whole pixels.
	 */
	public void drawReferenceLine(Graphics2D g, float x1, float y1, float x2, float y2){
		g.drawLine((int)x1, (int)y1, (int)x2, (int)y2);
	}
	
	/**
	 * Draws grid lines across the data region at each inner label; the first and last labels get
	 * none. Top and bottom axes give vertical lines from bounds.t to bounds.b, and other modes
	 * give horizontal lines from bounds.l to bounds.r.
	 */
	public void renderReferenceLines(Graphics2D graphics, RectF bounds, int axisMode){
		if (!showReferenceLine) return;
		Graphics2D g = (Graphics2D)graphics.create();

		if (referenceLineColor != null) g.setColor(referenceLineColor);
		
		AxisRangeInfo ri = calcRangeInfo();
		for (int i = 1; i < labels.size() - 1; ++i){
			AxisLabel l = labels.get(i);
			if (!l.showReferenceLine) continue;
			switch(axisMode){
			case AxisChart.TOP_AXIS:
			case AxisChart.BOTTOM_AXIS:{
				// reverseOrder is applied by swapping the ends here, the same way calcValueOffset
				// does, so grid lines line up with plotted data.
				float pos = reverseOrder ? calcLabelOffset(l, ri, bounds.r, bounds.l) : calcLabelOffset(l, ri, bounds.l, bounds.r);
				drawReferenceLine(g, (int)pos, (int)bounds.t, (int)pos, (int)bounds.b);
			}break;
			default:{
				// Vertical axes map from the bottom edge to the top, so larger internal values sit
				// higher unless reverseOrder flips them.
				float pos = !reverseOrder ? calcLabelOffset(l, ri, bounds.b, bounds.t) : calcLabelOffset(l, ri, bounds.t, bounds.b);
				drawReferenceLine(g, (int)bounds.l, (int)pos, (int)bounds.r, (int)pos);
			}break;
			}
		}		
		g.dispose();
	}
	
	/**
	 * 根据模式绘制坐标轴，包括主线、标记、文字等
	 */
	public void render(Graphics2D graphics, RectF bounds, int axisMode){
		// Works on a child context so the axis color does not leak out; an axis without its own
		// color uses the caller's current color.
		Graphics2D g = (Graphics2D)graphics.create();

		if (color != null) g.setColor(color);
		
		float baseLine = 0;
		float baseLineInd = 0;
		float baseLineLabel = 0;
		switch (axisMode){
		case AxisChart.TOP_AXIS:{
			// The main line sits margin inside the edge that touches the data region, and the tick
			// end and label point lie further outward. For a top band with bounds.b = 132 and
			// default settings, the line is at 128, the tick reaches 124 and the label point is at
			// 120.
			baseLine = bounds.b - margin;
			baseLineInd = baseLine - labelIndicatorWidth;
			baseLineLabel = baseLine - labelMargin;
			
			g.drawLine((int)bounds.l, (int)baseLine, (int)bounds.r, (int)baseLine);
		}break;
		case AxisChart.BOTTOM_AXIS:{
			baseLine = bounds.t + margin;
			baseLineInd = baseLine + labelIndicatorWidth;
			baseLineLabel = baseLine + labelMargin;
			
			g.drawLine((int)bounds.l, (int)baseLine, (int)bounds.r, (int)baseLine);
		}break;
		case AxisChart.LEFT_AXIS:{
			baseLine = bounds.r - margin;
			baseLineInd = baseLine - labelIndicatorWidth;
			baseLineLabel = baseLine - labelMargin;

			g.drawLine((int)baseLine, (int)bounds.t, (int)baseLine, (int)bounds.b);
		}break;
		case AxisChart.RIGHT_AXIS:{
			baseLine = bounds.l + margin;
			baseLineInd = baseLine + labelIndicatorWidth;
			baseLineLabel = baseLine + labelMargin;
			
			g.drawLine((int)baseLine, (int)bounds.t, (int)baseLine, (int)bounds.b);
		}break;
		}
		
		AxisRangeInfo ri = calcRangeInfo();
		// Each label gets a tick and text; hidden labels still get their tick, because drawLabel
		// returns early only for the text.
		for (AxisLabel l : labels){
			switch(axisMode){
			case AxisChart.TOP_AXIS:
			case AxisChart.BOTTOM_AXIS:{
				//水平
				float pos = reverseOrder ? calcLabelOffset(l, ri, bounds.r, bounds.l) : calcLabelOffset(l, ri,bounds.l, bounds.r);
				g.drawLine((int)pos, (int)baseLine, (int)pos, (int)baseLineInd);
				drawLabel(g, l, new PointF(pos, baseLineLabel), axisMode);
			}break;
			default:{
				// Uses the same end swapping as renderReferenceLines, so ticks and grid lines
				// share positions.
				float pos = !reverseOrder ? calcLabelOffset(l, ri, bounds.b, bounds.t) : calcLabelOffset(l, ri, bounds.t, bounds.b);
				g.drawLine((int)baseLine, (int)pos, (int)baseLineInd, (int)pos);
				drawLabel(g, l, new PointF(baseLineLabel, pos), axisMode);
			}break;
			}
		}
		g.dispose();
	}

	public int getLabelMode() {
		return labelMode;
	}

	public void setLabelMode(int labelMode) {
		this.labelMode = labelMode;
	}

	public float getRotate() {
		return rotate;
	}

	public void setRotate(float rotate) {
		this.rotate = rotate;
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public float getMargin() {
		return margin;
	}

	public void setMargin(float margin) {
		this.margin = margin;
	}

	public float getLabelIndicatorWidth() {
		return labelIndicatorWidth;
	}

	public void setLabelIndicatorWidth(float labelIndicatorWidth) {
		this.labelIndicatorWidth = labelIndicatorWidth;
	}

	public boolean isReverseOrder() {
		return reverseOrder;
	}

	public void setReverseOrder(boolean reverseOrder) {
		this.reverseOrder = reverseOrder;
	}

	public float getLabelMargin() {
		return labelMargin;
	}

	public void setLabelMargin(float labelMargin) {
		this.labelMargin = labelMargin;
	}

	public int getLabelAnchor() {
		return labelAnchor;
	}

	public void setLabelAnchor(int labelAnchor) {
		this.labelAnchor = labelAnchor;
	}

	public Color getReferenceLineColor() {
		return referenceLineColor;
	}

	public void setReferenceLineColor(Color referenceLineColor) {
		this.referenceLineColor = referenceLineColor;
	}

	public boolean isShowReferenceLine() {
		return showReferenceLine;
	}

	public void setShowReferenceLine(boolean showReferenceLine) {
		this.showReferenceLine = showReferenceLine;
	}

	public String getLabelFormatter() {
		return labelFormatter;
	}

	public void setLabelFormatter(String labelFormatter) {
		this.labelFormatter = labelFormatter;
	}
	
	

}
