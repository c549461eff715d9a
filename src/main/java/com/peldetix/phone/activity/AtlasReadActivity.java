/*
 * Shows one picture set from the shared AtlasData as swipeable pages, with a row of numbered dots
 * under the pager and four buttons that step between images and between sets. The current set and
 * image live in atlasData.picturePosition and atlasData.imagePosition. The pager adapter, the dots
 * and checkButton all read these indexes, and onPageSelected writes the image index back. A tool
 * button rotates and slides a download button in or out, and isClockwise records which state the
 * tool is in. The download handler builds a file name and URL from the same indexes and passes
 * them to SimpleDownImage.
 */
package com.peldetix.phone.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peldetix.phone.data.AtlasData;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.task.SimpleDownImage;
import com.peldetix.phone.widget.PathView;
import com.utils.DateViewPopuWinUtil;

import java.util.List;

/**
 * 图集信息逻辑加载
 */
public class AtlasReadActivity extends BaseActivity {
	/**
	 * Shared model taken from PeldetixData in onCreate; the pager, dots, buttons and page listener
	 * all read or move its picturePosition and imagePosition.
	 */
	private AtlasData atlasData;
	private ViewPager viewPager;
	private GuidePageAdapter adapter;
	private LinearLayout circleFlow;
	private ImageView articleBackBtn, articleNextBtn, plateBackBtn,
			plateNextBtn;
	private PathView downloadImg;
	private RelativeLayout titleLL;
	private LinearLayout titleCenterLL;
	private ImageView leftTitleImg, toolIv;// 显示图标
	private TextView rightTitleText;// 标题文字
	private Drawable titleBg;// 背景图片

	// 动画集合类
	private AnimationSet mAnimationScaleAnimation;// 组合动画
	private RotateAnimation clockwiseAm;
	private RotateAnimation anticlockwiseAm;
	private TranslateAnimation rateInTA;
	private TranslateAnimation rateOutTA;
	private TranslateAnimation rateOutTA2;
	private ImageViewAnimationCallBack mImageViewAnimationCallBack;
	// 图片下标
	public int pageCount = 0;
	private List<AtlasData.ImageData> imageData;
	private AtlasData.PictureData pictureData;
	/**
	 * One dot view per image of the current set, rebuilt by showView; onPageSelected indexes it by
	 * page position, so its length has to match the adapter count.
	 */
	private TextView[] textViews;
	private int num;
	/**
	 * Length in milliseconds of both download-button slides, rateOutTA and rateInTA.
	 */
	private int mDuration = 200;

