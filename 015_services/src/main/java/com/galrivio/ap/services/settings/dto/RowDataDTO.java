/*
 * Mutable bean for one row of a TableDataDTO page, holding its columns in list order. Both
 * permission flags are primitives, so a new row allows neither deletion nor editing until they are
 * set.
 */
package com.galrivio.ap.services.settings.dto;

import java.util.List;

/**
 * One table row: its id and name, whether it may be deleted or edited, and its columns.
 */
public class RowDataDTO {

	private String rowId;
	private String rowName;
	private boolean canDelete;
	private boolean canEdit;
	private List<ColumnDataDTO> columnData;

	public String getRowId() {
		return rowId;
	}

	public void setRowId(String rowId) {
		this.rowId = rowId;
	}

	public String getRowName() {
		return rowName;
	}

	public void setRowName(String rowName) {
		this.rowName = rowName;
	}

	public boolean isCanDelete() {
		return canDelete;
	}

	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}

	public boolean isCanEdit() {
		return canEdit;
	}

	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	/**
	 * Returns the stored list itself, not a copy.
	 */
	public List<ColumnDataDTO> getColumnData() {
		return columnData;
	}

	public void setColumnData(List<ColumnDataDTO> columnData) {
		this.columnData = columnData;
	}
}
