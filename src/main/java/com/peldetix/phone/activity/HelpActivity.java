/*
 * Shows a swipeable series of help images, with the group picked by the integer "state" extra: 1
 * news, 2 newspaper, 3 atlas, 4 vote, 5 collect. Each drawable is wrapped in a HelpItemView,
 * collected in pageViews and served to the ViewPager by GuidePageAdapter. When there is more than
 * one page, a row of TextView indicators is built and GuidePageChangeListener highlights and
 * numbers the selected one. The drawables are kept in fields so onDestroy can detach their
 * callbacks.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peldetix.phone.widget.HelpItemView;

import java.util.ArrayList;

public class HelpActivity extends BaseActivity {

    private ViewPager viewPager;
    private LinearLayout circleFlow;
    private ArrayList<HelpItemView> pageViews;
    private TextView[] textViews;
    private int num;
    private Drawable helpNews1, helpNews2, helpNews3, helpNews4, helpNews5;
    private Drawable helpNewspaper1, helpNewspaper2, helpNewspaper3;
    private Drawable helpAtlas1, helpAtlas2;
    private Drawable helpVote;
    private Drawable helpCollect;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        Bundle bundle = this.getIntent().getExtras();
        // A state outside 1 to 5 matches no case, so pageViews stays empty and the pager gets zero
        // pages.
        int state = bundle.getInt("state");
        viewPager = (ViewPager) findViewById(R.id.help_view_pages);
        circleFlow = (LinearLayout) findViewById(R.id.help_circle_flow_indicator_ll);
        pageViews = new ArrayList<HelpItemView>();

        switch (state) {
        case 1:
            // If loading runs out of memory, the failing drawable and those after it stay null and
            // are passed to HelpItemView as they are.
            try {
                helpNews1 = getResources().getDrawable(R.drawable.help_news1);
                helpNews2 = getResources().getDrawable(R.drawable.help_news2);
                helpNews3 = getResources().getDrawable(R.drawable.help_news3);
                helpNews4 = getResources().getDrawable(R.drawable.help_news4);
                helpNews5 = getResources().getDrawable(R.drawable.help_news5);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            HelpItemView newsHelp1 = new HelpItemView(this, helpNews1);
            HelpItemView newsHelp2 = new HelpItemView(this, helpNews2);
            HelpItemView newsHelp3 = new HelpItemView(this, helpNews3);
            HelpItemView newsHelp4 = new HelpItemView(this, helpNews4);
            HelpItemView newsHelp5 = new HelpItemView(this, helpNews5);

            pageViews.add(newsHelp1);
            pageViews.add(newsHelp2);
            pageViews.add(newsHelp3);
            pageViews.add(newsHelp4);
            pageViews.add(newsHelp5);
            break;
        case 2:
            try {
                helpNewspaper1 = getResources().getDrawable(
                        R.drawable.help_newspaper1);
                helpNewspaper2 = getResources().getDrawable(
                        R.drawable.help_newspaper2);
                helpNewspaper3 = getResources().getDrawable(
                        R.drawable.help_newspaper3);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            HelpItemView newspaperHelp1 = new HelpItemView(this,
                    helpNewspaper1);
            HelpItemView newspaperHelp2 = new HelpItemView(this,
                    helpNewspaper2);
            HelpItemView newspaperHelp3 = new HelpItemView(this,
                    helpNewspaper3);
            pageViews.add(newspaperHelp1);
            pageViews.add(newspaperHelp2);
            pageViews.add(newspaperHelp3);
            break;
        case 3:
            try {
                helpAtlas1 = getResources().getDrawable(R.drawable.help_atlas1);
                helpAtlas2 = getResources().getDrawable(R.drawable.help_atlas2);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            HelpItemView atlasHelp1 = new HelpItemView(this, helpAtlas1);
            HelpItemView atlasHelp2 = new HelpItemView(this, helpAtlas2);
            pageViews.add(atlasHelp1);
            pageViews.add(atlasHelp2);
            break;
        case 4:
            try {
                helpVote = getResources().getDrawable(R.drawable.help_vote);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            HelpItemView voteHelp = new HelpItemView(this, helpVote);
            pageViews.add(voteHelp);
            break;
        case 5:
            try {
                helpCollect = getResources().getDrawable(R.drawable.help_collect);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            HelpItemView collectHelp = new HelpItemView(this, helpCollect);
            pageViews.add(collectHelp);
            break;
        }

        // num is the page count; GuidePageAdapter.getCount returns it.
        num = pageViews.size();
        viewPager.setAdapter(new GuidePageAdapter(this));
        // Indicators are built only for two or more pages. With a single page textViews stays null
        // and no page listener is set, so onPageSelected never reads it.
        if (num > 1) {
            textViews = new TextView[num];

            for (int i = 0; i < num; i++) {
                TextView textView = new TextView(getApplicationContext());
                textView.setPadding(0, 0, 0, 1);
                // Each indicator is 30 by 20 pixels, with a 1 pixel bottom padding to centre the
                // number.
                textView.setLayoutParams(new LinearLayout.LayoutParams(30, 20));
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(10.0f);
                textView.setTextColor(Color.WHITE);
                textViews[i] = textView;

                // Page 1 starts selected, so the first indicator gets the focused background and
                // the text "1"; the rest start blank.
                if (i == 0) {
                    textViews[i]
                            .setBackgroundResource(R.drawable.page_indicator_focused);
                    textViews[i].setText(String.valueOf(1));
                } else {
                    textViews[i].setBackgroundResource(R.drawable.page_indicator);
                    textViews[i].setText(null);
                }

                circleFlow.addView(textViews[i]);
            }
            viewPager.setOnPageChangeListener(new GuidePageChangeListener());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the help with a bottom-in, top-out transition. The method returns false for
        // every key, back included.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.push_bottom_in,
                    R.anim.push_top_out);
        }
        return false;
    }

    @Override
    public void onResume() {
        // 百度统计
        StatService.onResume(this);
        super.onResume();
    }

    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Only the drawables of the selected group were loaded, so each field is null-checked
        // before its callback is cleared to release the view it points to.
        if (helpNews1 != null) {
            helpNews1.setCallback(null);
        }
        if (helpNews2 != null) {
            helpNews2.setCallback(null);
        }
        if (helpNews3 != null) {
            helpNews3.setCallback(null);
        }
        if (helpNews4 != null) {
            helpNews4.setCallback(null);
        }
        if (helpNews5 != null) {
            helpNews5.setCallback(null);
        }

        if (helpNewspaper1 != null) {
            helpNewspaper1.setCallback(null);
        }
        if (helpNewspaper2 != null) {
            helpNewspaper2.setCallback(null);
        }
        if (helpNewspaper3 != null) {
            helpNewspaper3.setCallback(null);
        }
        if (helpAtlas1 != null) {
            helpAtlas1.setCallback(null);
        }
        if (helpAtlas2 != null) {
            helpAtlas2.setCallback(null);
        }
        if (helpVote != null) {
            helpVote.setCallback(null);
        }
        if (helpCollect != null) {
            helpCollect.setCallback(null);
        }
        super.onDestroy();
    }

    /**
     * Serves the prebuilt views in pageViews. isViewFromObject compares identity because
     * instantiateItem returns the view itself as the key.
     */
    private class GuidePageAdapter extends PagerAdapter {
        private Context context;

        public GuidePageAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return num;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        /**
         * POSITION_NONE makes the pager rebuild every page whenever notifyDataSetChanged is
         * called.
         */
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pageViews.get(position));
            return pageViews.get(position);
        }

        /**
         * Nothing is saved or restored; the pages are rebuilt from the intent each time onCreate
         * runs.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void finishUpdate(View container) {
        }
    }

    private class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        /**
         * Highlights the indicator at position, showing its one-based number, and clears every
         * other indicator. Example with 3 pages and position 2: the third indicator is focused and
         * shows "3", and the first two are blank.
         */
        @Override
        public void onPageSelected(int position) {
            for (int i = 0; i < textViews.length; i++) {
                if (i == position) {
                    textViews[position]
                            .setBackgroundResource(R.drawable.page_indicator_focused);
                    textViews[position].setText(String
                            .valueOf(position + 1));
                } else {
                    textViews[i]
                            .setBackgroundResource(R.drawable.page_indicator);
                    textViews[i].setText(null);
                }
            }
        }
    }

}
