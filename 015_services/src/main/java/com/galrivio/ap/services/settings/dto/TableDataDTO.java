package com.galrivio.ap.services.settings.dto;

import java.util.List;

/**
 * A table as shown by the UI: an id, the total row count and the rows of the requested page.
 */
public class TableDataDTO {

	private String id;
	private Long rowCount;
	private List<RowDataDTO> rows;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Long getRowCount() {
		return rowCount;
	}

	public void setRowCount(Long rowCount) {
		this.rowCount = rowCount;
	}

	public List<RowDataDTO> getRows() {
		return rows;
	}

	public void setRows(List<RowDataDTO> rows) {
		this.rows = rows;
	}
}
