package com.lanrarix.pdx.sdk.models;

import java.io.Serializable;
import java.util.List;

/**
 * The deliveries of a first-generation product info answer, null until set.
 */
public class Docs implements Serializable {

	private List<DataDelivery> deliveries;

	public List<DataDelivery> getDeliveries() {
		return deliveries;
	}

	public void setDeliveries(List<DataDelivery> deliveries) {
		this.deliveries = deliveries;
	}
}
