/*
 * Immutable holder of three long values, a start, an end and a now, filled only by package-private
 * constructors.
 */
package com.evtetec.data;

public class IAPPromoDataModel {
	private long lStart, lEnd, lNow;
	
	IAPPromoDataModel() {
		
	}
	
	IAPPromoDataModel(long lStart, long lEnd, long lNow) {
		this.lStart = lStart;
		this.lEnd = lEnd;
		this.lNow = lNow;
	}
	
	public long getStart() {
		return this.lStart;
	}
	
	public long getEnd() {
		return this.lEnd;
	}
	
	public long getNow() {
		return this.lNow;
	}

}
