package com.quavinex.ascapeplayer;

import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONObject;

class JsScene implements GLSurfaceView.Renderer {
	
	// variables used for logging
	private static String LOG_TAG = "jumps";
	
	public JsVideo [] videos;	// videos for playback
	
	// field of view of the view
	float fov = 75.0f;
	
	// whether to use development features, to include a test scene
	public boolean development = false;
	
	glShader sphereShader;		// shader for rendering the panoramic sphere
	glVertexBuffer vbSphere;	// vertex buffer for the panoramic sphere
	float sphereAlpha = 1.0f;	// alpha of the panoramic sphere
	final int nx = 128, ny = 128;	// number of vertices for the sphere
	
	glTexture texture;			// texture (photo or video) shown on the sphere
	
	TestScene testScene;		// test scene for debugging

	JsTaskManager taskMan = null;	// task manager for background tasks
	
	JsTracking tracking = null;		// pointer to JsTracking
	
	JsHistory history = null;	// pointer to JsHistory
	
	// keep track of current video/shader for state switching
	
	glShader currentShader;
	glTexture currentVideo;
	glTexture currentTexture;
	
	// screen orientation
	
	boolean landscape;
	
	// whether to render the scene side by side for stereo viewing
	
	boolean sideBySide;
	
	// whether this is the first time being rendered to the screen
	
	private boolean mFirstDraw;		// flag for the first time the surface is drawn

	// whether the surface has been created or changed

	private boolean mSurfaceCreated;	
	
	// pixel dimensions of the view
	
	public int mWidth;	
	public int mHeight;

	// time in milliseconds when the current framerate measurement started
	private long mLastTime;

	// measured framerate information
	
	private int mFPS;		// FPS measurement from milliseconds
	
	String fpsStr;			// FPS string for drawing on a 2D HUD
	JsTimer fpsTimer = new JsTimer();		// timer for updating the FPS string
	
	double lastTime;		// time at the last frame
	JsSmoothTime smoothTime;	// smoothed elapsed time
	
	// currently playing audio tracks
	
	JsTimer audioTimer = new JsTimer();				// timer for updating all audio tracks
	
	ArrayList<JsAudioTrack> audioTracks = new ArrayList<>();	// currently playing audio tracks	

	// buffered audio mixer
	
	JsAudioMixer mixer;
	
	// XYZ axes drawing helpers
	
	Vec3f tmpPos = new Vec3f();			
	
	// gravity drawing helpers, kept in the class to avoid garbage collection

	Vec3f gravity = new Vec3f();
	Vec3f gravityWorld = new Vec3f();

	// graphics helpers
	
	glVertexBuffer vb;
	glFont font;
	glTexture texPlayPause, texSideBySide, texFullScreen;
	glShader defaultDiffuse, defaultTexture, defaultVideo;
	glMaterial defaultMaterial, tempMaterial;
	
	// HUD coordinates
	
	float hudWidth = 30.0f;
	float hudHeight = 30.0f;
	
	float hud2Width = 30.0f;		// 2nd pass for logos, etc
	float hud2Height = 30.0f;
	
	public boolean showFPS = false;
	
	// whether the video is in pause mode
	
	boolean playbackPaused = false;
	JsTimer playbackPausedTimer = new JsTimer();
	
	public JsScene(boolean landscape, boolean sideBySide) {
		
		// remember the orientation and display mode
		
		this.landscape = landscape;
		this.sideBySide = sideBySide;
		
		// intialize the frame timing parameters
		
		lastTime = 0.0;
		smoothTime = new JsSmoothTime();
		
		// initialize the framerate measurement
		
		mFirstDraw = true;
		mSurfaceCreated = false;
		mWidth = -1;
		mHeight = -1;
		mLastTime = System.currentTimeMillis();
		mFPS = 0;	
		
		// create a vertex buffer for drawing helper graphics
		
		vb = new glVertexBuffer(this);
		
		// create the task manager
		
		taskMan = new JsTaskManager();
		
		// create the sensor handler
		
		tracking = new JsTracking(this);
		
		// create the audio mixer
		
		mixer = new JsAudioMixer(this);
	}

	void destroy() {

		// tear down all allocated resources
		
		if (mixer != null) mixer.discard();
		discardAudioTracks();
		if (currentVideo != null) currentVideo.discard();
	}
	
	public boolean isPlaybackPaused() {
		return this.playbackPaused;
	}
	
	public void setPlaybackPaused(boolean playbackPaused) {
		Util.logEnter("JsScene.setPlaybackPaused " + playbackPaused);
		// The state only changes on an actual transition. Repeated calls with the same value do
		// not restart the one-second icon timer or call pause or start on the player again.
		if (this.playbackPaused != playbackPaused) {
			this.playbackPaused = playbackPaused;
			playbackPausedTimer.set(1.0);
			
			// see if we need to start or stop playback

			MediaPlayer player = null;
			if (currentVideo != null) player = currentVideo.player;
			if (playbackPaused) {
				if (player != null) {
					Util.log("MediaPlayer.pause");
					player.pause();
				}
			} else {
				if (player != null) {
					Util.log("MediaPlayer.start");
					player.start();
				}
			}
		}
		Util.logLeave();
	}
	
	// pause the scene, for example when the activity is paused
	
	public void onPause() {
		Util.logEnter("JsScene.onPause");
		
		// pause video
		
		if (texture != null) texture.pause();
		
		// if there is a movie playing, suspend it
		
		if (currentVideo != null) {
			setPlaybackPaused(true);
		}
		
		// pause any looping sounds
		
		pauseAudioTracks();
		
		Util.logLeave();
	}

