package com.galrivio.ap.services.settings.dto;

/**
 * One column of a table row: its property name, its cell, whether it is editable and an optional
 * tooltip.
 */
public class ColumnDataDTO {

	private final String columnProperty;
	private final TableCellDataDTO cellData;
	private final boolean editable;
	private final String tooltip;

	public ColumnDataDTO(String columnProperty, TableCellDataDTO cellData, boolean editable, String tooltip) {
		this.columnProperty = columnProperty;
		this.cellData = cellData;
		this.editable = editable;
		this.tooltip = tooltip;
	}

	public String getColumnProperty() {
		return columnProperty;
	}

	public TableCellDataDTO getCellData() {
		return cellData;
	}

	public boolean isEditable() {
		return editable;
	}

	public String getTooltip() {
		return tooltip;
	}
}
