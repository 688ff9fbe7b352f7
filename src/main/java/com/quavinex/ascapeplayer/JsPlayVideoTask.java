package com.quavinex.ascapeplayer;

/**
 * Shows the player UI and starts playback of a local file, on the queue thread that calls
 * taskFinish.
 */
class JsPlayVideoTask extends JsTask
{
	JsScene scene;
	boolean audio;
	String path;
	JsPlayVideoTask( JsScene scene, String path, boolean audio )
	{
		this.scene=scene;
		this.path=path;
		this.audio=audio;
	}
	@Override
	public void taskFinish()
	{
		// show the intend to show the video
		AscapePlayer.activity.runOnUiThread( new Runnable() {public void run( ) { AscapePlayer.iface.onShow(); }});
		// play the video
		this.scene.playVideo(this.path,this.audio);

	}
}
