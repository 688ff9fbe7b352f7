/*
 * Reads a scene JSON file in taskFinish and queues the work it describes. It queues a download of
 * the "video" URL, builds audio tracks into scene.audioTracks, and then queues a play task for the
 * download's path. The task manager runs queued tasks one after another, so playback starts only
 * after the download task has finished.
 */
package com.quavinex.ascapeplayer;

import org.json.JSONArray;
import org.json.JSONObject;

class JsParseSceneTask extends JsTask
{
	JsScene scene;
	String path;
	JsParseSceneTask( JsScene scene, String path )
	{
		this.scene=scene;
		this.path=path;
	}
	@Override
	public void taskFinish()
	{
		try
		{
			this.scene.stopVideo();
			Util.logEnter("JsParseSceneTask ");
			Util.log(this.path);
			Util.log(Util.getFileSize(this.path)+" bytes");
            JSONObject jsonScene=Util.loadJSONObject(this.path);
            String videoUrl=jsonScene.optString("video");
            Util.log("videoUrl "+videoUrl);
            // optString does not throw when "video" is absent, so the download is queued either
            // way.
            JsDownloadTask jobVideo=new JsDownloadTask(videoUrl);
            this.scene.taskMan.push(jobVideo);

            JSONArray audioTracks=jsonScene.optJSONArray("audioTracks");
            if( audioTracks!=null )
            {
            	for( int i=0; i<audioTracks.length(); i++ )
            	{
            		// Each track is parsed inside its own try, so a bad entry is printed and
            		// skipped while the rest still load; logLeave balances each logEnter.
            		try
            		{
            			Util.logEnter("parse track "+i);
	            		JSONObject jsonTrack=audioTracks.optJSONObject(i);
	            		if( jsonTrack!=null )
	            		{
	    	            	JsAudioTrack track = new JsAudioTrack(this.scene,jsonTrack);
	    	            	scene.audioTracks.add(track);
	            		}
            		}
            		catch( Exception e )
            		{
            			e.printStackTrace();
            		}
            		finally
            		{
            			Util.logLeave();
            		}
            	}
            }
            // The play task can be built now because jobVideo.path is fixed in the JsDownloadTask
            // constructor, before any download runs.
            this.scene.taskMan.push( new JsPlayVideoTask(this.scene,jobVideo.path,false) );
		}
		finally
		{
			Util.logLeave();
		}
	}

}
