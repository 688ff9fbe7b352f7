package com.quavinex.ascapeplayer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The GL thread's part, which Robolectric's GLSurfaceView never plays (it gets no surface): the
 * surface calls and the frames of the newest player's renderer, each frame running its task queue.
 */
public final class SceneDriver {

    public static void createSurface(int width, int height) {
        // Null GL arguments: the scene must not touch them.
        AscapePlayer.instance.scene.onSurfaceCreated(null, null);
        AscapePlayer.instance.scene.onSurfaceChanged(null, width, height);
    }

    public static void drawFrame() {
        // The cast fixes which parameter type the null argument has.
        AscapePlayer.instance.scene.onDrawFrame((GL10) null);
    }

    public static boolean hasTexture() {
        return AscapePlayer.instance.scene.texture != null;
    }
}
