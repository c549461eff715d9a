/*
 * Builds one block of six news entries from a list of news items, inflating one of four layouts
 * chosen by a count. The first two items that have thumbnails go into the two picture slots, and
 * the remaining items fill the text slots in list order. The constructor binds views (initViewN),
 * fills them (buindData) and then attaches click handlers (buildClick); each step reads fields set
 * by the step before, so the order matters. Touches are watched but never consumed: the horizontal
 * distance of each gesture is stored and reported to an optional listener. A tap opens the reading
 * screen only when that distance is short and a static flag in NewsTemplateActivity is clear.
 */
package com.peldetix.phone.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetix.phone.activity.NewsReadActivity;
import com.peldetix.phone.activity.NewsTemplateActivity;
import com.peldetix.phone.activity.R;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.data.NewsData;
import com.peldetix.phone.widget.DelayImageView;
import com.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The chosen layout is inflated with attachToRoot true, so its views become children of this
 * LinearLayout and findViewById on this view can reach them.
 */
public class NewsTemplateView extends LinearLayout {

    /**
     * Used to inflate the layout, load images and start the reading activity; jumpToRead also
     * casts it to Activity.
     */
    private Context mContext;

    /**
     * X of the last ACTION_DOWN seen by onInterceptTouchEvent, in this view's coordinates; stopX
     * is the X of the matching ACTION_UP.
     */
    private float stratX;
    private float stopX;
    /**
     * Signed horizontal length of the last finished gesture, truncated to int and positive for a
     * rightward move. Every click handler ignores a tap when its magnitude is 50 or more, so a
     * swipe across an entry does not open it. It starts at 0, so a first tap is accepted.
     */
    private int diff;

    /**
     * List positions of the items in the two picture slots. When fewer than two thumbnails exist,
     * the unused ones are set to 0, and the handlers for picture-less slots read intAllList
     * instead.
     */
    private int index1;
    private int index2;
    /**
     * Pixel width for each picture, computed once in the constructor.
     */
    private int imgWidth;

    /**
     * Starts as positions 0 to 5; buindData removes the picture items by position, leaving 4, 5 or
     * 6 ascending entries that fill the text slots in order. The click handlers index it the same
     * way.
     */
    private ArrayList<Integer> intAllList;
    /**
     * Ascending positions, among the first six items, whose thumbnail is not empty. Its size (0,
     * 1, or more) selects the branch in both buindData and every click handler, so the two must
     * stay in step.
     */
    private ArrayList<Integer> imgList;
    /**
     * Must hold at least six items, since buindData reads positions 0 to 5 unconditionally; any
     * later items are never read.
     */
    private List<NewsData> NewsDataList;

    /**
     * item1 and item2 wrap the two picture slots and item3 to item6 the text-only rows; each is a
     * click target mapped to an item in buildClick.
     */
    private LinearLayout item1;
    private LinearLayout item2;
    private RelativeLayout item3;
    private RelativeLayout item4;
    private RelativeLayout item5;
    private RelativeLayout item6;

    private DelayImageView img1;
    private DelayImageView img2;
    /**
     * Wrappers around the pictures; a wrapper is set GONE when its slot has no picture, leaving
     * only the text.
     */
    private LinearLayout img1Ll;
    private LinearLayout img2Ll;

    /**
     * source1 and source2 are filled only when their slot shows no picture; the picture branches
     * set just title and date there.
     */
    private TextView title1;
    private TextView source1;
    private TextView date1;
    private TextView title2;
    private TextView source2;
    private TextView date2;
    private TextView title3;
    private TextView source3;
    private TextView date3;
    private TextView title4;
    private TextView source4;
    private TextView date4;
    private TextView title5;
    private TextView source5;
    private TextView date5;
    private TextView title6;
    private TextView source6;
    private TextView date6;

    /**
     * Id of the tapped item, written by a click handler just before jumpToRead puts it in the
     * intent.
     */
    private String id;

    /**
     * Optional; when null, touch tracking still updates diff but reports nothing.
     */
    private OnMoveChangeListener mOnMoveChangeListener;

