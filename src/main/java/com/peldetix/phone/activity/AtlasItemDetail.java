/*
 * Provides one page of the picture ViewPager. The constructor sizes the image to the screen and
 * shows or hides the text panel from the shared AtlasData.visible flag. Tapping the image toggles
 * the panel on every page and updates that flag, so later pages start the same way.
 * setImagePosition fills the page with one image of the current picture set.
 */
package com.peldetix.phone.activity;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetix.phone.data.AtlasData;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.widget.DelayImageView;

/**
 * 图集显示的最小对象，设置其显示的图片及相关信息，含触屏监听
 * 
 */
public class AtlasItemDetail extends LinearLayout
{

	private Context context;
	private DelayImageView image;
	private TextView title;
	private TextView detail;
	private ViewPager parent;
	private RelativeLayout atlasDatailHint;

	public AtlasItemDetail(Context context)
	{
		super(context);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.atlas_viewpager_detail,
				this, true);
		image = (DelayImageView) this.findViewById(R.id.atlas_item_img);

		// The context must be an Activity, because its window manager supplies the screen size.
		DisplayMetrics displaysMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(displaysMetrics);
		int width = displaysMetrics.widthPixels;
		int height = displaysMetrics.heightPixels;
		// 168 pixels are taken off the height. For example, a 1280-pixel-tall display leaves 1112
		// for the image.
		height = height - 168;
		image.setAtlasSize(width, height, ImageView.ScaleType.CENTER_INSIDE);

		title = (TextView) this.findViewById(R.id.atlas_img_title);
		detail = (TextView) this.findViewById(R.id.atlas_img_detail);

		atlasDatailHint = (RelativeLayout) this
				.findViewById(R.id.atlas_read_hint);
		if (PeldetixData.getAtlasData().visible)
		{
			atlasDatailHint.setVisibility(View.VISIBLE);
		} else {
			atlasDatailHint.setVisibility(View.INVISIBLE);
		}

		image.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Every child of the parent ViewPager is cast to AtlasItemDetail, so the pager
				// must hold only these pages.
				parent = (ViewPager) getParent();
				int childCount = parent.getChildCount();
				for (int i = 0; i < childCount; i++)
				{
					AtlasItemDetail view = (AtlasItemDetail) parent
							.getChildAt(i);
					view.hideOrShowText();
				}
			}
		});
	}

	/**
	 * 隐藏或显示文本框
	 */
	private void hideOrShowText()
	{
		// Panel visibility and the shared flag flip together, keeping pages built later
		// consistent.
		if ((atlasDatailHint != null) && atlasDatailHint.isShown())
		{
			atlasDatailHint.setVisibility(View.INVISIBLE);
			PeldetixData.getAtlasData().visible = false;
		} else {
			atlasDatailHint.setVisibility(View.VISIBLE);
			PeldetixData.getAtlasData().visible = true;
		}
	}

	/**
	 * 设置图片位置
	 * 
	 * @param index
	 */
	public void setImagePosition(int index)
	{
		AtlasData atlasData = PeldetixData.getAtlasData();
		// picturePosition picks the set and index picks the image within it. The URL is imageDir
		// followed by the image name, e.g. "dir/" and "a.jpg" give "dir/a.jpg".
		AtlasData.PictureData data = atlasData.pictureDatas
				.get(atlasData.picturePosition);
		AtlasData.ImageData imgData = data.imageDatas.get(index);
		String url = atlasData.imageDir + imgData.image;
		image.loadImage(context, "", url, false, 3);
		title.setText(data.title);
		detail.setText(data.annotate);
		// Adds 3.4 pixels of spacing and multiplies the line height by 1.2.
		detail.setLineSpacing(3.4f, 1.2f);
	}
}
