/*
 * Serializable reward catalog entry built with chained setters, for example new
 * RewardCatalogItem().setCatalogId(5).setPoints(100). Fields not set keep their defaults: -1 for
 * the ints and "" for the Strings.
 */
package com.zentarel.dental.items;

import java.io.Serializable;

public class RewardCatalogItem implements Serializable {

	/**
	 * Fixed so that serialized instances still read back after the class is recompiled.
	 */
	private static final long serialVersionUID = 2408903593498857780L;
	private String title = "";
	private String img_url = "";
	/**
	 * -1 shows the points were never set, since every real value must come through setPoints.
	 */
	private int points = -1;
	private String description = "";
	private int catalog_id = -1;

	public RewardCatalogItem setCatalogId(int catalog_id) {
		this.catalog_id = catalog_id;
		return this;
	}
	
	public int getCatalogId() {
		return catalog_id;
	}

	public RewardCatalogItem setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public RewardCatalogItem setImageUrl(String url) {
		this.img_url = url;
		return this;
	}

	public String getImageUrl() {
		return this.img_url;
	}
	
	public String getDescription() {
		return description;
	}

	public RewardCatalogItem setDescription(String description) {
		this.description = description;
		return this;
	}

	public int getPoints() {
		return points;
	}

	public RewardCatalogItem setPoints(int points) {
		this.points = points;
		return this;
	}

}
