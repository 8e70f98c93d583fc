/*
 * Bottom-bar taps reach onNavigationItemSelected, which matches the tapped item's id name to a
 * lowercased Section and switches the TabController to that Section's ordinal, the same position
 * SectionPagerAdapter uses to build each fragment. Coupon geofences are set up through a chain:
 * requestLocation leads to loadCoupons, whose response calls registerGeofences, and a location
 * failure still loads coupons, just without a distance order. The games response fills gamesUrl,
 * which the games tab reads only when its fragment is built, and can move the bar to the games
 * tab. OpenSectionEvent posts reach this screen only between onResume and onPause, while it is
 * registered on the EventBus.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.screens.CouponsFragment;
import app.screens.DownloadsFragment;
import app.screens.GamesFragment;
import app.screens.HomeFragment;
import app.screens.NewsFragment;

import app.core.AuthSession;
import app.core.EventBus;
import app.core.GeofenceManager;
import app.core.LocationHelper;
import app.core.PreferenceStore;

import com.solreto.models.Coupon;
import com.solreto.models.CouponLocation;
import com.solreto.models.Games;
import com.solreto.network.CouponApi;
import com.solreto.network.GameApi;
import com.solreto.network.RestClient;
import com.solreto.services.AutomaticDeleteService;
import com.solreto.services.MigrationService;
import com.solreto.services.RegisterPushTokenService;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.vocediferrara.R;

import app.events.OpenSectionEvent;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Callback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import navigation.TabAdapter;
import navigation.TabController;

import com.squareup.otto.Subscribe;

/**
 * Hosts one tab per Section value under a bottom navigation bar, loads the games link and coupon
 * list at start, and registers coupon geofences when a location is known.
 */
