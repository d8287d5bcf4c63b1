/*
 * Hosts country pickers in a ViewPager inside a dialog, with two tab titles and a slider bar that
 * mark the current page. onViewCreated builds the page list and hands it to a
 * FragmentPagerAdapter. On each page change it moves the slider, enlarges the matching title and
 * refreshes that page's list. Only the free-server picker is added, and with a single page the
 * titles and slider are hidden.
 */
package org.jalsaro.tulingx.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;

import org.jalsaro.tulingx.R;
import org.jalsaro.tulingx.model.OnCountrySelectListener;

public class CountryWrapperFragment extends AppCompatDialogFragment {
	private OnCountrySelectListener listener;
	private String selectedCountryCode;
	private boolean showFlags;
	/**
	 * Width of the slider, taken from its layout params. Each page index moves the slider by this
	 * many pixels.
	 */
	private   int                          slideWidth;
	private   int                          offset = 0;
	private ArrayList<Fragment> pages;
	private ViewPager viewPager;
	private int currentPage;
	private View slider;
	private int slideStep;
	private TextView freeTitle;
	private TextView fasterTitle;
	private Activity activity;

	public CountryWrapperFragment(Activity context, OnCountrySelectListener listener) {
		this(context, listener, null, false);
	}

	public CountryWrapperFragment(Activity context, OnCountrySelectListener listener, String selectedCountryCode, boolean showFlag) {
		this.listener = listener;
		this.selectedCountryCode = selectedCountryCode;
		this.showFlags = showFlag;
		this.activity = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.country_wrapper_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		freeTitle = (TextView) view.findViewById(R.id.title_free);
		fasterTitle = (TextView) view.findViewById(R.id.title_faster);

		slider = view.findViewById(R.id.country_slider);
		// This runs before slideWidth is read, so the first call translates by 0 and only sets the
		// title scales.
		animateSlider(0);
		pages = new ArrayList<>();

		pages.add(new CountryPickerFragment(getActivity(), listener, false));// list of free servers

		slideWidth = slider.getLayoutParams().width;
		// With a slider width of 200, offset is (100 - 200) / 2 = -50 and slideStep is -100 + 200
		// = 100.
		offset = (slideWidth / 2 - slideWidth) / 2;
		slideStep = offset * 2 + slideWidth;
		currentPage = 0;

		viewPager = (ViewPager) view.findViewById(R.id.country_viewpager);
		// The adapter serves the fragments already held in pages, so each picker instance is
		// created once here and not in getItem.
		viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public Fragment getItem(int position) {
				return pages.get(position);
			}
		});

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				float translationOffset = slideWidth * position + positionOffsetPixels / pages.size();
			}

			@Override
			public void onPageSelected(int position) {
				// The cast requires every page to be a CountryPickerFragment.
				animateSlider(position);
				((CountryPickerFragment) pages.get(position)).refreshList();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		fasterTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(1);
			}
		});

		freeTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(0);
			}
		});

		// With one page there is nothing to switch to, so the tab titles and slider are removed
		// from the layout.
		if (1 == pages.size()) {
			fasterTitle.setVisibility(View.GONE);
			freeTitle.setVisibility(View.GONE);
			slider.setVisibility(View.GONE);
		}
	}

	private void animateSlider(int page) {
		// Start and end X are equal, so the slider jumps to slideWidth * page and fillAfter keeps
		// it there. Page 1 with a width of 200 sits at x = 200.
		Animation anim = new TranslateAnimation(
				slideWidth * (page), slideWidth * (page), 0, 0
		);
		currentPage = page;
		anim.setFillAfter(true);
		anim.setDuration(300);
		slider.startAnimation(anim);

		// The chosen title grows to 1.5x over 200 ms while the other returns to 1.0x. Pages other
		// than 0 and 1 change only the slider.
		if (page == 0) {
			ViewPropertyAnimator.animate(freeTitle).scaleX(1.5f).setDuration(200);
			ViewPropertyAnimator.animate(freeTitle).scaleY(1.5f).setDuration(200);
			ViewPropertyAnimator.animate(fasterTitle).scaleX(1.0f).setDuration(200);
			ViewPropertyAnimator.animate(fasterTitle).scaleY(1.0f).setDuration(200);
		} else if(page == 1) {
			ViewPropertyAnimator.animate(fasterTitle).scaleX(1.5f).setDuration(200);
			ViewPropertyAnimator.animate(fasterTitle).scaleY(1.5f).setDuration(200);
			ViewPropertyAnimator.animate(freeTitle).scaleX(1.0f).setDuration(200);
			ViewPropertyAnimator.animate(freeTitle).scaleY(1.0f).setDuration(200);
		}
	}
}
