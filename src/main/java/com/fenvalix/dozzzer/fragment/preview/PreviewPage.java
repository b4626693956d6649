/*
 * Serializable content for one tour page: title, HTML text, colour resources, an SVG asset name
 * and an animation resource. The value -1 marks an unset resource, and the constructor leaves
 * imageResource at -1.
 */
package com.fenvalix.dozzzer.fragment.preview;

import java.io.Serializable;

public class PreviewPage implements Serializable {

	public String title = null;
	public String text = null;
	public int imageResource = -1;
	public int backgroundResource = -1;
	public int bottomBackgroundResource = -1;
	public String svgAsset = null;
	public int anim;

	public PreviewPage(String title, String text, int backgroundResource, int bottomBackgroundResource, String svgAsset, int anim) {
		this.title = title;
		this.text = text;
		this.backgroundResource = backgroundResource;
		this.bottomBackgroundResource = bottomBackgroundResource;
		this.svgAsset = svgAsset;
		this.anim = anim;
	}
}
