/*
 * Plain holder for one ad's id, title, image URL and click-through URL.
 */
package com.ralnelia.adlibrary;

public class ADData {

	public int id;
	public String title;
	public String content_url;
	public String redirection_url;
}