    /**
     * count picks the layout: only 1 to 4 inflate anything and bind the fields that buindData and
     * buildClick then use.
     */
    public NewsTemplateView(Context context, List<NewsData> list, int count) {
        super(context);
        mContext = context;
        NewsDataList = list;
        // Two pictures share the screen width: with a width of 720, (720 - 11) / 2 gives 354 in
        // integer division, minus 30 gives 324.
        imgWidth = (PeldetixData.getWidth() - 11) / 2 - 30;
        switch (count) {
        case 1:
            LayoutInflater.from(mContext).inflate(R.layout.news_template_item1,
                    this, true);
            initView1();
            break;

        case 2:
            LayoutInflater.from(mContext).inflate(R.layout.news_template_item2,
                    this, true);
            initView2();
            break;

        case 3:
            LayoutInflater.from(mContext).inflate(R.layout.news_template_item3,
                    this, true);
            initView3();
            break;

        case 4:
            LayoutInflater.from(mContext).inflate(R.layout.news_template_item4,
                    this, true);
            initView4();
            break;

        default:
            break;
        }
        // Must run after an initView method, because both calls dereference the bound view fields.
        buindData();
        buildClick();
    }

    /**
     * Binds every field from layout 1. The four initView methods differ only in the id prefix, so
     * each layout must define the same ids with matching view types, or findViewById returns null
     * or a cast fails.
     */
    private void initView1() {
        item1 = (LinearLayout) findViewById(R.id.news_template_item1_ll1);
        item2 = (LinearLayout) findViewById(R.id.news_template_item1_ll2);

        item3 = (RelativeLayout) findViewById(R.id.news_template_item1_ll3);
        item4 = (RelativeLayout) findViewById(R.id.news_template_item1_ll4);
        item5 = (RelativeLayout) findViewById(R.id.news_template_item1_ll5);
        item6 = (RelativeLayout) findViewById(R.id.news_template_item1_ll6);

        img1Ll = (LinearLayout) findViewById(R.id.news_template_item1_img1_ll);
        img2Ll = (LinearLayout) findViewById(R.id.news_template_item1_img2_ll);

        img1 = (DelayImageView) findViewById(R.id.news_template_item1_img1);
        img2 = (DelayImageView) findViewById(R.id.news_template_item1_img2);

        title1 = (TextView) findViewById(R.id.news_template_item1_title1);
        source1 = (TextView) findViewById(R.id.news_template_item1_source1);
        date1 = (TextView) findViewById(R.id.news_template_item1_date1);

        title2 = (TextView) findViewById(R.id.news_template_item1_title2);
        source2 = (TextView) findViewById(R.id.news_template_item1_source2);
        date2 = (TextView) findViewById(R.id.news_template_item1_date2);

        title3 = (TextView) findViewById(R.id.news_template_item1_title3);
        source3 = (TextView) findViewById(R.id.news_template_item1_source3);
        date3 = (TextView) findViewById(R.id.news_template_item1_date3);

        title4 = (TextView) findViewById(R.id.news_template_item1_title4);
        source4 = (TextView) findViewById(R.id.news_template_item1_source4);
        date4 = (TextView) findViewById(R.id.news_template_item1_date4);

        title5 = (TextView) findViewById(R.id.news_template_item1_title5);
        source5 = (TextView) findViewById(R.id.news_template_item1_source5);
        date5 = (TextView) findViewById(R.id.news_template_item1_date5);

        title6 = (TextView) findViewById(R.id.news_template_item1_title6);
        source6 = (TextView) findViewById(R.id.news_template_item1_source6);
        date6 = (TextView) findViewById(R.id.news_template_item1_date6);
    }

    /**
     * Same binding as initView1, with layout 2 ids.
     */
    private void initView2() {
        item1 = (LinearLayout) findViewById(R.id.news_template_item2_ll1);
        item2 = (LinearLayout) findViewById(R.id.news_template_item2_ll2);

        item3 = (RelativeLayout) findViewById(R.id.news_template_item2_ll3);
        item4 = (RelativeLayout) findViewById(R.id.news_template_item2_ll4);
        item5 = (RelativeLayout) findViewById(R.id.news_template_item2_ll5);
        item6 = (RelativeLayout) findViewById(R.id.news_template_item2_ll6);

        img1Ll = (LinearLayout) findViewById(R.id.news_template_item2_img1_ll);
        img2Ll = (LinearLayout) findViewById(R.id.news_template_item2_img2_ll);

        img1 = (DelayImageView) findViewById(R.id.news_template_item2_img1);
        img2 = (DelayImageView) findViewById(R.id.news_template_item2_img2);

        title1 = (TextView) findViewById(R.id.news_template_item2_title1);
        source1 = (TextView) findViewById(R.id.news_template_item2_source1);
        date1 = (TextView) findViewById(R.id.news_template_item2_date1);

        title2 = (TextView) findViewById(R.id.news_template_item2_title2);
        source2 = (TextView) findViewById(R.id.news_template_item2_source2);
        date2 = (TextView) findViewById(R.id.news_template_item2_date2);

        title3 = (TextView) findViewById(R.id.news_template_item2_title3);
        source3 = (TextView) findViewById(R.id.news_template_item2_source3);
        date3 = (TextView) findViewById(R.id.news_template_item2_date3);

        title4 = (TextView) findViewById(R.id.news_template_item2_title4);
        source4 = (TextView) findViewById(R.id.news_template_item2_source4);
        date4 = (TextView) findViewById(R.id.news_template_item2_date4);

        title5 = (TextView) findViewById(R.id.news_template_item2_title5);
        source5 = (TextView) findViewById(R.id.news_template_item2_source5);
        date5 = (TextView) findViewById(R.id.news_template_item2_date5);

        title6 = (TextView) findViewById(R.id.news_template_item2_title6);
        source6 = (TextView) findViewById(R.id.news_template_item2_source6);
        date6 = (TextView) findViewById(R.id.news_template_item2_date6);
    }