public class MainActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener,
		BottomNavigationView.OnNavigationItemReselectedListener {

	/**
	 * Used only on a fresh start in onCreate, both as the first tab and as the first bar
	 * selection.
	 */
	private static final Section defaultSection = Section.PUBLICATIONS;
	private TabController tabController;
	private BottomNavigationView bottomNavigation;
	/**
	 * Both calls are kept so that a new request, or a lifecycle callback, can cancel the pending
	 * one.
	 */
	private Call gamesCall;
	private Call couponsCall;

	/**
	 * Stays null until a successful games response arrives; onResume uses that null to decide
	 * whether to fetch the link again.
	 */
	private String gamesUrl = null;

	/**
	 * The page count and tags both come from Section, so adding a constant also needs a matching
	 * case in getItem.
	 */
	private class SectionPagerAdapter implements TabAdapter {
		@Override
		public int getCount() {
			return Section.values().length;
		}

		// getItem is called to instantiate the fragment for the given page.
		@Override
		public Fragment getItem(int position) {
			// Positions are Section ordinals, so each case must stay in step with the enum's
			// declaration order.
			switch (position) {
				case 0:
					return new KioskFragment();
				case 1:
					return new NewsFragment();
				case 2:
					return new DownloadsFragment();
				case 3:
					return HomeFragment.newInstance(MainActivity.this);
				case 4:
					// gamesUrl is read when this fragment is built, so a tab built before the
					// games response arrives gets whatever AuthSession.buildUrl makes of null.
					return GamesFragment.newInstance(AuthSession.buildUrl(MainActivity.this, gamesUrl));
				case 5:
					return CouponsFragment.newInstance(getString(R.string.service_host) +
							"/api/v4/web/coupons.html");
			}
			// Reached only for positions outside 0 to 5.
			return null;
		}

		@Override
		public String getTag(int position) {
			// The tag is the constant's name, for example "GAMES" for position 4.
			return Section.values()[position].toString();
		}
	}

	public enum Section {
		PUBLICATIONS, NEWS, DOWNLOADS, HOMEPAGE, GAMES, COUPONS
	}

	/**
	 * Clears the earlier geofences, gathers every location of every coupon, sorts them by distance
	 * when a location is known, and registers at most the first 99.
	 */
	private void registerGeofences(List coupons, final Location userLocation) {
		GeofenceManager geofenceManager = GeofenceManager.getInstance(this);
		// Removing first keeps geofences from an earlier coupon list from staying active alongside
		// the new ones.
		geofenceManager.removeGeofences(geofenceManager.getPendingIntent(MainActivity.this));

		List<CouponLocation> locations = new ArrayList<>();

		for (Coupon coupon : (List<Coupon>) coupons) {
			for (CouponLocation location : coupon.getLocations()) {
				// The location objects themselves are changed; coupon 12 with location 3 gets the
				// reference id "12/3".
				location.setReferenceId(coupon.getId() + "/" + location.getId());
				locations.add(location);
			}
		}

		// With no user location the list keeps the server's order, so the 99 kept are simply the
		// first 99 in the response.
		if (userLocation != null) {
			Collections.sort(locations, (o1, o2) -> compareDistance(userLocation, o1, o2));
		}

		List geofences = new ArrayList();
		// With 150 locations only indexes 0 to 98 are used, which are the 99 nearest when the list
		// was sorted.
		for (int i = 0; i < Math.min(99, locations.size()); i++) {
			geofences.add(geofenceManager.buildGeofence(locations.get(i).getReferenceId(),
					locations.get(i).getLatitude().doubleValue(),
					locations.get(i).getLongitude().doubleValue()));
		}

		geofenceManager.addGeofences(this, geofences);
	}

	public static Intent createIntent(Context context) {
		return new Intent(context, MainActivity.class);
	}

	/**
	 * For GAMES this looks up an id resource named "games"; getIdentifier gives 0 when no such id
	 * exists, and getResourceId gives -1 on an exception, so both are skipped.
	 */
	private void selectTabByName(Section section) {
		int id = getResourceId(section.toString().toLowerCase());
		if (id > 0 && bottomNavigation != null) {
			// Selecting through the bar fires the item-selected listener set in onCreate, so the
			// tab and the bar stay in step.
			bottomNavigation.setSelectedItemId(id);
		}
	}

	/**
	 * Sorts nearest first. A location 200 m away against one 1500 m away gives a negative result,
	 * so the 200 m one comes first.
	 */
	private static int compareDistance(Location location, CouponLocation o1, CouponLocation o2) {
		return Float.compare(LocationHelper.distanceMeters(o1.getLatitude().doubleValue(),
				o1.getLongitude().doubleValue(), location.getLatitude(), location.getLongitude()),
				LocationHelper.distanceMeters(o2.getLatitude().doubleValue(),
				o2.getLongitude().doubleValue(), location.getLatitude(), location.getLongitude()));
	}

	/**
	 * A failed location lookup still loads and registers coupons, only in response order.
	 */
	private void onLocationError(Exception e) {
		loadCoupons(null);
	}

	/**
	 * The success path hands the location on, so loadCoupons can sort by distance.
	 */
	private void requestLocation() {
		GeofenceManager.getInstance(this);
		LocationHelper.getInstance(this).getLocationTask(this)
				.addOnSuccessListener(location -> loadCoupons((Location) location))
				.addOnFailureListener(this::onLocationError);
	}

	/**
	 * Cancels any pending games call before sending a new one. A failure is ignored; a successful
	 * body stores the link and, when the game is promoted, selects the games tab.
	 */
	private void loadGames() {
		if (gamesCall != null) {
			gamesCall.cancel();
		}
		gamesCall = RestClient.createService(GameApi.class).getGames();
		gamesCall.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, Throwable t) {
			}

			@Override
			public void onResponse(Call call, Response response) {
				if (response.isSuccessful() && response.body() != null) {
					Games games = (Games) response.body();
					gamesUrl = games.getUrl();
					if (games.isPromoted()) {
						selectTabByName(Section.GAMES);
					}
				}
			}
		});
	}

	/**
	 * userLocation is captured for the response and may be null, in which case the locations are
	 * not sorted.
	 */
	private void loadCoupons(final Location userLocation) {
		if (couponsCall != null) {
			couponsCall.cancel();
		}
		couponsCall = RestClient.createService(CouponApi.class).getCoupons();
		couponsCall.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, Throwable t) {

			}

			@Override
			public void onResponse(Call call, Response response) {
				// An empty list never reaches registerGeofences, so the geofences registered
				// earlier are not removed.
				if (response.isSuccessful() && response.body() != null && ((List) response.body()).size() > 0) {
					List coupons = (List) response.body();
					MainActivity.this.registerGeofences(coupons, userLocation);
				}
			}
		});
	}

	private void showSubscriptions() {
		SubscriptionDialogFragment.newInstance(null).show(getSupportFragmentManager(), "subscriptions");
	}

	/**
	 * Only PUBLICATIONS and DOWNLOADS have a bar item mapped here; every other section returns
	 * without changing anything.
	 */
	private void setSelectedSection(Section section) {
		int id;
		switch (section) {
			default:
				return;
			case PUBLICATIONS:
				id = R.id.publications;
				break;
			case DOWNLOADS:
				id = R.id.downloads;
				break;
		}
		bottomNavigation.setSelectedItemId(id);
	}

	/**
	 * The ordinal is the tab position, the same index SectionPagerAdapter.getItem switches on.
	 */
	private void updateTab(Section section, boolean forceScrollToTop) {
		tabController.switchTab(section.ordinal(), forceScrollToTop);
	}

	@Override
	public void onNavigationItemReselected(MenuItem item) {
		if (item.getItemId() == getResourceId("homepage")) {
			updateTab(Section.HOMEPAGE, true);
		} else if (item.getItemId() == getResourceId("games")) {
			updateTab(Section.GAMES, true);
		} else if (item.getItemId() == getResourceId("coupons")) {
			updateTab(Section.COUPONS, false);
		}
	}

	/**
	 * Resolves an "id" resource by name in this package. The result is 0 when the name is unknown
	 * and -1 only if the lookup throws.
	 */
	public int getResourceId(final String resourceName) {
		int id = -1;
		try {
			id = getResources().getIdentifier(resourceName, "id", getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	@Subscribe
	public void onScreenChangeEvent(OpenSectionEvent screenChangeEvent) {
		setSelectedSection(screenChangeEvent.getSection());
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		for (Section section : Section.values()) {
			// Menu item ids must be named after the lowercased Section constants for a tap to
			// reach a tab.
			if (item.getItemId() == getResourceId(section.toString().toLowerCase())) {
				updateTab(section, false);
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The controller is created and restored before any tab is chosen, so a recreated activity
		// keeps the tab it had.
		tabController = new TabController(getSupportFragmentManager(), new SectionPagerAdapter(), R.id.content);
		tabController.restoreInstanceState(savedInstanceState);

		bottomNavigation = findViewById(R.id.bottom_navigation);
		bottomNavigation.setOnNavigationItemSelectedListener(this);
		bottomNavigation.setOnNavigationItemReselectedListener(this);

		// On recreation the restored controller state decides the tab, so the default is applied
		// only on a fresh start.
		if (savedInstanceState == null) {
			// The current tab is set directly only when homepage_url is empty, but the bar
			// selection is set to the default in both cases.
			if (getString(R.string.homepage_url).isEmpty()) {
				tabController.setCurrentTab(defaultSection.ordinal());
			}
			setSelectedSection(defaultSection);
		}

		// These services are started on every onCreate, including each recreation.
		startService(new Intent(this, RegisterPushTokenService.class));

		// Automatic Delete
		startService(new Intent(this, AutomaticDeleteService.class));

		//Migration Service

		if (!PreferenceStore.isMigrationDone(this)) {
			startService(new Intent(this, MigrationService.class));
		}

		//Tutorial
		if (!PreferenceStore.isTutorialShown(this))
			startActivity(TutorialActivity.createIntent(this));

		//Games
		if (getResources().getBoolean(R.bool.enable_games)) {
			loadGames();
		}

		// Geofencing needs all three conditions: the coupons flag, a logged-in session and coupon
		// notifications enabled.
		if (getResources().getBoolean(R.bool.enable_coupons) && AuthSession.isLoggedIn(this)) {
			if (PreferenceStore.isCouponsNotificationsEnabled(this))
				requestLocation();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent startIntent = null;
		int id = item.getItemId();
		if (id == R.id.settings) {
			startIntent = new Intent(this, SettingsActivity.class);
			startActivity(startIntent);
		} else if (id == R.id.search) {
			// What search opens depends on the visible tab: on the coupons tab a logged-in user
			// gets coupon search and anyone else gets login; every other tab gets the general
			// search.
			if (tabController.getCurrentFragment() instanceof CouponsFragment) {
				if (AuthSession.isLoggedIn(this))
					startIntent = CouponSearchActivity.newIntent(this);
				else
					startIntent = LoginActivity.newIntent(this);
			} else {
				startIntent = SearchActivity.createIntent(this);
			}

			startActivity(startIntent);
			// The fade applies to whichever of the search or login screens was just started.
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		} else if (id == R.id.subscriptions) {
			showSubscriptions();
		} else if (id == R.id.qr_code_button_kiosk) {
			startIntent = ScannerActivity.createIntent(this);
			startActivity(startIntent);
		} else if (id == R.id.message_button_kiosk) {
			startIntent = MessageItemActivity.createIntent(this);
			startActivity(startIntent);
		}
		// Every item, handled here or not, also goes to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The coupon call only registers geofences, so a pause, such as the tutorial opening over
		// this screen, lets it finish.
		if (couponsCall != null) {
			couponsCall.cancel();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// A pending games call is cancelled here, as its answer may switch tabs, and asked again
		// in onResume until the link has come.
		if (gamesCall != null) {
			gamesCall.cancel();
		}

		// This pairs with the register call in onResume, so bus events arrive only while the
		// screen is in the foreground.
		EventBus.unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		EventBus.register(this);

		// A call cancelled by onPause before it answered is sent again, but only while the link is
		// still missing; a call that failed rather than being cancelled is not retried here.
		if (gamesCall != null && gamesCall.isCanceled() && gamesUrl == null) {
			loadGames();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This writes the state that restoreInstanceState reads back in onCreate.
		tabController.saveInstanceState(outState);
	}
}
