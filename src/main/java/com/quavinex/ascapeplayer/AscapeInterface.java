/*
 * Callbacks a host supplies to the player: taps, feed updates, visibility, status text and its
 * Activity.
 */
package com.quavinex.ascapeplayer;

import android.app.Activity;

public interface AscapeInterface
{
    void onTap();
    void feedReset();
    void feedVideo( JsVideo video );
    Activity getActivity();
    void onHide();
    void onShow();
    void status( String text );
}
