/*
 * Parses a photo atlas from JSON into pictures, each holding a list of images, and keeps a
 * two-level cursor over them: picturePosition picks the picture and imagePosition the image inside
 * it. The navigation methods move the cursor and return the item it lands on. At either end they
 * leave the cursor unchanged and return the current item again. The has methods report whether
 * such a move would change the cursor. Every getter indexes the lists directly, so at least one
 * picture, and one image in the current picture, must exist.
 */
package com.peldetix.phone.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtlasData implements Serializable{
	private static final long serialVersionUID = -7130991187788932592L;
	public int pictureNumber;
	public String thumbnailDir;
	public String imageDir;
	public List<PictureData> pictureDatas;
	public int picturePosition;
	public int imagePosition;
	public boolean visible = true;

	public AtlasData(JSONObject root) {
		try {
			pictureNumber = root.optInt("pictureNumber");
			thumbnailDir = root.optString("thumbnailDir");
			imageDir = root.optString("imageDir");
			pictureDatas = new ArrayList<PictureData>();
			JSONArray pictureArray = root.optJSONArray("pictureData");
			// A missing pictureData array makes optJSONArray return null, so the length call
			// throws, the catch below ends parsing, and pictureDatas stays empty.
			for (int i = 0; i < pictureArray.length(); i++) {
				JSONObject jsonObject = pictureArray.getJSONObject(i);
				PictureData pictureData = new PictureData(jsonObject);
				pictureDatas.add(pictureData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public PictureData getNextAtlas() {
		// Moving to another picture always restarts at its first image.
		if (picturePosition < pictureDatas.size() - 1) {
			picturePosition++;
			imagePosition = 0;
		}
		return pictureDatas.get(picturePosition);
	}

	public ImageData getNextImage() {
		List<ImageData> imageDatas = pictureDatas.get(picturePosition).imageDatas;
		// Steps inside the current picture, and past its last image moves to the next picture's
		// first image; for example, with pictures of 2 and 3 images, (0,1) becomes (1,0).
		if (imagePosition < imageDatas.size() - 1) {
			imagePosition++;
		} else if(hasNextAtlas()){
			imagePosition = 0;
			picturePosition++;
		}
		return pictureDatas.get(picturePosition).imageDatas.get(imagePosition);
	}

	public PictureData getBackAtlas() {
		if (picturePosition > 0) {
			picturePosition--;
			imagePosition = 0;
		}
		return pictureDatas.get(picturePosition);
	}

	public ImageData getBackImage() {
		// Going back past the first image lands on the previous picture's first image, not its
		// last; for example, (1,0) becomes (0,0).
		if (imagePosition > 0) {
			imagePosition--;
		} else if(hasBackAtlas()){
			imagePosition = 0;
			picturePosition--;
		}
		return pictureDatas.get(picturePosition).imageDatas.get(imagePosition);
	}
	public boolean hasNextAtlas() {
		return picturePosition < pictureDatas.size() - 1;
	}
	public boolean hasBackAtlas() {
		return picturePosition != 0;
	}
	public boolean hasNextImage() {
		return imagePosition < pictureDatas.get(picturePosition).imageDatas.size() - 1;
	}
	public boolean hasBackImage() {
		return imagePosition != 0;
	}

	public ImageData getCurrentImage() {
		return pictureDatas.get(picturePosition).imageDatas.get(imagePosition);
	}

	public PictureData getCurrentAtlas() {
		return pictureDatas.get(picturePosition);
	}

	/**
	 * Inner class, so each serialized picture also carries its enclosing AtlasData.
	 */
	public final class PictureData implements Serializable {
		private static final long serialVersionUID = 8201837420669717143L;
		public String id;
		public String title;
		public String thumbnail;
		public String annotate;
		public int imageNumber;
		public List<ImageData> imageDatas;

		public PictureData(JSONObject root) {
			try {
				id = root.optString("id");
				title = root.optString("title");
				thumbnail = root.optString("thumbnail");
				annotate = root.optString("annotate");
				imageNumber = root.optInt("imageNumber");
				imageDatas = new ArrayList<ImageData>();
				JSONArray imageArray = root.optJSONArray("imageData");
				// Only JSONException is caught here; a missing imageData array throws
				// NullPointerException, which reaches the AtlasData constructor's catch.
				for (int i = 0; i < imageArray.length(); i++) {
					JSONObject jsonObject = imageArray.getJSONObject(i);
					ImageData imageData = new ImageData(jsonObject);
					imageDatas.add(imageData);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public final class ImageData implements Serializable {
		private static final long serialVersionUID = 7373458307776523792L;
		public String image;

		public ImageData(JSONObject root) {
			image = root.optString("image");
		}
	}
}