    /**
     * Same binding as initView1, with layout 3 ids.
     */
    private void initView3() {
        item1 = (LinearLayout) findViewById(R.id.news_template_item3_ll1);
        item2 = (LinearLayout) findViewById(R.id.news_template_item3_ll2);

        item3 = (RelativeLayout) findViewById(R.id.news_template_item3_ll3);
        item4 = (RelativeLayout) findViewById(R.id.news_template_item3_ll4);
        item5 = (RelativeLayout) findViewById(R.id.news_template_item3_ll5);
        item6 = (RelativeLayout) findViewById(R.id.news_template_item3_ll6);

        img1Ll = (LinearLayout) findViewById(R.id.news_template_item3_img1_ll);
        img2Ll = (LinearLayout) findViewById(R.id.news_template_item3_img2_ll);

        img1 = (DelayImageView) findViewById(R.id.news_template_item3_img1);
        img2 = (DelayImageView) findViewById(R.id.news_template_item3_img2);

        title1 = (TextView) findViewById(R.id.news_template_item3_title1);
        source1 = (TextView) findViewById(R.id.news_template_item3_source1);
        date1 = (TextView) findViewById(R.id.news_template_item3_date1);

        title2 = (TextView) findViewById(R.id.news_template_item3_title2);
        source2 = (TextView) findViewById(R.id.news_template_item3_source2);
        date2 = (TextView) findViewById(R.id.news_template_item3_date2);

        title3 = (TextView) findViewById(R.id.news_template_item3_title3);
        source3 = (TextView) findViewById(R.id.news_template_item3_source3);
        date3 = (TextView) findViewById(R.id.news_template_item3_date3);

        title4 = (TextView) findViewById(R.id.news_template_item3_title4);
        source4 = (TextView) findViewById(R.id.news_template_item3_source4);
        date4 = (TextView) findViewById(R.id.news_template_item3_date4);

        title5 = (TextView) findViewById(R.id.news_template_item3_title5);
        source5 = (TextView) findViewById(R.id.news_template_item3_source5);
        date5 = (TextView) findViewById(R.id.news_template_item3_date5);

        title6 = (TextView) findViewById(R.id.news_template_item3_title6);
        source6 = (TextView) findViewById(R.id.news_template_item3_source6);
        date6 = (TextView) findViewById(R.id.news_template_item3_date6);
    }

