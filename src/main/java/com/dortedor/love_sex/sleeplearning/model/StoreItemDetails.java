/*
 * Holds one store row as read fills it; isDownloaded and isPurchased hold the columns' 0 or 1.
 */
package com.dortedor.love_sex.sleeplearning.model;

public class StoreItemDetails {
	public int id;
	public String title;
	public String description;
	public String image_name;
	public String price;
	public boolean dark;
	public String audioName;
	public String type;
	public int isDownloaded;
	public int isPurchased;
	/** The item's SKU in the store. */
	public String link;
}
