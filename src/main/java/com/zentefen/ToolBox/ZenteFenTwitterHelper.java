/*
 * Holds an OAuth consumer key and secret, which setOAuthConsumer always replaces together.
 */
package com.zentefen.ToolBox;

public class ZenteFenTwitterHelper {
	private String consumerKey;
	private String consumerSecret;

	public void setOAuthConsumer(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}
}