    /**
     * Same binding as initView1, with layout 4 ids.
     */
    private void initView4() {
        item1 = (LinearLayout) findViewById(R.id.news_template_item4_ll1);
        item2 = (LinearLayout) findViewById(R.id.news_template_item4_ll2);

        item3 = (RelativeLayout) findViewById(R.id.news_template_item4_ll3);
        item4 = (RelativeLayout) findViewById(R.id.news_template_item4_ll4);
        item5 = (RelativeLayout) findViewById(R.id.news_template_item4_ll5);
        item6 = (RelativeLayout) findViewById(R.id.news_template_item4_ll6);

        img1Ll = (LinearLayout) findViewById(R.id.news_template_item4_img1_ll);
        img2Ll = (LinearLayout) findViewById(R.id.news_template_item4_img2_ll);

        img1 = (DelayImageView) findViewById(R.id.news_template_item4_img1);
        img2 = (DelayImageView) findViewById(R.id.news_template_item4_img2);

        title1 = (TextView) findViewById(R.id.news_template_item4_title1);
        source1 = (TextView) findViewById(R.id.news_template_item4_source1);
        date1 = (TextView) findViewById(R.id.news_template_item4_date1);
        title2 = (TextView) findViewById(R.id.news_template_item4_title2);
        source2 = (TextView) findViewById(R.id.news_template_item4_source2);
        date2 = (TextView) findViewById(R.id.news_template_item4_date2);

        title3 = (TextView) findViewById(R.id.news_template_item4_title3);
        source3 = (TextView) findViewById(R.id.news_template_item4_source3);
        date3 = (TextView) findViewById(R.id.news_template_item4_date3);
        title4 = (TextView) findViewById(R.id.news_template_item4_title4);
        source4 = (TextView) findViewById(R.id.news_template_item4_source4);
        date4 = (TextView) findViewById(R.id.news_template_item4_date4);

        title5 = (TextView) findViewById(R.id.news_template_item4_title5);
        source5 = (TextView) findViewById(R.id.news_template_item4_source5);
        date5 = (TextView) findViewById(R.id.news_template_item4_date5);
        title6 = (TextView) findViewById(R.id.news_template_item4_title6);
        source6 = (TextView) findViewById(R.id.news_template_item4_source6);
        date6 = (TextView) findViewById(R.id.news_template_item4_date6);
    }

