/*
 * In taskFinish, reads a JSON array from path and rebuilds scene.videos from it, then posts the
 * enabled entries to the UI on the UI thread.
 */
package com.quavinex.ascapeplayer;

import org.json.JSONArray;
import org.json.JSONObject;

class JsParseFeedTask extends JsTask
{
	JsScene scene;
	String path;
	JsParseFeedTask( JsScene scene, String path )
	{
		this.scene=scene;
		this.path=path;
	}
	@Override
	public void taskFinish()
	{
		Util.log("JsParseFeedTask "+this.path );
		try
		{
	        JSONArray feedarray = Util.loadJSONArray(this.path);
	        Util.log("feed array count "+feedarray.length());
	        int n = feedarray.length();
	        // One slot per feed entry; disabled entries stay null, and the UI loop skips them.
	        this.scene.videos = new JsVideo[n];
	        for( int i=0; i<n; i++ )
	        {
	        	JsVideo v = new JsVideo();
	        	JSONObject jsonVideo=feedarray.getJSONObject(i);
	        	// enable defaults to true when absent.
	        	boolean enable=jsonVideo.optBoolean("enable", true);
	        	if( enable )
	        	{
	            	// getString throws when title or url is missing; the catch then prints the
	            	// trace and no UI update is posted.
	            	v.title = jsonVideo.getString("title");
	            	v.url = jsonVideo.getString("url");
	            	this.scene.videos[i]=v;
	        	}
	        }
			AscapePlayer.activity.runOnUiThread( new Runnable() {public void run( ) { 
				AscapePlayer.iface.feedReset();
				for( JsVideo v : scene.videos )
				{
					if(v!=null)
					{
						AscapePlayer.iface.feedVideo(v);
					}
				}
			}} );			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}
}