	// resume the scene, for example when the activity is resumed
	
	public void onResume() {
		Util.logEnter("JsScene.onResume");
		
		// resume any looping sounds
		
		resumeAudioTracks();
		
		Util.logLeave();
	}

	// called by GLSurfaceView when it is created or recreated e.g., following
	// an orientation change or switching back from another activity

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Util.logEnter("JsScene.onSurfaceChanged");
		Util.log("Surface created.");
		
		// set dirty flags
		
		mSurfaceCreated = true;
		mWidth = -1;
		mHeight = -1;
		
		// always reload all assets, since a new surface/context always means
		// we lost all assets
		
		loadAssets();
		Util.logLeave();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Util.logEnter("JsScene.onSurfaceChanged");
		
		// watch for duplicate calls so we don't rebuild things that don't
		// need to be rebuilt	
	
		if (!mSurfaceCreated && width == mWidth && height == mHeight) {
			Util.log("Surface changed but already handled.");
		} else {
			String msg = "Surface changed width:" + width + " height:" + height;
			if (mSurfaceCreated) {
				msg += " context lost.";
			} else {
				msg += ".";
			}
			Util.log(msg);
	
			// remember the new size and rebuild the geometry
			
			mWidth = width;
			mHeight = height;
			onCreate(mWidth, mHeight, mSurfaceCreated);
			// The flag is cleared only after onCreate has received it as contextLost, so the next
			// same-size change is treated as a duplicate.
			mSurfaceCreated = false;
			Util.logLeave();
		}
	}

	// this is the main drawing loop for the screen
	
	@Override
	public void onDrawFrame(GL10 gl) {
		
		taskMan.update();
		
		// render the frame
		
		onDrawFrame(mFirstDraw);
		
		// measure the framerate
		
		mFPS++;
		long currentTime = System.currentTimeMillis();
		// mFPS counts frames since the last one-second mark and is reset to 0 when each second
		// rolls over. A caller therefore sees a partial count that grows during the second, not
		// the total for the previous second.
		if (currentTime - mLastTime >= 1000L) {
			mFPS = 0;
			mLastTime = currentTime;
		}
	
		if (mFirstDraw) mFirstDraw = false;
	}	
	
	// get the last measured frame rate
	
	public int getFPS() {
		return mFPS;
	}

	// called when the surface size changes or the context is lost
	
	public void onCreate(int width, int height, boolean contextLost) {
		Util.log("JsScene.onCreate " + width + "x" + height);
		// The capacity of 10400 has to hold every vertex that sphereBuild emits. That is 38 bands
		// of (2 + 2 * (nx + 1)) = 260 vertices, which is 9880. Raising nx or ny, or changing the
		// row stepping, must keep the total within this size.
		vbSphere = new glVertexBuffer(this, 10400); 
		// Alpha starts at 0 on every surface change, so the sphere fades back in once tracking
		// reports ready.
		sphereAlpha = 0.0f;
		sphereBuild();
	}
	
	// build the geometry for the panoramic sphere

	void sphereBuild() {
		vbSphere.reset(GLES20.GL_TRIANGLE_STRIP);
		vbSphere.color(sphereAlpha, sphereAlpha, sphereAlpha);
		// Walks the rows top to bottom as one triangle strip, one band per pass, with iy2 the row
		// below iy. The first four and last four rows step by one and the middle rows step by
		// four. With ny = 128 that gives 4 + 30 + 4 = 38 bands, and each band ends exactly on row
		// ny.
		for (int iy = 0; iy < ny; ) {
			int iy2 = iy + 1;
			
			// use coarser rows away from the poles
			
			if (iy >= 4 && iy < ny - 4) {
				iy2 = iy + 4;
			}
			
			// Repeating the first vertex of the band, and below the last vertex of the band, makes
			// zero-area triangles. These join consecutive bands inside a single GL_TRIANGLE_STRIP,
			// so one draw call covers the whole sphere.
			sphereVertex(0, iy);
			// The loop is inclusive of nx so the seam column gets its own vertices with texture x
			// = 1.0. Using ix % nx here would wrap the texture back to 0 across the last column.
			for (int ix = 0; ix <= nx; ++ix) {
				
				sphereVertex(ix, iy);
				sphereVertex(ix, iy2);
			}
			sphereVertex(nx, iy2);
			
			iy = iy2;
		}
	}

	// add one vertex of the geometry for the panoramic sphere - ix and iy 
	// are the column and row indices into the grid
	
	void sphereVertex(int ix, int iy) {
		// The position uses ix % nx so that column nx lands exactly on column 0 and the seam
		// closes without a gap. The + PI/2 offset rotates where the image's horizontal start sits
		// around the vertical axis.
		float fx = 2.0f * (float) Math.PI * (ix % nx) / nx + (float) Math.PI / 2.0f;
		// fy runs from 0 at row 0 to PI at row ny, so y = -2cos(fy) goes from -2 up to +2 on a
		// sphere of radius 2. Texture y is flipped to match, with row 0 at ty = 1.
		float fy = (float) Math.PI * iy / ny;
		float sx = 2.0f * (float) Math.cos(fx) * (float) Math.sin(fy);
		float sy = 2.0f * -(float) Math.cos(fy);
		float sz = 2.0f * (float) Math.sin(fx) * (float) Math.sin(fy);
		float tx = (float) ix / nx;
		float ty = 1.0f - (float) iy / ny;
		vbSphere.texCoord(tx, ty);
		vbSphere.vertex(sx, sy, sz);
	}
	
	// show a JPEG texture on the screen for test purposes

	public void showPhoto(String assetOrFullPath) {
		boolean isHTTP = assetOrFullPath.startsWith("http:") || assetOrFullPath.startsWith("https:");
		if (isHTTP) {
			JsDownloadTask downloadPhoto = new JsDownloadTask(assetOrFullPath);
			taskMan.push(downloadPhoto);
			// Tasks are pushed in order, so the photo task reads downloadPhoto.path that the
			// download task before it fills in.
			taskMan.push(new JsShowPhotoTask(this, downloadPhoto.path));
		} else {
			taskMan.push(new JsShowPhotoTask(this, assetOrFullPath));
		}
		playbackPaused = false;
		playbackPausedTimer.clear();
	}
	
	// background task to show a photo - used in the JsScene task queue

	class JsShowPhotoTask extends JsTask {
		JsScene scene;
		String assetOrFullPath;
		JsShowPhotoTask(JsScene scene, String assetOrFullPath) {
			super();
			this.scene = scene;
			this.assetOrFullPath = assetOrFullPath;
		}
		@Override
		public void taskFinish() {
			// This runs when the task finishes, on the thread that calls taskMan.update, which is
			// the GL thread in onDrawFrame. Loading textures here therefore has a current GL
			// context.
			super.taskFinish();
			sphereShader = glShader.getTexture(scene);
			if (texture != null) {
				texture.discard();
			}
			texture = glTexture.load(scene, assetOrFullPath);
		}
	}
	
	// download a feed and repopulate the menu
	
	public void downloadFeed() {
		Util.logEnter("JsScene.downloadFeed");
		
		JsDownloadTask downloadFeed = new JsDownloadTask("http://feeds.example/android.json");
		taskMan.push(downloadFeed);
		taskMan.push(new JsParseFeedTask(this, downloadFeed.path));
		Util.logLeave();
	}
	
	// stop playing video
		
	public void stopVideo() {
		Util.logEnter("JsScene.stopVideo");
		Util.status("stop");
		if (texture != null) {
			texture.discard();
			texture = null;
		}
		discardAudioTracks();
		Util.logLeave();
	}

	// start playing a new video
	
	public void playVideo(String assetOrFullPath, boolean ignoreTimeStamp) {
		Util.logEnter("JsScene.playVideo " + assetOrFullPath);
		if (texture != null) {
			Util.log("WARNING! this may kill audio tracks");
			// stopVideo discards all audio tracks and the mixer, so anything already in
			// audioTracks is lost before loadAudioTracks runs.
			stopVideo();
		}
		Util.status(Util.getFileName(assetOrFullPath));

		// process errors gracefully - kill any partial resources,
		// and update status text

		try {

			// load audioTracks as a synchronous call
			
			loadAudioTracks();

			// now, try loading the video
			
			sphereShader = glShader.getVideo(this);
			
			// The audio tracks are loaded before the video and only started after it loads. If
			// loadVideo throws, the catch discards the audio so no tracks stay loaded without a
			// video.
			texture = glTexture.loadVideo(this, assetOrFullPath, ignoreTimeStamp);
			
			// kick off all audio tracks
			
			startAudioTracks();
		} 
		
		// handle load failures
		
		catch (Exception ex) {
			Util.log("JsScene.playVideo failed!");
			sphereShader = null;
			texture = null;

			// stop and discard all audio resources
			
			discardAudioTracks();

			Util.status(Util.getFileName(assetOrFullPath) + " failed to play");
		}

		// always clear paused/playing state, since a new video is always 
		// playing
		
		playbackPaused = false;
		playbackPausedTimer.clear();
		
		Util.logLeave();
	}
	
	// main render function for the scene
	
	public void onDrawFrame(boolean clearScreen) {
		
		// reset the cache to force a state refresh, since the graphics state
		// may have been trashed
		
		glShader.set(this, null);
		glTexture.set(this, null);

		// set the clear color and draw settings
		
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		GLES20.glDepthMask(true);
		
        // set the viewport
        
		GLES20.glViewport(0, 0, mWidth, mHeight);
		  
		// update timers and any other cross-frame state
		
		double time = Util.clock();
		double elapsed = time - lastTime;
		// The frame time is clamped to between 1/180 s and 1/15 s before smoothing. This keeps a
		// stall or the first frame, where lastTime is still 0, from making tracking and fades
		// jump.
		elapsed = Util.clamp((float) elapsed, 1.0f / 180.0f, 1.0f / 15.0f);
		stepScene((float) smoothTime.push(elapsed));

		// render the scene

		if (sideBySide) {

			// Left VP
			GLES20.glViewport(0, 0, mWidth / 2, mHeight);
			drawSphere();
			
			// Right VP
			GLES20.glViewport(mWidth / 2, 0, mWidth / 2, mHeight);
			drawSphere();

			// Left VP
			GLES20.glViewport(0, 0, mWidth / 2, mHeight);
			drawScene();
			
			// Right VP
			GLES20.glViewport(mWidth / 2, 0, mWidth / 2, mHeight);
			drawScene();
		} else {

			// Default VP (no side-by-side stuff)
			GLES20.glViewport(0, 0, mWidth, mHeight);
			drawSphere();
			drawScene();
		}
		
		// render the common HUD, that applies to both side by side and full screen mode
		
		// reset the viewport to cover the entire screen for the HUD
              
        GLES20.glViewport(0, 0, mWidth, mHeight);
		
		drawHudCommon();
		
		lastTime = time;
	}
	
	// step all the scene state forward including user tracking and state machines
	
	void stepScene(float elapsedSmooth) {

		// update tracking information
		
		tracking.update(elapsedSmooth);
		
		// update the state of all the audio tracks
		
		updateAudioTracks();
		
		// show the current video time in the status text
		
		if (currentVideo != null && !taskMan.isWorking()) {
	        // The status text is a UI view, so it is updated on the UI thread instead of the GL
	        // thread. currentVideo is checked again inside because it may have changed by the time
	        // the runnable runs.
	        AscapePlayer.activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	if (currentVideo != null) {
	        			AscapePlayer.iface.status(String.format("video time %.1f", currentVideo.getVideoTime()));
	            	}
	            }
			});
		}

		// once tracking is ready, fade in the sphere

		if (tracking.ready) {
			// The step 2 * 1/60 ≈ 0.033 per frame, clamped to [0, 1], fades the sphere in over
			// about 30 frames, which is half a second at 60 fps. The geometry is only rebuilt
			// while alpha is still changing, because the alpha is baked into the vertex colours.
			float alpha = Util.clamp(sphereAlpha + 2.0f * 1.0f / 60.0f, 0.0f, 1.0f);
			if (sphereAlpha != alpha) {
				sphereAlpha = alpha;
				sphereBuild();
			}
		}
	}
	
	// draw the main scene content

	void drawScene() {
		
		// make a local variable pointing to the tracking information
		
		JsTracking t = tracking;
		
		if (AscapePlayer.DRAW_COMPASS) {
			
			// set up the rotation matrix
			
			setupViewMatrix();
			
			// draw some ghost icons to test sound localization
			
			drawCompass();
			drawGhosts();
			drawGravity();
		}
		
		Util.glCheckError();
		
		// draw the HUD
		
		drawHud();
		
		// draw a history graph for orientation sensor data debugging
		
		if (history != null) {
			float x = t.gyroData.y;
			// 0.63661975 is 2/PI, so a pitch of ±PI/2 maps to ±1 on the history graph.
			float y = t.viewer.getZ().pitch() * -0.63661975f;
			float z = t.accel.readGravity(null);
			history.push(x, y, z);
			history.draw();
		}
		
		Util.glCheckError();
	}
	
	// setup the view matrix from the tracking sensors
	
	void setupViewMatrix() {
		
		// make a local variable pointing to the tracking information
		
		JsTracking t = tracking;
		
		// make the perspective matrix according to the fov

		float aspect = 1.0f * mWidth / mHeight;
		if (sideBySide) {
			
			// each eye gets half of the screen width
			
			// In side-by-side mode each eye covers half the width. For example, 1920x1080 gives
			// each eye an aspect of 1.78 * 0.5 ≈ 0.89.
			aspect *= 0.5f;
		}

		glMatrixStack.m.perspective(fov, aspect, 0.1f, 10.0f);

		// wrap and clamp the tracking variables

		t.yaw = Util.wrapAngle(t.yaw);
		t.pitch = Util.clamp(t.pitch, -(float) Math.PI / 2.0f, (float) Math.PI / 2.0f);
		
		// apply a rotation by 90 degrees to show a portrait oriented scene

		if (!landscape) {
			glMatrixStack.m.rotateZ(-(float) Math.PI / 2.0f);
		}

		// apply the rotation matrix to set up the view direction and orientation

		if (t.viewer != null) {
			
			if (Util.frand() < 0.05f) {
			}
			
			// When a full viewer orientation matrix exists it takes priority. The separate roll,
			// pitch and yaw values are only used when viewer is null.
			glMatrixStack.m.multiplyInverse(t.viewer);
		} else {
			glMatrixStack.m.rotateZ(-t.roll);
			glMatrixStack.m.rotateX(-t.pitch);
			glMatrixStack.m.rotateY(t.yaw);
		}
				
	}
	
	// draw a panoramic sphere

	void drawSphere() {
		
		// set up the rotation matrix
		
		setupViewMatrix();

		Matrix44f m = glMatrixStack.m;
		
		// draw the textured sphere, or the test scene in development mode
		
		if (sphereShader != null && texture != null) {
			
			setDefaultMaterial(texture);
			vbSphere.draw();
			
		} else if (development) {
			
			if (testScene == null) testScene = new TestScene(this);
			testScene.draw(m);
		}
	}
	
	// set up the scene from a parameter file

	public void applyScene(String path) {
		Util.logEnter("JsScene.applyScene " + path);
		JSONObject json = Util.loadJSONObject(path);
		JSONArray tracks = json.optJSONArray("audioTracks");
		if (tracks != null) {
			for (int i = 0; i < tracks.length(); ++i) {
				JSONObject track = tracks.optJSONObject(i);
				if (track != null) {
					String filename = track.optString("filename");
					if (filename != null && filename.length() != 0) {
						JsAudioTrack audioTrack = findAudioTrack(filename);
						if (audioTrack != null) {
							audioTrack.apply(track);
						}
					}							
				}
			}
		}
		Util.logLeave();
	}
	
	// load any audio tracks in the index
	
	public void loadAudioTracks() {
		Util.logEnter("JsScene.loadAudioTracks " + audioTracks.size());
		audioTimer.clear();
		
		// create a new mixer for this audio track, since we cannot change
		// the frequency on the fly
		
		mixer = new JsAudioMixer(this);
		
		// load all tracks
		
		for (JsAudioTrack track : audioTracks) {
			track.load();
		}
		
		// set the audio mixer frequency to the first track
		
		if (audioTracks.size() > 0) {
			// The mixer takes its frequency from the first track only. Later tracks with a
			// different frequency still go through this same mixer.
			mixer.setFrequency(audioTracks.get(0).getFreq());
		}
		
		Util.logLeave();
	}

	// pause any currently playing audio tracks

	public void pauseAudioTracks() {
		Util.logEnter("JsScene.pauseAudioTracks " + audioTracks.size());
		if (mixer != null) mixer.pause();
		audioTimer.clear();
		for (JsAudioTrack track : audioTracks) {
			track.pause();
		}
		Util.logLeave();
	}

	// resume any paused audio tracks

	public void resumeAudioTracks() {
		Util.logEnter("JsScene.resumeAudioTracks " + audioTracks.size());
		if (mixer != null) mixer.resume();
		audioTimer.clear();
		for (JsAudioTrack track : audioTracks) {
			track.resume();
		}
		Util.logLeave();
	}
	
	// start all tracks on a new video

	public void startAudioTracks() {
		Util.logEnter("JsScene.startAudioTracks " + audioTracks.size());
		// When a mixer exists, the individual tracks are not started here; playback is left to
		// mixer.play. The per-track start path is only used when there is no mixer.
		if (mixer != null) {
			mixer.play();
		} else {
			audioTimer.clear();
			for (JsAudioTrack track : audioTracks) {
				track.start();
			}
		}
		Util.logLeave();
	}
	
	// update all audio tracks with the current playback time
	
	public void updateAudioTracks() {
		if (!audioTracks.isEmpty()) {		
			// get the current playback time from the movie playback
			
			double time = 0.0;
			if (texture != null) {
				time = texture.getVideoTime();
			}
			
			// restart the update timer with a one second interval
			
			boolean trace = false;
			// The timer is only restarted once it has expired, giving a one-second cadence that
			// the tracks can read through audioTimer.
			if (!audioTimer.isRunning()) audioTimer.set(1.0);
			
			// update all tracks with the timer state
			
			if (trace) Util.logEnter("JsScene.updateAudioTracks " + audioTracks.size() + " time=" + time);
			// Converts yaw from radians to degrees for the trace.
			if (trace) Util.log("yaw = " + tracking.yaw * Util.radToDeg);
			for (JsAudioTrack track : audioTracks) {
				track.update(time, trace);
			}
			if (trace) Util.logLeave();
			
			if (mixer != null) mixer.update();
		}
	}

	// stop all currently playing audio tracks
	
	public void stopAudioTracks() {
		Util.logEnter("JsScene.stopAudioTracks " + audioTracks.size());
		audioTimer.clear();
		for (JsAudioTrack track : audioTracks) {
			track.stop();
		}
		Util.logLeave();
	}
	
	// discard all audio tracks and the mixer
	
	public void discardAudioTracks() {
		Util.logEnter("JsScene.discardAudioTracks " + audioTracks.size());
		audioTimer.clear();
		for (JsAudioTrack track : audioTracks) {
			track.discard();
		}
		synchronized (audioTracks) {
			audioTracks.clear();
		}
		if (mixer != null) {
			mixer.discard();
			mixer = null;
		}
		Util.logLeave();
	}
	
	// find an audio track by name in the list

	public JsAudioTrack findAudioTrack(String path) {
		for (JsAudioTrack track : audioTracks) {
			if (Util.matchName(track.path,  path)) {
				return track;
			}
		}
		return null;
	}
	
	// draw a compass to help verify direction of the sounds

	public void drawCompass() {
		setDefaultMaterial();
		
		Matrix44f m = glMatrixStack.m;
		
		// North
		
		glMatrixStack.push();
		m.translate(0.0f, 0.0f, -1.0f);
		m.scale(0.1f);
		vb.reset(GLES20.GL_LINE_STRIP);
		vb.color(1.0f, 0.0f, 0.0f);
		vb.vertex(-1.0f, -1.0f);
		vb.vertex(-1.0f, +1.0f);
		vb.vertex(+1.0f, -1.0f);
		vb.vertex(+1.0f, +1.0f);
		vb.draw();
		glMatrixStack.pop();
		
		// East
		
		glMatrixStack.push();
		m.translate(+1.0f, 0.0f, 0.0f);
		m.scale(0.1f);
		m.rotateY(-(float) Math.PI / 2.0f);
		vb.reset(GLES20.GL_LINE_STRIP);
		vb.color(1.0f, 0.0f, 0.0f);
		vb.vertex(-1.0f, +1.0f);
		vb.vertex(-1.0f, -1.0f);
		vb.vertex( 0.0f,  0.0f);
		vb.vertex(+1.0f, -1.0f);
		vb.vertex(+1.0f, +1.0f);
		vb.draw();
		glMatrixStack.pop();
		
		// South
		
		glMatrixStack.push();
		m.translate(0.0f, 0.0f, +1.0f);
		m.scale(0.1f);
		m.rotateY((float) Math.PI);
		vb.reset(GLES20.GL_LINE_STRIP);
		vb.color(1.0f, 0.0f, 0.0f);
		vb.vertex(-1.0f, -1.0f);
		vb.vertex(+1.0f, -1.0f);
		vb.vertex(+1.0f, 0.0f);
		vb.vertex(-1.0f, 0.0f);
		vb.vertex(-1.0f, +1.0f);
		vb.vertex(+1.0f, +1.0f);
		vb.draw();
		glMatrixStack.pop();

		// West
		
		glMatrixStack.push();
		m.translate(-1.0f, 0.0f, 0.0f);
		m.scale(0.1f);
		m.rotateY((float) Math.PI / 2.0f);
		vb.reset(GLES20.GL_LINES);
		vb.color(1.0f, 0.0f, 0.0f);
		vb.vertex(-1.0f, -1.0f);
		vb.vertex(-1.0f, +1.0f);
		vb.vertex(-1.0f, -1.0f);
		vb.vertex(+1.0f, -1.0f);
		vb.vertex(-1.0f,  0.0f);
		vb.vertex(+1.0f,  0.0f);
		vb.vertex(-1.0f, +1.0f);
		vb.vertex(+1.0f, +1.0f);
		vb.draw();
		glMatrixStack.pop();
	}	
	
	// draw ghost objects, to make sure the sound is being placed in the right
	// direction
	
	void drawGhosts() {
		for (JsAudioTrack track : audioTracks) {
			// Tracks whose ghost value is below 0.01 are skipped. Each remaining ghost is placed
			// on a unit circle at its yaw, with yaw 0 straight ahead at -z.
			if (track.node.ghost < 0.01f) continue;
			float yaw = track.node.yaw;
			float x = (float) Math.sin(yaw);
			float z = -(float) Math.cos(yaw);
			setDefaultMaterial();
			glMatrixStack.push();
			glMatrixStack.m.translate(x, 0.0f, z);
			glMatrixStack.m.rotateY(-yaw);
			glMatrixStack.m.scale(0.2f);
			vb.reset(GLES20.GL_LINE_LOOP);
			vb.color(1.0f, 0.0f, 0.0f);
			vb.vertex(-1.0f, -1.0f);
			vb.vertex(+1.0f, -1.0f);
			vb.vertex(0.0f,  1.0f);
			vb.draw();
			glMatrixStack.pop();
		}
	}

	// draw a set of axes for easier interpretation of basis vectors, along
	// with the gravity vector

	void drawGravity() {
		
		// if there is no tracking or accelerometer, just return now
		
		if (tracking == null || tracking.accel == null) return;
		
		// unpack the variables
		
		JsTracking t = tracking;
		JsAccelTracker at = tracking.accel;
		Matrix44f m = t.viewer;
		
		// compute the world space gravity vector
		
		at.readGravity(gravity);
		// The z axis of the gravity reading is negated before it is transformed into world space,
		// so that it matches the viewer matrix's convention.
		gravity.z *= -1.0f;
		m.xformVector(gravityWorld, gravity);
		
		vb.reset(GLES20.GL_LINES);
		
		float dist = -1.0f;
		
		vb.color(1.0f, 0.0f, 0.0f);
		vb.vertex(tmpPos.set(m.getZ(), dist));
		vb.vertex(tmpPos.set(m.getZ(), dist).add(m.getX()));
		
		vb.color(0.0f, 1.0f, 0.0f);
		vb.vertex(tmpPos.set(m.getZ(), dist));
		vb.vertex(tmpPos.set(m.getZ(), dist).add(m.getY()));
		
		vb.color(0.0f, 0.0f, 1.0f);
		vb.vertex(tmpPos.set(m.getZ(), dist));
		vb.vertex(tmpPos.set(m.getZ(), dist).add(m.getZ()));

		// draw the gravity vector as an arrow at half scale
		
		float scale = 0.5f;
		float grow = 0.1f;
		vb.color(1.0f, 0.0f, 1.0f);
		vb.vertex(tmpPos.set(m.getZ(), dist));
		vb.vertex(tmpPos.set(m.getZ(), dist).add(gravityWorld, scale));
		vb.vertex(tmpPos.set(m.getZ(), dist).add(gravityWorld, scale).add(m.getX(), -grow));
		vb.vertex(tmpPos.set(m.getZ(), dist).add(gravityWorld, scale).add(m.getX(), grow));
		vb.vertex(tmpPos.set(m.getZ(), dist).add(gravityWorld, scale).add(m.getY(), -grow));
		vb.vertex(tmpPos.set(m.getZ(), dist).add(gravityWorld, scale).add(m.getY(), grow));
		vb.draw();
	}
	
	// draw a 2D HUD on top of the 3D scene
	
	void drawHud() {
		
		// first, be sure 3D depth tests are turned off for 2D graphics
		
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		
		// set up a white vertex color
		
		vb.color(1.0f, 1.0f, 1.0f);
		
		// build an orthogonal projection transformation
		
		hudHeight = 30.0f;
		// The HUD is 30 units tall, and its width follows the aspect ratio. For example, 1920x1080
		// gives 53.3 units across, or 26.7 per eye in side-by-side mode.
		hudWidth = hudHeight * mWidth / mHeight;
		if (sideBySide) {
			hudWidth *= 0.5f;
		}
		Matrix44f m = glMatrixStack.m;
		m.ortho(0.0f, hudWidth, hudHeight, 0.0f);

		// draw the framerate
		
		if (showFPS) {
			if (!fpsTimer.isRunning()) {
				// The FPS text is refreshed every 0.1 s, not every frame, so that it stays
				// readable.
				fpsTimer.set(0.1f);
				fpsStr = Util.round(smoothTime.fps) + " fps";
			}
			if (fpsStr != null && fpsStr.length() > 0) {
				font.draw(12, 20, fpsStr);
			}
		}
		
		// draw the pause icon
		
		float w = hudWidth;
		float h = hudHeight;
		
		if (playbackPaused) {
			if (texPlayPause != null) {
				drawSprite(texPlayPause, w / 2.0f, h / 2.0f, 6.0f, 6.0f);
			} else {
				setDefaultMaterial();
				vb.reset(GLES20.GL_TRIANGLE_STRIP);
				vb.color(1.0f, 1.0f, 1.0f, 0.5f);
				vb.vertex(w / 2.0f - 3.0f, h / 2.0f - 3.0f);
				vb.vertex(w / 2.0f - 1.0f, h / 2.0f - 3.0f);
				vb.vertex(w / 2.0f - 3.0f, h / 2.0f + 3.0f);
				vb.vertex(w / 2.0f - 1.0f, h / 2.0f + 3.0f);
				vb.draw();
	
				vb.reset(GLES20.GL_TRIANGLE_STRIP);
				vb.color(1.0f, 1.0f, 1.0f, 0.5f);
				vb.vertex(w / 2.0f + 3.0f, h / 2.0f - 3.0f);
				vb.vertex(w / 2.0f + 1.0f, h / 2.0f - 3.0f);
				vb.vertex(w / 2.0f + 3.0f, h / 2.0f + 3.0f);
				vb.vertex(w / 2.0f + 1.0f, h / 2.0f + 3.0f);
				vb.draw();
			}
	
			// draw the cardboard icon
	
			float iconX = w - 3.0f;
			float iconY = h - 2.5f;
	
			if (texSideBySide == null && texFullScreen == null) {
				setDefaultMaterial();
				vb.reset(GLES20.GL_LINE_LOOP);
				vb.color(1.0f, 1.0f, 1.0f, 0.5f);
				vb.vertex(iconX - 2.0f, iconY - 1.5f);
				vb.vertex(2.0f + iconX, iconY - 1.5f);
				vb.vertex(2.0f + iconX, 1.5f + iconY);
				vb.vertex(iconX - 2.0f, 1.5f + iconY);
				vb.draw();

				if (sideBySide) {
					vb.reset(GLES20.GL_TRIANGLE_STRIP);
					vb.color(1.0f, 1.0f, 1.0f, 0.5f);
					vb.vertex(iconX - 1.8f, iconY - 1.3f);
					vb.vertex(iconX - 0.2f, iconY - 1.3f);
					vb.vertex(iconX - 1.8f, 1.3f + iconY);
					vb.vertex(iconX - 0.2f, 1.3f + iconY);
					vb.draw();

					vb.reset(GLES20.GL_TRIANGLE_STRIP);
					vb.color(1.0f, 1.0f, 1.0f, 0.5f);
					vb.vertex(1.8f + iconX, iconY - 1.3f);
					vb.vertex(0.2f + iconX, iconY - 1.3f);
					vb.vertex(1.8f + iconX, 1.3f + iconY);
					vb.vertex(0.2f + iconX, 1.3f + iconY);
					vb.draw();

				} else {
					vb.reset(GLES20.GL_TRIANGLE_STRIP);
					vb.color(1.0f, 1.0f, 1.0f, 0.5f);
					vb.vertex(iconX - 1.8f, iconY - 1.3f);
					vb.vertex(1.8f + iconX, iconY - 1.3f);
					vb.vertex(iconX - 1.8f, 1.3f + iconY);
					vb.vertex(1.8f + iconX, 1.3f + iconY);
					vb.draw();
				}
			}
		} else {
			// After resuming, a play triangle shows for the one second set by playbackPausedTimer,
			// but only when there is no play/pause texture.
			if (playbackPausedTimer.isRunning()) {
				if (texPlayPause == null) {
					vb.reset(GLES20.GL_TRIANGLES);
					vb.color(1.0f, 1.0f, 1.0f, 0.5f);
					vb.vertex(w / 2 - 3, h / 2 - 3);
					vb.vertex(w / 2 + 3, h / 2);
					vb.vertex(w / 2 - 3, h / 2 + 3);
					vb.draw();
				}
			}
		}

		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	}
	
	// draw a HUD on top of masks - i.e., for logos and any other time we 
	// always want something to be on top
	
	void drawHudCommon() {
		
		// first, be sure 3D depth tests are turned off for 2D graphics
		
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		
		// set up a white vertex color
		
		vb.color(1.0f, 1.0f, 1.0f);
		
		// build an orthogonal projection transformation
		
		hud2Height = 30.0f;
		hud2Width = hud2Height * mWidth / mHeight;
		Matrix44f m = glMatrixStack.m;
		m.ortho(0.0f, hud2Width, hud2Height, 0.0f);
		
		// only draw the side by side icon if the video is paused

		if (playbackPaused) {
			float tileX = hud2Width / 2;
			float tileH = 3;
			// The tile is 3 units tall with a 220:144 width to height ratio, so 220 * 3 / 144 ≈
			// 4.58 units wide.
			float tileW = 220 * tileH / 144.0f;
			
			if (sideBySide) {
				drawSprite(texSideBySide, tileX, hud2Height - tileH / 2.0f - 1.0f, tileW, tileH);
			} else {
				// Outside side-by-side mode the full-screen icon is drawn, at half alpha.
				drawSprite(texFullScreen, tileX, hud2Height - tileH / 2.0f - 1.0f, tileW, tileH, 0.5f);
			}
		}
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	}
	
	// load all necessary graphics assets
	
	void loadAssets() {
		font = glFont.load(this, "font.png");
		texPlayPause = glTexture.load(this, "play_pause.png");
		texSideBySide = glTexture.load(this, "cardoard_active.png");
		texFullScreen = glTexture.load(this, "cardoard_inactive.png");
	}	
	
	// set the material for rendering in the 3D scene
	
	void setMaterial(glMaterial material) {
		if (material == null) {
			if (defaultMaterial == null) {
				defaultMaterial = new glMaterial();
			}
			material = defaultMaterial;
		}
		// This check is always true, since a null material was replaced with defaultMaterial
		// above.
		if (material != null) {
			if (material.texture == null) {
				glShader.setDiffuse(this);
				glTexture.set(this, null);				
			} else {
				// A texture that has a media player uses the video shader, and any other texture
				// uses the plain texture shader.
				if (material.texture.player == null) {
					glShader.setTexture(this);
					glTexture.set(this, material.texture);
				} else {
					glShader.setVideo(this);
					glTexture.set(this, material.texture);
				}
			}
			if (material.blend) {
				GLES20.glEnable(GLES20.GL_BLEND);
				GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			} else {
				GLES20.glDisable(GLES20.GL_BLEND);
			}
		}
	}
	
	// set the default material
	
	void setDefaultMaterial() {
		setMaterial(null);
	}

	// set a material according to a texture, enabling alpha blending if the
	// texture is not video

	void setDefaultMaterial(glTexture texture) {
		if (texture == null) {
			setDefaultMaterial();
		} else {
			// A single shared material is reused for every call, so setMaterial must use it right
			// away. It must not be kept between calls.
			if (tempMaterial == null) {
				tempMaterial = new glMaterial();
			}
			tempMaterial.texture = texture;
			tempMaterial.blend = false;
			// Still images are drawn with alpha blending, while video textures are drawn opaque.
			if (texture != null && texture.player == null) {
				tempMaterial.blend = true;
			}
			setMaterial(tempMaterial);
		}
	}
	
	// draw a sprite with a 2D texture

	void drawSprite(glTexture texture, float x, float y, float w, float h) {
		drawSprite(texture, x, y, w, h, 1.0f);
	}

	void drawSprite(glTexture texture, float x, float y, float w, float h, float alpha) {
		setDefaultMaterial(texture);
		vb.reset(GLES20.GL_TRIANGLE_STRIP);
		vb.color(1.0f, 1.0f, 1.0f, alpha);
		vb.texCoord(0.0f, 0.0f);
		vb.vertex(x - w / 2.0f, y - h / 2.0f);
		vb.texCoord(1.0f, 0.0f);
		vb.vertex(x + w / 2.0f, y - h / 2.0f);
		vb.texCoord(0.0f, 1.0f);
		vb.vertex(x - w / 2.0f, y + h / 2.0f);
		vb.texCoord(1.0f, 1.0f);
		vb.vertex(x + w / 2.0f, y + h / 2.0f);
		vb.draw();
	}

	// test scene for debugging	

	class TestScene {
		JsScene scene;
		glVertexBuffer vb;
		glShader shader;
		
		TestScene(JsScene scene) {
			this.scene = scene;
			vb = new glVertexBuffer(scene);

			// build some magenta lines for wireframe box

			vb.reset(GLES20.GL_LINES);
			vb.color(1.0f, 0.0f, 1.0f);
			vb.vertex(-1.0f, -1.0f, -1.0f);
			vb.vertex( 1.0f, -1.0f, -1.0f);

			vb.vertex( 1.0f, -1.0f, -1.0f);
			vb.vertex( 1.0f,  1.0f, -1.0f);

			vb.vertex( 1.0f,  1.0f, -1.0f);
			vb.vertex(-1.0f,  1.0f, -1.0f);

			vb.vertex(-1.0f,  1.0f, -1.0f);
			vb.vertex(-1.0f, -1.0f, -1.0f);

			vb.vertex(-1.0f, -1.0f, 1.0f);
			vb.vertex( 1.0f, -1.0f, 1.0f);

			vb.vertex( 1.0f, -1.0f, 1.0f);
			vb.vertex( 1.0f,  1.0f, 1.0f);

			vb.vertex( 1.0f,  1.0f, 1.0f);
			vb.vertex(-1.0f,  1.0f, 1.0f);

			vb.vertex(-1.0f,  1.0f, 1.0f);
			vb.vertex(-1.0f, -1.0f, 1.0f);

			vb.vertex(-1.0f, -1.0f, -1.0f);
			vb.vertex(-1.0f, -1.0f,  1.0f);

			vb.vertex( 1.0f, -1.0f, -1.0f);
			vb.vertex( 1.0f, -1.0f,  1.0f);

			vb.vertex( 1.0f, 1.0f, -1.0f);
			vb.vertex( 1.0f, 1.0f,  1.0f);

			vb.vertex(-1.0f, 1.0f, -1.0f);
			vb.vertex(-1.0f, 1.0f,  1.0f);
			
			// build some red and blue lines for XYZ axes
			
			vb.color(1.0f, 0.0f, 0.0f);
			vb.vertex(-1.0f, 0.0f, 0.0f);
			vb.vertex(-1.0f, 1.0f, 0.0f);

			vb.vertex(1.0f, 0.0f, 0.0f);
			vb.vertex(1.0f, 1.0f, 0.0f);
			
			vb.color(0.0f, 0.0f, 1.0f);
			vb.vertex(0.0f, 0.0f, -1.0f);
			vb.vertex(0.0f, 1.0f, -1.0f);

			vb.vertex(0.0f, 0.0f, 1.0f);
			vb.vertex(0.0f, 1.0f, 1.0f);
			
			shader = glShader.getDiffuse(scene);
		}
		
		public void draw(Matrix44f m) {
			// The matrix is set on the shader before the shader is bound. The bind in glShader.set
			// is forced on every frame because onDrawFrame resets the cache.
			shader.setMatrix(m);
			glShader.set(scene, shader);
			glTexture.set(scene, null);
			vb.draw();
		}
	}
	
}
