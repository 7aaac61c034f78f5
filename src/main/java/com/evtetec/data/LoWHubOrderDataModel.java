/*
 * Read-only pair of a screen name and a hub order number; the no-argument constructor leaves null
 * and 0.
 */
package com.evtetec.data;

public class LoWHubOrderDataModel {
	 private String strScreen;
	 private int	intHubOrder;

	 LoWHubOrderDataModel() {
		
	  }
	 
	 LoWHubOrderDataModel(String strScreen, int intHubOrder) {
		 this.strScreen = strScreen;
		 this.intHubOrder = intHubOrder;
	 }
	
	 public String getStrScreen() {
		 return this.strScreen;
	 }
	
	 public int getIntHubOrder() {
		 return this.intHubOrder;
	 }

}
