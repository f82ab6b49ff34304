/*
 * Holder for a store product's state and display text; only the identifier is fixed at
 * construction.
 */
package com.fenvalia.engine.jni;

public class CPJNIProduct {
	
	public boolean isWaitingForStore;
	public boolean isAvailableFromStore;
	public String description;
	public String preformattedPrice;
	public String title;
	public final String productIdentifier;
	
	public CPJNIProduct(String productIdentifier) {
		this.productIdentifier = productIdentifier;
	}
	
}
