/*
 * Share screen with one pager page per platform title. initViews gives each page a copy of its
 * title's text, makes a tap on a title move the pager to that page, and moves the slider whenever
 * the pager changes page. The four title views, the pager and the slider must all be bound before
 * initViews runs. The share button opens the share dialog.
 */
package base.client.app.activity;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.jalsaro.tulingx.model.ShareDialog;

/**
 * Share screen: a page for each platform, picked by its title or by paging, with the slider under
 * the picked title; share offers the share text.
 */
public class ShareNewActivity extends AppCompatActivity {
    protected TextView iosTitle;
    protected TextView androidTitle;
    protected TextView windowsTitle;
    protected TextView macTitle;
    protected View platformSlider;
    protected ViewPager platformViewPager;
    protected ImageView backButton;
    protected Button shareButton;

    protected void onBackClick() {
        finish();
    }

    protected void onShareClick() {
        new ShareDialog(this).show("");
    }

    protected void initViews() {
        // Array order is page order: iOS is page 0 and Mac is page 3, and taps, pages and slider
        // offsets all use these indexes.
        final TextView[] titles = {iosTitle, androidTitle, windowsTitle, macTitle};
        platformViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page is the view that instantiateItem returns, so comparing identity is
                // enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView page = new TextView(ShareNewActivity.this);
                // The text is copied once, when the page is built. A later change to a title does
                // not reach a page that already exists.
                page.setText(titles[position].getText());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        for (int i = 0; i < titles.length; i++) {
            // A final copy of i for the listener, so each title jumps to its own page.
            final int page = i;
            titles[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    platformViewPager.setCurrentItem(page);
                }
            });
        }
        platformViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Moves the slider by whole slider widths: with a 100px slider, page 2 gives an
                // offset of 200px. The slider's width must be a fixed size, because MATCH_PARENT
                // (-1) or WRAP_CONTENT (-2) would move it to the left.
                platformSlider.setTranslationX(position * platformSlider.getLayoutParams().width);
            }
        });
    }
}
