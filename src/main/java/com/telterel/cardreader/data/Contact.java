/*
 * Field subtype that adds no state or behaviour; its constructor does nothing of its own.
 */
package com.telterel.cardreader.data;

public class Contact extends Field {

	public Contact()
	{
		
	}
}