	/**
	 * True while the tool is closed. It flips only when a rotation ends, so a second tap during
	 * the 300 ms turn repeats the same open or close.
	 */
	private boolean isClockwise = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.atlas_item);

		// Has to be read before initPoints and the adapter, which both index into it straight
		// away.
		atlasData = PeldetixData.getAtlasData();
		leftTitleImg = (ImageView) findViewById(R.id.figures_title_back);
		leftTitleImg.setBackgroundResource(R.drawable.atlas_title_back);
		leftTitleImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AtlasReadActivity.this.finish();
			}
		});
		rightTitleText = (TextView) findViewById(R.id.figures_title_text);
		rightTitleText.setText(R.string.atlas);
		rightTitleText.setTextColor(Color.parseColor("#c73d3d"));

		titleBg = AtlasReadActivity.this.getResources().getDrawable(
				R.drawable.atlas_title_bg);
		titleLL = (RelativeLayout) findViewById(R.id.title_ll);
		titleLL.setBackgroundDrawable(titleBg);
		titleCenterLL = (LinearLayout) findViewById(R.id.read_atlas_title_center_ll);
		titleCenterLL.setVisibility(View.INVISIBLE);
		plateBackBtn = (ImageView) findViewById(R.id.figures_read_back_plate);
		plateNextBtn = (ImageView) findViewById(R.id.figures_read_next_plate);
		articleBackBtn = (ImageView) findViewById(R.id.figures_read_back_article);
		articleNextBtn = (ImageView) findViewById(R.id.figures_read_next_article);

		viewPager = (ViewPager) findViewById(R.id.atlas_view_pages);
		circleFlow = (LinearLayout) findViewById(R.id.atlas_circle_flow_indicator_ll);

		// 适配器
		adapter = new GuidePageAdapter(this);
		// 显示圆点
		initPoints();
		// initPoints has already run, so textViews exists before the pager can call onPageSelected
		// and index into it.
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
		viewPager.setCurrentItem(0);

		// 获取组件
		toolIv = (ImageView) findViewById(R.id.atlas_bottom_tools);
		mAnimationScaleAnimation = (AnimationSet) AnimationUtils.loadAnimation(
				this, R.anim.scaleset);
		mImageViewAnimationCallBack = new ImageViewAnimationCallBack();

		// Turns the tool icon from 0 to 45 degrees about its own centre in 300 ms; its listener
		// marks the tool open only once the turn ends.
		clockwiseAm = new RotateAnimation(0.0f, 45.0f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		clockwiseAm.setDuration(300);
		LinearInterpolator lin = new LinearInterpolator();
		clockwiseAm.setInterpolator(lin);
		clockwiseAm.setAnimationListener(clockwiseAmListener);

		// The reverse turn, 0 to -45 degrees, whose listener marks the tool closed when it ends.
		anticlockwiseAm = new RotateAnimation(0.0f, -45.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		anticlockwiseAm.setDuration(300);
		anticlockwiseAm.setInterpolator(lin);
		anticlockwiseAm.setAnimationListener(anticlockwiseAmListener);
		downloadImg = (PathView) findViewById(R.id.atlas_download_img);
		downloadImg.setAnimationCallBack(mImageViewAnimationCallBack);

		// Slides the download button from 80 px below its place up to it in mDuration ms; the
		// callback chains rateOutTA2 after it.
		rateOutTA = new TranslateAnimation(Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 80.0f,
				Animation.ABSOLUTE, 0.0f);
		rateOutTA.setDuration(mDuration);
		// Short follow-up move from an offset of (5, 10) px back to (0, 0) in 100 ms, started by
		// ImageViewAnimationCallBack.
		rateOutTA2 = new TranslateAnimation(Animation.ABSOLUTE, 5.0f,
				Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 10.0f,
				Animation.ABSOLUTE, 0.0f);
		rateOutTA2.setDuration(100);
		// Slides the download button from its place down by 80 px, used when closing.
		rateInTA = new TranslateAnimation(Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, 80.0f);
		rateInTA.setDuration(mDuration);

		// 初始化底部操作界面
		initButton();
		// 检测按钮是否可用
		checkButton();
	}

	/**
	 * 初始化图片下标
	 */
	private void initPoints() {
		// Clears the old dots first, so switching sets never leaves extra ones; the size comes
		// from the set at picturePosition, so this has to run after that index changes.
		circleFlow.removeAllViews();
		showView(atlasData.pictureDatas.get(atlasData.picturePosition).imageDatas
				.size());
	}

	/**
	 * 初始化按钮的点击事件
	 */
	private void initButton() {
		plateBackBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An open tool is closed before any navigation; each of the four handlers starts
				// with this check.
				if (!isClockwise) {
					closeTool();
				}
				if (atlasData.hasBackAtlas()) {
					// Go back to the first page while the adapter still serves the current set, so
					// the pager index is valid for the new set, which may have fewer images, and the
					// count changes only together with notifyDataSetChanged.
					viewPager.setCurrentItem(0);
					// 取图片集
					atlasData.picturePosition = atlasData.picturePosition - 1;
					initPoints();
					adapter.notifyDataSetChanged();
				}
				// Runs whether or not the set changed, refreshing all four buttons from the
				// current indexes.
				checkButton();
			}
		});
		plateNextBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isClockwise) {
					closeTool();
				}
				if (atlasData.hasNextAtlas()) {
					// Same order as the back button: reset to page 0, switch the set, rebuild the
					// dots for the new set's size, then rebuild the pages.
					viewPager.setCurrentItem(0);
					// 取图片集 //取完图片位置归零
					atlasData.picturePosition = atlasData.picturePosition + 1;
					initPoints();
					adapter.notifyDataSetChanged();
				}
				checkButton();
			}
		});
		articleBackBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isClockwise) {
					closeTool();
				}
				if (atlasData.hasBackImage()) {
					// Only asks the pager to move; atlasData.imagePosition and the dots are
					// updated in onPageSelected once the page is selected.
					viewPager.setCurrentItem(atlasData.imagePosition - 1);
				}
				checkButton();
			}
		});
		articleNextBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isClockwise) {
					closeTool();
				}
				if (atlasData.hasNextImage()) {
					viewPager.setCurrentItem(atlasData.imagePosition + 1);
				}
				checkButton();
			}
		});
	}

	/**
	 * 显示底部图集数量参数： 图集张数，图集图片位置，滑动圆点
	 */
	private void showView(int number) {
		// For a count of zero or less nothing is built, and num and textViews keep their previous
		// values.
		if (number > 0) {// 图集不为空
			num = number;
			textViews = new TextView[num];
			// 生成圆点，并加入到布局
			for (int i = 0; i < num; i++) {
				TextView textView = new TextView(this.getApplicationContext());
				textView.setPadding(0, 0, 0, 1);
				// Each dot is 30 by 20 px; only the focused one shows its 1-based number, e.g.
				// page index 2 shows 3.
				textView.setLayoutParams(new ViewGroup.LayoutParams(30, 20));
				textView.setGravity(Gravity.CENTER);
				textView.setTextSize(10);
				textView.setTextColor(Color.WHITE);
				textViews[i] = textView; 
				if (i == 0) {
					textViews[i].setBackgroundResource(R.drawable.page_indicator_focused);
					textViews[i].setText(String.valueOf(1));
				} else {
					textViews[i].setBackgroundResource(R.drawable.page_indicator);
					textViews[i].setText(null);
				}
				circleFlow.addView(textViews[i]);
			}
		}
	}

	/**
	 * 图片跟着图集滑
	 */
	private class GuidePageChangeListener implements
			ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the model index in step with the pager before checkButton reads it.
			atlasData.imagePosition = position;
			checkButton();
			pageCount = position;
			// Re-styles every dot: the selected one gets the focused background and its 1-based
			// number, and all others are left blank.
			for (int i = 0; i < textViews.length; i++) {
				if (i == position) {
					textViews[position]
							.setBackgroundResource(R.drawable.page_indicator_focused);
					textViews[position].setText(String.valueOf(position + 1));
				} else {
					textViews[i].setBackgroundResource(R.drawable.page_indicator);
					textViews[i].setText(null);
				}
			}

		}

	}

	/**
	 * 实现动画渐变,显示界面
	 */
	public void toolAtlasReadClickListener(View arg0) {
		// 关闭选项窗口
		DateViewPopuWinUtil.hideWindow();
		if (isClockwise) {
			openTool();
		} else {
			closeTool();
		}
	}

	protected Animation.AnimationListener clockwiseAmListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			isClockwise = false;
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	};

	protected Animation.AnimationListener anticlockwiseAmListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			isClockwise = true;
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	};

	/**
	 * Opening turns the tool icon clockwise and slides the download button up into view.
	 */
	protected void openTool() {
		toolIv.startAnimation(clockwiseAm);
		downloadImg.startAnimation(rateOutTA);
		downloadImg.setVisibility(View.VISIBLE);
	}

	/**
	 * Closing turns the icon back, slides the button down and sets it to GONE.
	 */
	protected void closeTool() {
		toolIv.startAnimation(anticlockwiseAm);
		downloadImg.startAnimation(rateInTA);
		downloadImg.setVisibility(View.GONE);
	}

	/**
	 * 返回动画
	 */
	public class ImageViewAnimationCallBack implements
			PathView.AnimationCallBack {

		@Override
		public void onStartAnimation(Animation animation, View view) {

		}

		@Override
		public void onEndAnimation(Animation animation, View view) {
			// Compares with the stored rateOutTA instance, so only the end of the slide-in starts
			// the follow-up move, not rateInTA or rateOutTA2.
			if (animation.equals(rateOutTA)) {
				downloadImg.startAnimation2(rateOutTA2, 0);
			}
		}

		@Override
		public void onRepeatAnimation(Animation animation, View view) {

		}

	}

	/**
	 * 图集存放类
	 */
	private class GuidePageAdapter extends PagerAdapter {
		private Context context;

		public GuidePageAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// Read on every call, so once picturePosition changes, notifyDataSetChanged sees the
			// new set's size.
			return atlasData.pictureDatas.get(atlasData.picturePosition).imageDatas
					.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as the key, so identity is the match.
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged,
			// which the set buttons rely on to show the new set's images.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Each page is a fresh AtlasItemDetail given its index within the current set.
			AtlasItemDetail detail = new AtlasItemDetail(context);
			detail.setImagePosition(position);
			((ViewPager) container).addView(detail, 0);
			return detail;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved, so restoreState has nothing to apply.
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}

		@Override
		public void finishUpdate(View container) {

		}
	}

	// 图集下载到本地
	public void AtlasReadDownloadClickListener(View view) {
		if (!isClockwise) {
			closeTool();
		}
		// Re-reads the shared model instead of using the field, and the local shadows it for the
		// rest of the method.
		AtlasData atlasData = PeldetixData.getAtlasData();
		AtlasData.PictureData pictureData = atlasData.pictureDatas
				.get(atlasData.picturePosition);
		AtlasData.ImageData imageData = pictureData.imageDatas
				.get(atlasData.imagePosition);
		// The URL is a plain concatenation of the model's imageDir and the image's path.
		String imageUrl = atlasData.imageDir + imageData.image;
		int imageNumber = atlasData.imagePosition + 1;
		// The file name is the set title plus the 1-based image number, e.g. title Spring at
		// imagePosition 2 gives Spring3.png in ATLASIMGDIR.
		SimpleDownImage download = new SimpleDownImage(ATLASIMGDIR, pictureData.title+String.valueOf(imageNumber)+".png",imageUrl, this);
		download.startDownFile();
	}

	@Override
	public void onResume() {
		// Reports the screen to the StatService analytics on resume and on pause.
		StatService.onResume(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		if (!isClockwise) {
			closeTool();
		}
		System.gc();
		super.onDestroy();
	}

	/**
	 * 检测按钮是否可用
	 */
	private void checkButton() {
		// 先将按钮全部恢复为可用
		if (!articleBackBtn.isClickable()) {
			articleBackBtn.setClickable(true);
			articleBackBtn.setImageResource(R.drawable.figures_plate_back);
		}
		if (!articleNextBtn.isClickable()) {
			articleNextBtn.setClickable(true);
			articleNextBtn.setImageResource(R.drawable.figures_plate_next);
		}
		if (!plateBackBtn.isClickable()) {
			plateBackBtn.setClickable(true);
			plateBackBtn
					.setImageResource(R.drawable.figures_read_plate_back);
		}
		if (!plateNextBtn.isClickable()) {
			plateNextBtn.setClickable(true);
			plateNextBtn
					.setImageResource(R.drawable.figures_read_plate_next);
		}

		// Then each direction with no neighbour is made unclickable and shown with its disabled
		// image; e.g. when hasBackImage and hasBackAtlas both report false, both back buttons end
		// up disabled.
		if (!atlasData.hasBackImage()) {
			articleBackBtn.setClickable(false);
			articleBackBtn
					.setImageResource(R.drawable.figures_plate_back_disable);
		}
		if (!atlasData.hasBackAtlas()) {
			plateBackBtn.setClickable(false);
			plateBackBtn
					.setImageResource(R.drawable.figures_read_plate_back_disable);
		}

		if (!atlasData.hasNextImage()) {
			articleNextBtn.setClickable(false);
			articleNextBtn
					.setImageResource(R.drawable.figures_plate_next_disable);
		}
		if (!atlasData.hasNextAtlas()) {
			plateNextBtn.setClickable(false);
			plateNextBtn
					.setImageResource(R.drawable.figures_read_plate_next_disable);
		}
	}
}