    /**
     * Fills the slots from NewsDataList: it collects the thumbnail positions and picks one of
     * three branches by how many there are. Picture items are removed from intAllList, so every
     * non-picture item is shown exactly once in the text slots.
     */
    private void buindData() {
        // Height follows a fixed 1.57 ratio: a width of 324 gives 324 / 1.57 = 206.4, truncated to
        // 206.
        img1.setSize(imgWidth, (int) (imgWidth / 1.57));
        img2.setSize(imgWidth, (int) (imgWidth / 1.57));

        // Placeholder background shown until loadImage finishes, or permanently if it fails.
        img1.setBg(R.drawable.default_img_bg);
        img2.setBg(R.drawable.default_img_bg);

        intAllList = new ArrayList<Integer>();
        imgList = new ArrayList<Integer>();
        // Reads positions 0 to 5 only; a list shorter than six throws IndexOutOfBoundsException
        // here.
        for (int i = 0; i < 6; i++) {
            intAllList.add(new Integer(i));
            String thumbnail = NewsDataList.get(i).thumbnail;
            // An item counts as having a picture when Utils.isEmpty reports its thumbnail as not
            // empty.
            if(!Utils.isEmpty(thumbnail)){
                imgList.add(i);
            }
        }

        // Only the first two thumbnail items get pictures; any further ones stay in intAllList and
        // appear as plain text rows.
        if (imgList.size() > 1) {
            index1 = imgList.get(0);
            index2 = imgList.get(1);

            img1.loadImage(mContext, null, NewsDataList.get(index1).thumbnail,
                    false, 1);
            img2.loadImage(mContext, null, NewsDataList.get(index2).thumbnail,
                    false, 1);

            title1.setText(NewsDataList.get(index1).title);
            date1.setText(NewsDataList.get(index1).date);

            title2.setText(NewsDataList.get(index2).title);
            date2.setText(NewsDataList.get(index2).date);

            // remove(int) deletes by position, and position equals value before any removal.
            // Example with imgList [1, 4]: removing position 1 gives [0, 2, 3, 4, 5]. Removing
            // position 3 then drops the 4, leaving [0, 2, 3, 5] for slots 3 to 6.
            intAllList.remove(index1);
            // index2 lies after index1, so it has shifted down by one
            intAllList.remove(index2 - 1);

            title3.setText(NewsDataList.get(intAllList.get(0)).title);
            source3.setText(NewsDataList.get(intAllList.get(0)).source);
            date3.setText(NewsDataList.get(intAllList.get(0)).date);

            title4.setText(NewsDataList.get(intAllList.get(1)).title);
            source4.setText(NewsDataList.get(intAllList.get(1)).source);
            date4.setText(NewsDataList.get(intAllList.get(1)).date);

            title5.setText(NewsDataList.get(intAllList.get(2)).title);
            source5.setText(NewsDataList.get(intAllList.get(2)).source);
            date5.setText(NewsDataList.get(intAllList.get(2)).date);

            title6.setText(NewsDataList.get(intAllList.get(3)).title);
            source6.setText(NewsDataList.get(intAllList.get(3)).source);
            date6.setText(NewsDataList.get(intAllList.get(3)).date);
        } else if (imgList.size() == 1) {
            index1 = imgList.get(0);
            index2 = 0;

            img1.loadImage(mContext, null, NewsDataList.get(index1).thumbnail,
                    false, 1);

            title1.setText(NewsDataList.get(index1).title);
            date1.setText(NewsDataList.get(index1).date);

            img2Ll.setVisibility(View.GONE);

            intAllList.remove(index1);
            // With no picture beside it, the title is enlarged to 20sp, the unit
            // setTextSize(float) uses.
            title2.setTextSize(20);
            title2.setText(NewsDataList.get(intAllList.get(0)).title);
            source2.setText(NewsDataList.get(intAllList.get(0)).source);
            date2.setText(NewsDataList.get(intAllList.get(0)).date);

            title3.setText(NewsDataList.get(intAllList.get(1)).title);
            source3.setText(NewsDataList.get(intAllList.get(1)).source);
            date3.setText(NewsDataList.get(intAllList.get(1)).date);

            title4.setText(NewsDataList.get(intAllList.get(2)).title);
            source4.setText(NewsDataList.get(intAllList.get(2)).source);
            date4.setText(NewsDataList.get(intAllList.get(2)).date);

            title5.setText(NewsDataList.get(intAllList.get(3)).title);
            source5.setText(NewsDataList.get(intAllList.get(3)).source);
            date5.setText(NewsDataList.get(intAllList.get(3)).date);

            title6.setText(NewsDataList.get(intAllList.get(4)).title);
            source6.setText(NewsDataList.get(intAllList.get(4)).source);
            date6.setText(NewsDataList.get(intAllList.get(4)).date);
        } else {
            index1 = 0;
            index2 = 0;

            img1Ll.setVisibility(View.GONE);
            img2Ll.setVisibility(View.GONE);

            title1.setTextSize(20);
            title2.setTextSize(20);

            title1.setText(NewsDataList.get(intAllList.get(0)).title);
            source1.setText(NewsDataList.get(intAllList.get(0)).source);
            date1.setText(NewsDataList.get(intAllList.get(0)).date);

            title2.setText(NewsDataList.get(intAllList.get(1)).title);
            source2.setText(NewsDataList.get(intAllList.get(1)).source);
            date2.setText(NewsDataList.get(intAllList.get(1)).date);

            title3.setText(NewsDataList.get(intAllList.get(2)).title);
            source3.setText(NewsDataList.get(intAllList.get(2)).source);
            date3.setText(NewsDataList.get(intAllList.get(2)).date);

            title4.setText(NewsDataList.get(intAllList.get(3)).title);
            source4.setText(NewsDataList.get(intAllList.get(3)).source);
            date4.setText(NewsDataList.get(intAllList.get(3)).date);

            title5.setText(NewsDataList.get(intAllList.get(4)).title);
            source5.setText(NewsDataList.get(intAllList.get(4)).source);
            date5.setText(NewsDataList.get(intAllList.get(4)).date);

            title6.setText(NewsDataList.get(intAllList.get(5)).title);
            source6.setText(NewsDataList.get(intAllList.get(5)).source);
            date6.setText(NewsDataList.get(intAllList.get(5)).date);
        }
    }

