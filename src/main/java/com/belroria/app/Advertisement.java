/*
 * Mutable holder for one ad: its position, name, message and image file name.
 */
package com.belroria.app;

public class Advertisement
{
	public double lat;
	public double lon;
	public String name;
	public String message;
	public String imgname;
}
