package com.quamelor.moteur;

import android.content.Context;

/**
 * Process-wide, in-memory store of editor settings; nothing here is saved to storage. Defaults are
 * set only in init, so before init every int reads 0, the booleans false and the strings null.
 */
public class AppSettings
{
private static AppSettings instance;
private Context context;

private int	orientation;
private int	zoom;
private int	gridSize;
private int	fontSize, colorIndex, lineWidth, strokeStyle, penMode;
private int	toolIndex, shapeIndex, lastTool, selectionId, undoDepth, redoDepth;
private int	anchorIndex, cursorMode, gridMode, selectedId, offsetX, offsetY;
private int	hoverId, focusId, touchX, touchY, dragMode, rotation, snapMode;
private String label, caption;
private int	pageIndex, unitCount, cellCount, partCount;
private boolean	locked, visible;
private int	limit, lowerBound, upperBound, steps;
private String notes;




private AppSettings()
	{
	}
	
	
/**
 * Created lazily on first call; later calls return the same object.
 */
public static AppSettings getInstance()
	{
	if(instance==null)
		{
		instance = new AppSettings() ;
		}
		
	return instance ;
	}



/**
 * Defaults are applied only on the first call, while no context is held. Later calls keep the
 * current values, so init cannot be used to reset settings.
 */
public void init(Context ctx)
	{
	if(context==null)
		{
		context = ctx ;
		
		orientation	= 0 ;
		zoom = 1 ;
		gridSize = 1 ;
		fontSize	= 25 ;
		colorIndex	= 1 ;
		lineWidth	= 1 ;
		strokeStyle	= 1 ;
		penMode	= 1 ;
		toolIndex	= 0 ;
		shapeIndex	= 0 ;
		lastTool	= 0 ;
		selectionId	= 0 ;
		undoDepth	= 0 ;
		redoDepth	= 0 ;
		// anchorIndex, selectedId, hoverId, focusId, touchX and touchY start at -1, not 0.
		anchorIndex	= -1 ;
		cursorMode	= 1 ;
		gridMode	= 1 ;
		selectedId	= -1 ;
		offsetX	= 0 ;
		offsetY	= 0 ;
		hoverId	= -1 ;
		focusId	= -1 ;
		touchX	= -1 ;
		touchY	= -1 ;
		dragMode	= 0 ;
		rotation	= 0 ;
		snapMode = 0 ;
		label = "" ;
		caption	= "" ;
		pageIndex	= 0 ;
		unitCount	= 0 ;
		cellCount	= 0 ;
		partCount	= 0 ;
		locked	= false ;
		visible	= false ;
		limit	= 0 ;
		lowerBound	= 0 ;
		upperBound	= 0 ;
		steps	= 0 ;
		notes = "" ;
		}
	}



public int getOrientation() { return orientation ; }
public int getZoom() { return zoom ; }
public int getGridSize() { return gridSize ; }
public int getFontSize() { return fontSize ; }
public int getColorIndex() { return colorIndex ; }
public int getLineWidth() { return lineWidth ; }
public int getStrokeStyle() { return strokeStyle ; }
public int getPenMode() { return penMode ; }
public int getToolIndex() { return toolIndex ; }
public int getShapeIndex() { return shapeIndex ; }
public int getLastTool() { return lastTool ; }
public int getSelectionId() { return selectionId ; }
public int getUndoDepth() { return undoDepth ; }
public int getRedoDepth() { return redoDepth ; }
public int getAnchorIndex() { return anchorIndex ; }
public int getCursorMode() { return cursorMode ; }
public int getGridMode() { return gridMode ; }
public int getSelectedId() { return selectedId ; }
public int getOffsetX() { return offsetX ; }
public int getOffsetY() { return offsetY ; }
public int getHoverId() { return hoverId ; }
public int getFocusId() { return focusId ; }
public int getTouchX() { return touchX ; }
public int getTouchY() { return touchY ; }
public int getDragMode() { return dragMode ; }
public int getRotation() { return rotation ; }
public int getSnapMode() { return snapMode ; }
public String getLabel() { return label ; }
public String getCaption() { return caption ; }
public int getPageIndex() { return pageIndex ; }
public int getUnitCount() { return unitCount ; }
public int getCellCount() { return cellCount ; }
public int getPartCount() { return partCount ; }
public boolean isLocked() { return locked ; }
public boolean isVisible() { return visible ; }
public int getLimit() { return limit ; }
public int getLowerBound() { return lowerBound ; }
public int getUpperBound() { return upperBound ; }
public int getSteps() { return steps ; }
public String getNotes() { return notes ; }

/**
 * Every setter stores the value as given, with no range check.
 */
public void setOrientation(int arg) { orientation = arg ; }
public void setZoom(int arg) { zoom = arg ; }
public void setGridSize(int arg) { gridSize = arg ; }
public void setFontSize(int arg) { fontSize = arg ; }
public void setColorIndex(int arg) { colorIndex = arg ; }
public void setLineWidth(int arg) { lineWidth = arg ; }
public void setStrokeStyle(int arg) { strokeStyle = arg ; }
public void setPenMode(int arg) { penMode = arg ; }
public void setToolIndex(int arg) { toolIndex = arg ; }
public void setShapeIndex(int arg) { shapeIndex = arg ; }
public void setLastTool(int arg) { lastTool = arg ; }
/**
 * Accepts a value but stores nothing.
 */
public void setReserved(int arg) { }
public void setSelectionId(int arg) { selectionId = arg ; }
public void setUndoDepth(int arg) { undoDepth = arg ; }
public void setRedoDepth(int arg) { redoDepth = arg ; }
public void setAnchorIndex(int arg) { anchorIndex = arg ; }
public void setCursorMode(int arg) { cursorMode = arg ; }
public void setGridMode(int arg) { gridMode = arg ; }
public void setSelectedId(int arg) { selectedId = arg ; }
public void setOffsetX(int arg) { offsetX = arg ; }
public void setOffsetY(int arg) { offsetY = arg ; }
public void setHoverId(int arg) { hoverId = arg ; }
public void setFocusId(int arg) { focusId = arg ; }
public void setTouchX(int arg) { touchX = arg ; }
public void setTouchY(int arg) { touchY = arg ; }
public void setDragMode(int arg) { dragMode = arg ; }
public void setRotation(int arg) { rotation = arg ; }
public void setSnapMode(int arg) { snapMode = arg ; }
public void setLabel(String arg) { label = arg ; }
public void setCaption(String arg) { caption = arg ; }
public void setPageIndex(int arg) { pageIndex = arg ; }
public void setUnitCount(int arg) { unitCount = arg ; }
public void setCellCount(int arg) { cellCount = arg ; }
public void setPartCount(int arg) { partCount = arg ; }
public void setLocked(boolean arg) { locked = arg ; }
public void setVisible(boolean arg) { visible = arg ; }
public void setLimit(int arg) { limit = arg ; }
public void setLowerBound(int arg) { lowerBound = arg ; }
public void setUpperBound(int arg) { upperBound = arg ; }
public void setSteps(int arg) { steps = arg ; }
public void setNotes(String arg) { notes = arg ; }

/**
 * Dashboard report options (TVDash): client sections and article sections of a period report.
 */
private int reportMainOption, reportSubOption;
public int getReportMainOption() { return reportMainOption ; }
public int getReportSubOption() { return reportSubOption ; }
public void setReportMainOption(int arg) { reportMainOption = arg ; }
public void setReportSubOption(int arg) { reportSubOption = arg ; }


}