    /**
     * Each handler recomputes which item its slot shows with the same three-way branch on
     * imgList.size() as buindData. The handlers read fields only at tap time, so they reflect the
     * state buindData left.
     */
    private void buildClick() {
        item1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps are dropped while NewsTemplateActivity.isShowing is set or when the last
                // gesture moved 50 pixels or more horizontally. diff is updated in
                // onInterceptTouchEvent on ACTION_UP, before the child's click fires.
                if (!NewsTemplateActivity.isShowing && diff > -50
                        && diff < 50) {
                    if (imgList.size() > 1) {
                        // With one or more pictures, slot 1 always holds the first picture item at
                        // index1.
                        id = NewsDataList.get(index1).id;
                    } else if (imgList.size() == 1) {
                        id = NewsDataList.get(index1).id;
                    } else {
                        id = NewsDataList.get(intAllList.get(0)).id;
                    }
                    jumpToRead();
                }
            }
        });

        item2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!NewsTemplateActivity.isShowing && diff > -50
                        && diff < 50) {
                    if (imgList.size() > 1) {
                        // Slot 2 holds the second picture item only when at least two thumbnails
                        // exist; otherwise it shows the next text item.
                        id = NewsDataList.get(index2).id;
                    } else if (imgList.size() == 1) {
                        id = NewsDataList.get(intAllList.get(0)).id;
                    } else {
                        id = NewsDataList.get(intAllList.get(1)).id;
                    }
                    jumpToRead();
                }
            }
        });

        item3.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!NewsTemplateActivity.isShowing && diff > -50
                        && diff < 50) {
                    if (imgList.size() > 1) {
                        // Text rows shift by one position in intAllList per missing picture: row 3
                        // uses entry 0, 1 or 2 for two, one or no pictures.
                        id = NewsDataList.get(intAllList.get(0)).id;
                    } else if (imgList.size() == 1) {
                        id = NewsDataList.get(intAllList.get(1)).id;
                    } else {
                        id = NewsDataList.get(intAllList.get(2)).id;
                    }
                    jumpToRead();
                }
            }
        });

        item4.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!NewsTemplateActivity.isShowing && diff > -50
                        && diff < 50) {
                    if (imgList.size() > 1) {
                        id = NewsDataList.get(intAllList.get(1)).id;
                    } else if (imgList.size() == 1) {
                        id = NewsDataList.get(intAllList.get(2)).id;
                    } else {
                        id = NewsDataList.get(intAllList.get(3)).id;
                    }
                    jumpToRead();
                }
            }
        });

        item5.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!NewsTemplateActivity.isShowing && diff > -50
                        && diff < 50) {
                    if (imgList.size() > 1) {
                        id = NewsDataList.get(intAllList.get(2)).id;
                    } else if (imgList.size() == 1) {
                        id = NewsDataList.get(intAllList.get(3)).id;
                    } else {
                        id = NewsDataList.get(intAllList.get(4)).id;
                    }
                    jumpToRead();
                }
            }
        });

        item6.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!NewsTemplateActivity.isShowing && diff > -50
                        && diff < 50) {
                    if (imgList.size() > 1) {
                        id = NewsDataList.get(intAllList.get(3)).id;
                    } else if (imgList.size() == 1) {
                        id = NewsDataList.get(intAllList.get(4)).id;
                    } else {
                        id = NewsDataList.get(intAllList.get(5)).id;
                    }
                    jumpToRead();
                }
            }
        });
    }

    /**
     * Opens NewsReadActivity with the chosen id and a "model" value of 0 in the extras. It then
     * swaps the transition animation, which requires mContext to be an Activity, or the cast
     * throws ClassCastException.
     */
    protected void jumpToRead() {
        Intent intent = new Intent();
        Bundle sendData = new Bundle();
        sendData.putString("id", id);
        sendData.putInt("model", 0);
        intent.putExtras(sendData);
        intent.setClass(mContext, NewsReadActivity.class);
        mContext.startActivity(intent);
        ((Activity) mContext).overridePendingTransition(R.anim.push_right_in,
                R.anim.push_left_out);
    }

    /**
     * Records gesture start and end without taking the touch stream, so child rows still get their
     * own events. ACTION_MOVE and ACTION_CANCEL fall through untouched, so a cancelled gesture
     * leaves the previous diff in place.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            stratX = ev.getX();
            if (mOnMoveChangeListener != null) {
                mOnMoveChangeListener.onStartTrackingTouch(this);
            }
            break;

        case MotionEvent.ACTION_UP:
            stopX = ev.getX();
            // Example: down at X 300 and up at X 220 give diff -80, which blocks the tap and is
            // reported as a leftward move of 80.
            diff = (int) (stopX - stratX);
            if (mOnMoveChangeListener != null) {
                mOnMoveChangeListener.onStopTrackingTouch(this, diff);
            }
            break;

        default:
            break;
        }
        // Returning false keeps this view from intercepting, so its children still receive the
        // events.
        return false;
    }

    /**
     * Replaces any previous listener; passing null turns reporting off.
     */
    public void setOnMoveChangeListener(
            OnMoveChangeListener mOnMoveChangeListener) {
        this.mOnMoveChangeListener = mOnMoveChangeListener;
    }

    /**
     * Callbacks fired from onInterceptTouchEvent: the first on each ACTION_DOWN, the second on
     * each ACTION_UP with the signed horizontal distance.
     */
    public interface OnMoveChangeListener {
        public void onStartTrackingTouch(NewsTemplateView v);

        public void onStopTrackingTouch(NewsTemplateView v, int distance);
    }

    /**
     * Only calls System.gc(), which the VM may treat as a hint; no fields or views are cleared
     * here.
     */
    public void destroy() {
        System.gc();
    }
}
