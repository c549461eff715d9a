/*
 * Shows the pages of one illustrated paper issue one at a time in a ViewFlipper, with a seek bar,
 * back and next buttons and drag gestures for moving between pages. onCreate registers this
 * activity with FiguresPaperReceiver as a NotifyView. When the paper arrives, excuteView stores it
 * and showData sizes the seek bar and shows the page named by currentJson. Page moves from the
 * buttons, drags and seek bar go through stopBar, which updates currentIndex and the button
 * images, then calls showPlateView to add the new page view to the flipper. Tapping a hotspot
 * records positions on the shared paper and opens FiguresReadActivity. The catalog button opens
 * FiguresCreadActivity and finishes this one.
 */
package com.peldetix.phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.baidu.mobstat.StatService;
import com.peldetix.phone.data.FiguresPaper;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.db.DatabaseService;
import com.peldetix.phone.widget.HotspotImageView;
import com.peldetix.phone.widget.MyWebView;
import com.utils.FiguresPaperReceiver;
import com.utils.MemoryUtils;
import com.utils.NotifyView;

import java.io.File;
import java.util.List;

/**
 * 画报版面阅读页面
 */
public class FiguresVreadActivity extends BaseActivity implements
        GestureDetector.OnGestureListener, NotifyView<FiguresPaper> {

    /**
     * Page file name shown first; getPlateView compares it with each PageData.page and shows the
     * first match.
     */
    private String currentJson = "v1.json";

    private ViewFlipper readFlipper;

    private int currentPlateItem;// 当前版面在版面列表中的位置
    private int currentWebItem;// 当前文章在文章列表中的位置

    private int mTouchSlop;

    private int currentIndex = 0; // 表示当前progressbar的position
    private boolean nextEnabled = true; // 标志位，判断下一个按钮是否可用
    private boolean lastEnabled = true; // 标志位，判断上一个按钮是否可用
    private boolean barEnabled = true;// 标志位，判断progressBar是否可用
    /**
     * Set while stopBar applies a page change and cleared at its end; a call that finds it set
     * returns without doing anything.
     */
    private Boolean lock = false;
    /**
     * Set while the catalog button starts FiguresCreadActivity, so a second tap in that window
     * returns early.
     */
    private Boolean catalogLock = false;

    private TextView plateName;
    private ImageView titleBack;
    private ImageView readBack;
    private ImageView readNext;
    private ImageView readCatalog;
    private SeekBar progressBar;
    private List<FiguresPaper.PageData> pageDatas;// 每期报纸的所有版面
    private List<FiguresPaper.ArticleData> articleDatas;// 每期的所有文章
    private HotspotImageView mHotspotImageView;// 版面的view
    private MyWebView webView;// 文章的view

    private String pageDir;
    private String newsDir; // 文章所在目录
    private String thumbnailDir;
    private String id;
    private String issue;

    private PopupWindow mPopupWindow;
    private TextView progress_text;

    private int pageNumber;
    private int articleNumber;

    /**
     * Starts at 0, which equals neither PLATE nor WEB, so moveLeft and moveRight do nothing until
     * getPlateView sets the plate state. The switches there use the literals 1 and 2, which match
     * PLATE and WEB.
     */
    private int STATEVIEW = 0;// 当前显示状态
    private int PLATE = 1;// 版面状态
    private int WEB = 2; // 文章阅读状态
    private String currentWebUrl;//当前文章的链接

    private FiguresPaper figuresPaper;
    private File file;
    private DatabaseService mDatabaseService;
    private GestureDetector detector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.figures_plate_content);
        readFlipper = (ViewFlipper) findViewById(R.id.read_viewflipper);
        plateName = (TextView) findViewById(R.id.figures_plate_name);
        readBack = (ImageView) findViewById(R.id.figures_hotspot_back);
        // The disabled back image matches the starting currentIndex of 0; stopBar swaps it once
        // the index moves off 0.
        readBack.setImageResource(R.drawable.figures_plate_back_disable);

        readNext = (ImageView) findViewById(R.id.figures_hotspot_next);

        readCatalog = (ImageView) findViewById(R.id.figures_catalog_btn);

        progressBar = (SeekBar) findViewById(R.id.figures_plate_bottom_progress);
        mDatabaseService = new DatabaseService(getApplicationContext());
        detector = new GestureDetector(this);
        // Minimum drag distance in pixels; addImgView treats a drag no longer than this as a tap.
        mTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop();

        id = PeldetixData.getId();
        issue = PeldetixData.getIssue();

        readBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                moveLeft();
            }
        });

        readNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                moveRight();
            }
        });

        // The bar stays at 0 and disabled until setBarMax enables it after the paper has loaded.
        progressBar.setProgress(0);
        progressBar.setEnabled(false);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private int startProgress = -1;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                // Released at the page shown, stopBar adds nothing and the page stays.
                if (progress == currentIndex) {
                    return;
                }
                // showPlateView appends the new page after the one on screen, so showNext is
                // needed to bring it into view.
                stopBar(seekBar, progress);
                readFlipper.showNext();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                startProgress = seekBar.getProgress();
                // Builds the page-label popup before the drag starts, so onProgressChanged has a
                // popup to fill.
                initPopWindow();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {

                // onProgressChanged can also fire from setProgress in showPlateViewOnBar, without
                // a drag, so the popup is created here if it does not exist yet.
                if (mPopupWindow == null) {
                    initPopWindow();
                }
                // Shows the version label of the page under the thumb, 70 px in from the
                // bottom-left corner; the bar position indexes pageDatas directly.
                progress_text.setText(pageDatas.get(progress).version);
                mPopupWindow.showAtLocation(
                        (View) findViewById(R.id.figures_plate_bottom_progress),
                        Gravity.LEFT | Gravity.BOTTOM, 70, 70);

            }
        });

        titleBack = (ImageView) findViewById(R.id.figures_plate_title_back);
        titleBack.setClickable(true);
        titleBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        readCatalog.setVisibility(View.VISIBLE);
        readCatalog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                synchronized (catalogLock) {
                    if (catalogLock) {
                        return;
                    }
                    catalogLock = true;
                    // Hides the button while the catalog is launched; it is shown again after the
                    // synchronized block.
                    readCatalog.setVisibility(View.INVISIBLE);
                    // 打开目录页面

                    Intent cread = new Intent(getApplicationContext(),
                            FiguresCreadActivity.class);
                    cread.putExtra("paperData", figuresPaper);
                    // An activity started from the application context needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    cread.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(cread);
                }
                // After the catalog starts, the flag and button are reset and this activity
                // finishes, so the catalog takes its place.
                catalogLock = false;
                readCatalog.setVisibility(View.VISIBLE);
                finish();
            }
        });
        FiguresPaperReceiver receiver = new FiguresPaperReceiver(this);
        // Once loaded, the paper comes back through excuteView.
        receiver.loadData();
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

    /**
     * 移动ViewFlipper中的Item，并同步进度条
     * 
     * @param index
     *            View集合中对应的View index
     */
    private void showPlateViewOnBar(int index) {
        // setProgress can trigger onProgressChanged, which shows the popup; stopBar dismisses it
        // once the page is shown.
        if (progressBar != null) {
            progressBar.setProgress(index);
        }
        stopBar(progressBar, index);
    }

    /**
     * Moves the reader to page progress. It does nothing if progress already equals currentIndex,
     * or if another change holds lock. Example with 5 pages: progress 4 enables back and disables
     * next; progress 0 does the reverse. It finishes by dismissing the page popup.
     */
    private void stopBar(SeekBar seekBar, int progress) {
        if (currentIndex != progress) {
            synchronized (lock) {
                if (lock) {
                    return;
                }
                lock = true;
                if (progress > 1) {
                    lastEnabled = true;
                }
                if (barEnabled) {
                    progressBar.setEnabled(true);
                }
                // 1. 变换滑动Item的索引
                currentIndex = progress;
                // 2. 设置前后Button中的图片
                if (currentIndex == 0) {
                    readBack.setImageResource(R.drawable.figures_plate_back_disable);
                    readBack.setClickable(false);
                } else {
                    readBack.setImageResource(R.drawable.figures_plate_back);
                    readBack.setClickable(true);
                }
                // The last valid index is pageDatas.size() - 1.
                if (currentIndex == pageDatas.size() - 1) {
                    readNext.setImageResource(R.drawable.figures_plate_next_disable);
                    readNext.setClickable(false);
                } else {
                    readNext.setImageResource(R.drawable.figures_plate_next);
                    readNext.setClickable(true);
                }
                // 3. 显示对应的版面Item View
                showPlateView(currentIndex);
                lock = false;
            }
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        }
    }

    /**
     * 设置progressBar最大值
     * 
     * @param max
     *            设置progressbar的最大值
     */
    private void setBarMax(int max) {
        // max is the page count minus one, so bar positions 0..max map onto indexes into
        // pageDatas. Example: 8 pages give max 7.
        progressBar.setEnabled(true);
        progressBar.setMax(max);
    }

    /**
     * Copies the paper's fields into the activity and parses the page and article counts;
     * Integer.valueOf throws NumberFormatException if either is not numeric. pageDatas and
     * articleDatas are read from the figuresPaper field, so excuteView must store the paper there
     * before calling this. Articles are loaded from pageDir, since newsDir is given the same
     * value.
     */
    private void showData(FiguresPaper paper) {
        id = paper.id;
        PeldetixData.setId(id);
        issue = paper.issue;
        pageDir = paper.pageDir;
        newsDir = paper.pageDir;
        thumbnailDir = paper.thumbnailDir;
        pageNumber = Integer.valueOf(paper.pageNumber);
        articleNumber = Integer.valueOf(paper.articleNumber);
        pageDatas = figuresPaper.pageDatas;
        articleDatas = figuresPaper.articleDatas;
        int pageLength = 0;
        if (pageDatas != null) {
            pageLength = pageDatas.size();
        }

        setBarMax(pageLength - 1);
        getPlateView(currentJson);
    }

    /**
     * Clears the flipper and enters plate state. currentWebItem is reset to -1, so the next
     * showWebView call always adds a view. It then shows the first page whose page field equals
     * currentJson; if no page matches, the flipper stays empty.
     */
    public void getPlateView(String currentJson) {
        readFlipper.setPadding(0, 0, 0, 0);
        deleteView();
        if (STATEVIEW != PLATE) {
            STATEVIEW = PLATE;
            currentWebItem = -1;
        }
        int plateSize = pageDatas.size();
        for (int m = 0; m < plateSize; m++) {
            if (currentJson.equals(pageDatas.get(m).page)) {
                showPlateView(m);
                break;
            }
        }
    }

    /**
     * 每翻一页做一次调用,也就是指显示ViewFlipper中固定页面
     * 
     * @param index
     *            跳转到制定页面
     */
    private void showPlateView(int index) {

        // Keeps at most two children in the flipper. For example, with [A, B] child A is unbound
        // and removed and C is added, giving [B, C]; with a single child [A] nothing is removed
        // and B is appended.
        plateName.setText(pageDatas.get(index).version);
        currentPlateItem = index;
        if (readFlipper.getChildCount() > 1) {
            MemoryUtils.unbindViewReferences(readFlipper.getChildAt(0));
            readFlipper.removeViewAt(0);
        }
        // The new view is always added last, so callers that move between pages call showNext
        // afterwards.
        readFlipper.addView(addImgView(pageDatas.get(currentPlateItem).page),
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT));

        if (progressBar != null) {
            progressBar.setEnabled(true);
        }

    }

    /**
     * Builds the view for one page image. A hotspot tap opens the article through jumpToWebView.
     * When a drag is released, a move within mTouchSlop shows all hotspots. A positive move past
     * it goes to the previous page, and a negative one goes to the next. Example with slop 16:
     * move 30 goes to the previous page, move -30 to the next, and move 10 shows the hotspots.
     */
    private View addImgView(final String url) {
        mHotspotImageView = new HotspotImageView(this);
        mHotspotImageView.setData(id, pageDir, url);
        mHotspotImageView.setOnHotClickListener(new HotspotImageView.OnHotClickListener() {

            @Override
            public void onClick(HotspotImageView mHotspotImageView, String url) {
                jumpToWebView(url);

            }
        });
        mHotspotImageView.setOnMoveChangeListener(new HotspotImageView.OnMoveChangeListener() {

            @Override
            public void onStopTrackingTouch(HotspotImageView mHotspotImageView,
                    int move) {
                if (Math.abs(move) <= mTouchSlop) {
                    mHotspotImageView.showAllHotspot();
                } else if (move > mTouchSlop) {
                    moveLeft();
                } else if (move < -mTouchSlop) {
                    moveRight();
                }
            }

            @Override
            public void onStartTrackingTouch(HotspotImageView mHotspotImageView) {
            }

        });

        return mHotspotImageView;
    }

    /**
     * remove all view flipper child's view
     * 
     */
    private void deleteView() {
        // Resets and unbinds the page view before it is dropped, so the old page's references are
        // released.
        if (mHotspotImageView != null) {
            mHotspotImageView.reset();
            MemoryUtils.unbindViewReferences(mHotspotImageView);
            mHotspotImageView = null;
        }
        readFlipper.removeAllViews();
        int count = readFlipper.getChildCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                MemoryUtils.unbindViewReferences(readFlipper.getChildAt(0));
                readFlipper.removeViewAt(count - i - 1);
            }

        }
    }

    /**
     * 点击左移 <read_viewflipper show former view in two states>
     */
    private void moveLeft() {
        // In plate state this steps to currentPlateItem - 1 and moves the seek bar with it. In
        // article state it steps to currentWebItem - 1. At the first item it does nothing.
        switch (STATEVIEW) {
        case 1: // plate state
            if (currentPlateItem > 0) {
                int index = currentPlateItem - 1;
                showPlateViewOnBar(index);
                readFlipper.showNext();
            }
            break;
        case 2: // article state
            if (currentWebItem > 0) { // 这一步只是判断，文章到顶点，不能再前移
                int index = currentWebItem - 1;
                showWebView(index);
                readFlipper.showNext();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Sets the title to the article's version and trims the flipper to one child. The article view
     * is added only when index differs from currentWebItem, so asking for the article already
     * current adds nothing.
     */
    private void showWebView(int index) {

        plateName.setText(articleDatas.get(index).version);
        if (index < 1) {
        } else if (index > articleDatas.size() - 2) {
        } else if (index >= 1) {
        } else if (index <= articleDatas.size()) {
        }
        if (readFlipper.getChildCount() > 1) {
            MemoryUtils.unbindViewReferences(readFlipper.getChildAt(0));
            readFlipper.removeViewAt(0);
        }
        if (index != currentWebItem) {
            currentWebItem = index;
            currentWebUrl = articleDatas.get(index).article;

            readFlipper.addView(addWebView(currentWebUrl),
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.FILL_PARENT));

        }

    }

    /**
     * The touch listener returns false, so every touch still goes on to the web view's own
     * handling.
     */
    private View addWebView(String webUrl) {
        webView = new MyWebView(this);
        webView.setData(this, id, newsDir, webUrl);
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        return webView;
    }

    /**
     * 点击右移 <read_viewflipper show next view in two states>
     */
    private void moveRight() {
        // Mirrors moveLeft: it steps forward by one and stops at the last page or article.
        switch (STATEVIEW) {
        case 1: // plate state
            if (currentPlateItem < pageDatas.size() - 1) {
                int index = currentPlateItem + 1;
                showPlateViewOnBar(index);
                readFlipper.showNext();
            }
            break;
        case 2: // article state
            if (currentWebItem < articleDatas.size() - 1) { // 这一步只是判断，文章到顶点，不能再后移
                int index = currentWebItem + 1;
                showWebView(index);
                readFlipper.showNext();
            }
            break;
        default:
            break;
        }
    }

    private void getWebView(String url) {
        readFlipper.setPadding(0, 15, 0, 0);
        deleteView();
        int count = readFlipper.getChildCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                MemoryUtils.unbindViewReferences(readFlipper.getChildAt(0));
                readFlipper.removeViewAt(0);
            }
        }
        STATEVIEW = WEB;
        int webSize = articleDatas.size();
        for (int m = 0; m < webSize; m++) {
            if (url.equals(articleDatas.get(m).article)) {
                showWebView(m);
                break;
            }
        }
    }

    /**
     * Writes the current plate index, and the index of the tapped article within that plate's
     * article list, onto the shared paper. It then hands the paper over through
     * PeldetixData.setPaper and opens FiguresReadActivity. If no article on the plate matches url,
     * articlePosition keeps whatever value it had before. CLEAR_TOP brings back an existing reader
     * instance in the task instead of stacking a new one on top.
     */
    protected void jumpToWebView(String url) {
        FiguresPaper figuresPaper = this.figuresPaper;
        figuresPaper.platePosition = currentPlateItem;
        List<FiguresPaper.ArticleData> articleDatas = figuresPaper.pageDatas
                .get(currentPlateItem).articleDatas;

        for (int i = 0; i < articleDatas.size(); i++) {
            if (articleDatas.get(i).article.equals(url)) {
                figuresPaper.articlePosition = i;
                break;
            }
        }
        PeldetixData.setPaper(figuresPaper);
        Intent read = new Intent(getApplicationContext(),
                FiguresReadActivity.class);
        read.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(read);
    }

    /**
     * Every GestureDetector callback here returns false or does nothing, so the detector consumes
     * no events; page moves come from HotspotImageView's move listener.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {

        return false;
    }

    /**
     * The popup and progress_text are created together, only once, so progress_text is set
     * whenever mPopupWindow is.
     */
    private void initPopWindow() {
        if (mPopupWindow == null) {
            View page_popunwindwow = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.figures_progress_popwin, null);
            mPopupWindow = new PopupWindow(page_popunwindwow,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            progress_text = (TextView) page_popunwindwow
                    .findViewById(R.id.pop_text);
        }
    }

    /**
     * A null paper puts an error image in the flipper and leaves the seek bar disabled. Otherwise
     * the field is set before showData, which reads it.
     */
    @Override
    public void excuteView(FiguresPaper paper) {
        if (paper == null) {
            ImageView view = new ImageView(this);
            view.setImageResource(R.drawable.error);
            readFlipper.addView(view);
        } else {
            figuresPaper = paper;
            showData(paper);
        }
    }

}
