/*
 * Serializable public-field record of one watch face's names, author, asset references, creation
 * time and force-update flag.
 */
package com.cylalia.fantasy.watchface;

import java.io.Serializable;

public class ChangeFaceParam implements Serializable {
	public long createTime;
	public String name;
	public String displayName;
	public String author;
	public String previewAsset;
	public String faceAsset;
	public boolean forceUpdate;

}
