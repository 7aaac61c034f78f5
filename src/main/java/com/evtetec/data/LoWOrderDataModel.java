/*
 * Read-only pair of a screen name and an order number; the no-argument constructor leaves null and
 * 0.
 */
package com.evtetec.data;

public class LoWOrderDataModel {
		
	 private String strScreen;
	 private int	intLowOrder;

	 LoWOrderDataModel() {
			
	 }
	 
	 LoWOrderDataModel(String strScreen, int intLowOrder) {
		 this.strScreen = strScreen;
		 this.intLowOrder = intLowOrder;
	 }
	
	 public String getStrScreen() {
		 return this.strScreen;
	 }
	
	 public int getIntLowOrder() {
		 return this.intLowOrder;
	 }

}
