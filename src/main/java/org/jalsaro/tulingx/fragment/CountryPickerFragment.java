/*
 * Shows a list of countries in a dialog, loaded from the host activity or from AccountService, and
 * turns a tap into a server switch. Every path casts mContext to TulingxMainActivity, so the host
 * must be that activity. A tap first checks the premium gate. It then hands the item and its flag
 * resource to the listener, applies and saves the server, and shows the loading view for three
 * seconds when the selected country changes. selectCurrentCountry runs after the adapter is set,
 * so it can scroll to the preselected code.
 */
package org.jalsaro.tulingx.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;
import java.util.Locale;

import org.jalsaro.tulingx.R;
import org.jalsaro.tulingx.activity.TulingxMainActivity;
import org.jalsaro.tulingx.model.AccountService;
import org.jalsaro.tulingx.model.CountryAdapter;
import org.jalsaro.tulingx.model.CountryItem;
import org.jalsaro.tulingx.model.OnCountrySelectListener;
import org.jalsaro.tulingx.view.LoadingView;
import org.jalsaro.tulingx.view.ToastUtils;

public class CountryPickerFragment extends AppCompatDialogFragment
{
	/**
	 * Host activity. It is cast to TulingxMainActivity wherever it is used and is read again on
	 * every tap.
	 */
	private Context                mContext;
	private ListView               listView;
	private OnCountrySelectListener listener;
	private LoadingView            loadingView;

	/**
	 * Country code to scroll to once the list is shown. Null skips the search.
	 */
	private String selectedCountryCode;
	private boolean        showFlags;
	/**
	 * When true, the list holds premium servers and taps are refused until the host reports it is
	 * ready to connect.
	 */
	private boolean        premiumOnly = false;
	private List<CountryItem>            countries;
	/**
	 * Set by startLoading and cleared by stopLoading.
	 */
	private boolean                      loading    = false;

	public CountryPickerFragment(Context context, OnCountrySelectListener listener, boolean premium)
	{
		this(context, listener, premium, null, false);
	}

	public CountryPickerFragment(Context context, OnCountrySelectListener listener, boolean premium, String selectedCountryCode, boolean showFlag) {
		this.listener = listener;
		this.selectedCountryCode = selectedCountryCode;
		this.showFlags = showFlag;
		this.mContext = context;
		this.premiumOnly = premium;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.country_picker, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// The host list is used only when getConnectionState() returns -1, this page is not
		// premium-only and the host has a list. Every other case reads from AccountService.
		if (-1 == ((TulingxMainActivity)mContext).getConnectionState() && !premiumOnly) {
			countries = ((TulingxMainActivity)mContext).getServerList(premiumOnly);
			if (countries == null) countries = AccountService.getCountries(premiumOnly);
		} else {
			countries = AccountService.getCountries(premiumOnly);
		}

		listView = (ListView) view.findViewById(R.id.country_picker_listview);
		loadingView = (LoadingView) view.findViewById(R.id.loadingView);
		CountryAdapter ca = new CountryAdapter(getContext(), countries, showFlags, premiumOnly);
		listView.setAdapter(ca);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Premium pages reject taps with a hint toast until the host is ready. Free pages
				// go straight to selection.
				if (premiumOnly && !((TulingxMainActivity)mContext).isReadyToConnect()) {
					ToastUtils.show(mContext.getApplicationContext(),
									mContext.getResources().getString(R.string.premium_subscription_start_hint)
					);
				} else {
					CountryItem item = countries.get(position);

					// A tap does nothing when the item is already the current server, or when the
					// host has a current flag view.
					if (!item.getId().equals(((TulingxMainActivity)mContext).getCurrentServer().getId()) && ((TulingxMainActivity)mContext).getCurrentFlagView() == null) {
						AccountService.setCountryCode(item.getCountryCode());

						// The flag is looked up by name from the lower-cased code, so an item with
						// code "DE" resolves "de_flag".
						listener.onCountrySelected(
								item,
								AccountService.getResourceByName(
										getContext(),
										item.getCountryCode().toLowerCase(Locale.ENGLISH) + "_flag"
								)
						);

						if (mContext != null && listView.getAdapter() != null) {
							((TulingxMainActivity)mContext).applyServer(item);
							((TulingxMainActivity)mContext).setPreferFastest(premiumOnly);
							refreshList();
						}

						// The id is saved even when the adapter check above fails.
						AccountService.saveServerId(mContext, item.getId());
						// Only a change of selected country starts the loading view. A runnable
						// posted to this thread's Handler hides it 3000 ms later.
						if (!((TulingxMainActivity)mContext).getSelectedCountry().equals(item.getId())) {
							startLoading();
							// hide the loading indicator after a fixed delay
							Handler handler = new Handler();
							Runnable r = new Runnable() {
								@Override
								public void run() {
									stopLoading();
								}
							};
							handler.postDelayed(r, 3000);
							((TulingxMainActivity) mContext).setSelectedCountry(item.getId());
						}
					}
				}
			}
		});
		selectCurrentCountry();
	}

	private void selectCurrentCountry() {
		if(selectedCountryCode != null) {
			for (int i = 0; i < listView.getCount(); i++) {
				// Codes are compared case-insensitively and the scan does not stop at a match, so
				// when codes repeat, the last match is the one selected.
				if (((CountryItem) listView.getItemAtPosition(i)).getCountryCode().toLowerCase().equals(selectedCountryCode.toLowerCase())) {
					listView.setSelection(i);
				}
			}
		}
	}

	/**
	 * Redraws the rows from the same countries list. The list itself is not reloaded.
	 */
	public void refreshList() {
		((CountryAdapter)listView.getAdapter()).notifyDataSetChanged();
	}

	public void startLoading() {
		loading = true;
		loadingView.setVisibility(View.VISIBLE);
	}

	public void stopLoading() {
		loadingView.setVisibility(View.GONE);
		loading = false;
	}

}
