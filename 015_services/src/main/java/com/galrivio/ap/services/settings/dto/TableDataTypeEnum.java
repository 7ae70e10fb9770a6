package com.galrivio.ap.services.settings.dto;

/**
 * Data and display types of a table cell.
 */
public enum TableDataTypeEnum {
	STRING, CHECKBOX, INTEGER, DATE
}
