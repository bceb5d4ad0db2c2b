/*
 * Draws one field mapping rule as a draw2d polyline on a parent figure, joining a point on the
 * left side to one on the right. The constructor adds the line to the parent at once. The line
 * gets its points only after both setLeftPoint and setRightPoint have been called, in either
 * order, and each later call redraws it. Colour, width and mouse listeners go straight to the
 * line, and deleteFromParent takes it off the parent.
 */
package com.galroto.ccf.ui.fieldmapping;

import com.galroto.ccf.api.model.FieldMappingRule;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

public class MappingFigure {

	private FieldMappingRule fieldMappingRule;

	private IFigure parent;
	
	private Polyline line;

	private Point leftPoint; 

	private Point rightPoint;

	public MappingFigure(IFigure parent, FieldMappingRule fieldMappingRule) {
		super();
		line = new Polyline();
		line.setLineStyle(SWT.LINE_SOLID);
		parent.add(line);
		this.parent = parent;
		this.fieldMappingRule = fieldMappingRule;		
	}

	public void setLeftPoint(int x, int y) {
		// Stored 20 pixels inward so the line starts with a short horizontal stub. updateFigures
		// adds the outer point back. For example, left (100,50) and right (300,80) give the points
		// (100,50), (120,50), (280,80), (300,80).
		this.leftPoint = new Point(x+20,y);
		updateFigures();
	}

	public void setRightPoint(int x, int y) {
		this.rightPoint = new Point(x-20,y);
		updateFigures();
	}

	private void updateFigures() {
		if(leftPoint != null && rightPoint != null) {
			PointList points = new PointList(4);
			points.addPoint(new Point(leftPoint.x-20,leftPoint.y));
			points.addPoint(leftPoint);
			points.addPoint(rightPoint);
			points.addPoint(new Point(rightPoint.x+20,rightPoint.y));
			line.setPoints(points);
		}
	}

	public void setLineWidth(int lineWidth) {
		line.setLineWidth(lineWidth);
	}

	public void deleteFromParent() {
		// Checked first because draw2d's remove throws when the line is not a child, so calling
		// this twice does not fail.
		if(this.parent.getChildren().contains(this.line)) {
			this.parent.remove(this.line);
		}
	}

	public void setLineColor(Color color) {
		line.setForegroundColor(color);
	}

	public void addMouseListener(MouseListener mouseListener) {
		line.addMouseListener(mouseListener);
	}

	public void addMouseMotionListener(MouseMotionListener mouseMotionListener) {
		line.addMouseMotionListener(mouseMotionListener);
	}

	public FieldMappingRule getFieldMappingRule() {
		return fieldMappingRule;
	}
}
