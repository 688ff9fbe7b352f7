package com.quavinex.ascapeplayer;

/**
 * Render state for JsScene.setMaterial: no texture selects the diffuse shader, a texture with a
 * MediaPlayer the video shader, any other texture the texture shader.
 */
class glMaterial
{
	/**
	 * Null by default, so the default material uses the diffuse shader.
	 */
	public glTexture texture = null;
	// Alpha blending on by default, so the half-alpha HUD shapes drawn with the default material
	// come out translucent.
	public boolean blend = true;

}
