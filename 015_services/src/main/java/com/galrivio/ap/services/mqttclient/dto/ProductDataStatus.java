/*
 * Spring component holding a product's status for messages: name, facility, callback URL, type,
 * group names, location and data node, on top of the inherited heartbeat fields. Its members are
 * plain getters and setters, a no-argument constructor and a full constructor. toString prints
 * groups as facilityGroupName and dataNode as dataAndStat.
 */
package com.galrivio.ap.services.mqttclient.dto;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ProductDataStatus extends HeartBeatMessageData {

	private String name;

	private String facilityName;

	private String callBackUrl;

	private String productType;

	/**
	 * Filled from the constructor's facilityGroupName argument; the setter and constructor store
	 * the list reference they are given.
	 */
	private List<String> groups;

	private LocationDto locationInfo;

	private DataNode dataNode;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFacilityName() {
		return facilityName;
	}

	public void setFacilityName(String facilityName) {
		this.facilityName = facilityName;
	}

	public String getCallBackUrl() {
		return callBackUrl;
	}

	public void setCallBackUrl(String callBackUrl) {
		this.callBackUrl = callBackUrl;
	}

	public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }
	
	public List<String> getGroups() {
		return groups;
	}

	public void setGroups(List<String> groups) {
		this.groups = groups;
	}

	public LocationDto getLocationInfo() {
		return locationInfo;
	}

	public void setLocationInfo(LocationDto locationInfo) {
		this.locationInfo = locationInfo;
	}

	public DataNode getDataNode() {
		return dataNode;
	}

	public void setDataNode(DataNode dataNode) {
		this.dataNode = dataNode;
	}

	public ProductDataStatus() {

	}

	/**
	 * Sets only this class's fields, so the inherited heartbeat fields keep their defaults until
	 * set separately.
	 */
	public ProductDataStatus(String name, String facilityName, String callBackUrl, String productType, List<String> facilityGroupName,
			LocationDto locationInfo, DataNode dataNode) {
		this.name = name;
		this.facilityName = facilityName;
		this.callBackUrl = callBackUrl;
		this.productType = productType;
		this.groups = facilityGroupName;
		this.locationInfo = locationInfo;
		this.dataNode = dataNode;
	}

	@Override
	public String toString() {
		// The labels follow the constructor's wording rather than the field names, so search logs
		// for facilityGroupName and dataAndStat.
		return "ProductDataStatus [name=" + name + ", facilityName=" + facilityName
				+ ", callBackUrl=" + callBackUrl + ", productType=" + productType + ", facilityGroupName="
				+ groups + ", locationInfo=" + locationInfo + ", dataAndStat=" + dataNode + "]";
	}

}
