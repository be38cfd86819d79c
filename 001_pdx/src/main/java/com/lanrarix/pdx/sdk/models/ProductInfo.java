/*
 * Serializable holder for a single Docs value, with a plain getter and setter.
 */
package com.lanrarix.pdx.sdk.models;

import java.io.Serializable;

public class ProductInfo implements Serializable {
	private Docs docs;

	public Docs getDocs() {
		return docs;
	}

	public void setDocs(Docs docs) {
		this.docs = docs;
	}

}
