package com.lanrarix.pdx.sdk.models;

import java.io.Serializable;
import java.util.List;

/**
 * One page of a second-generation delivery search, null until set.
 */
public class DataDeliveriesSearchResult implements Serializable {

	private List<DataDelivery> deliveries;

	public List<DataDelivery> getDeliveries() {
		return deliveries;
	}

	public void setDeliveries(List<DataDelivery> deliveries) {
		this.deliveries = deliveries;
	}
}
