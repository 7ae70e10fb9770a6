/*
 * Immutable description of one table cell, filled once through the twelve-argument constructor and
 * read through getters; it has no setters. Any field that may be absent is a reference and can be
 * null, except visible, which is a primitive and must always be given.
 */
package com.galrivio.ap.services.settings.dto;

import java.util.List;

/**
 * One table cell: data and display type, raw values, colour and width, optional alignment, icon
 * and link, visibility, unit and the value formatted for display.
 */
public class TableCellDataDTO {

	private final String id;
	private final String dataType;
	private final String displayType;
	/**
	 * final fixes only the reference: the list is kept as given, so changes made to it afterwards
	 * still show through getValues.
	 */
	private final List<Object> values;
	private final String color;
	/**
	 * Boxed, so null can stand for no width given.
	 */
	private final Integer width;
	private final String align;
	private final String icon;
	private final String link;
	private final boolean visible;
	private final String unit;
	private final String formattedValue;

	/**
	 * The arguments are positional and several share the String type, so swapping two of them
	 * still compiles; keep the order id, dataType, displayType, values, color, width, align, icon,
	 * link, visible, unit, formattedValue.
	 */
	public TableCellDataDTO(String id, String dataType, String displayType, List<Object> values, String color,
			Integer width, String align, String icon, String link, boolean visible, String unit,
			String formattedValue) {
		this.id = id;
		this.dataType = dataType;
		this.displayType = displayType;
		this.values = values;
		this.color = color;
		this.width = width;
		this.align = align;
		this.icon = icon;
		this.link = link;
		this.visible = visible;
		this.unit = unit;
		this.formattedValue = formattedValue;
	}

	public String getId() {
		return id;
	}

	public String getDataType() {
		return dataType;
	}

	public String getDisplayType() {
		return displayType;
	}

	public List<Object> getValues() {
		return values;
	}

	public String getColor() {
		return color;
	}

	public Integer getWidth() {
		return width;
	}

	public String getAlign() {
		return align;
	}

	public String getIcon() {
		return icon;
	}

	public String getLink() {
		return link;
	}

	public boolean isVisible() {
		return visible;
	}

	public String getUnit() {
		return unit;
	}

	public String getFormattedValue() {
		return formattedValue;
	}
}
