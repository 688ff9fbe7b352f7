/*
 * Plain holder for a feed entry's title and url, plus a path field.
 */
package com.quavinex.ascapeplayer;

public class JsVideo
{
	public String title;
	public String url;
	public String path;
}
