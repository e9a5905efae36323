/*
 * Hosts the main screen. With no stored user it shows the register dialog; otherwise it sets the
 * layout, loads the background, starts the service and adds the home fragment. The wide layout has
 * linear_layout_main_w1024 with a side menu container, while the narrow layout swaps fragments in
 * the main container. The home fragment is the first back-stack entry, so a count of 1 means only
 * home is shown, and that count gates the options menu, back handling and finishing. The
 * background choice lives in default SharedPreferences as "background path" (a file) or
 * "background id" (a resource), and a stored path wins.
 */
package com.milera.twain;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.milera.twain.messaging.FilePathResolver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;

public class MainActivity extends Activity implements MainCallbacks,
		RegisterDialogListener {
	private boolean optionsMenuEnabled;

	/**
	 * Picks a FilePathResolver strategy by API level: the resolver below Honeycomb, the loader
	 * below KitKat, and the document URI from KitKat on.
	 */
	private String resolveImagePath(Intent data) {
		String filePath;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			filePath = FilePathResolver.getPathFromResolver(this,
					data.getData());
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			filePath = FilePathResolver.getPathFromLoader(this, data.getData());
		else
			filePath = FilePathResolver.getPathFromDocumentUri(this,
					data.getData());
		return filePath;
	}

	/**
	 * The path is cleared so loadBackground falls through to the resource id branch.
	 */
	private void saveBackgroundId(int drawableId) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("background id", drawableId);
		editor.putString("background path", null);
		editor.commit();
	}

	/**
	 * Shows one menu fragment above home. Any open menu entry is popped first, so at most one sits
	 * on top of the home entry.
	 */
	private void showFragment(Fragment fragment, String tag) {
		LinearLayout wideContainer = findViewById(R.id.linear_layout_main_w1024);
		FragmentManager fm = getFragmentManager();
		int count = fm.getBackStackEntryCount();
		if (count > 1)
			fm.popBackStackImmediate();
		FragmentTransaction ft = fm.beginTransaction();
		// The wide layout adds the fragment to the side container and widens the weight sum to 3.
		// The narrow layout replaces the main container.
		if (wideContainer != null) {
			wideContainer.setWeightSum(3.0f);
			findViewById(R.id.fragment_menu_container)
					.setVisibility(View.VISIBLE);
			ft.add(R.id.fragment_menu_container, fragment, tag);
		} else
			ft.replace(R.id.fragment_main_container, fragment, tag);
		// The entry is named with the fragment tag, which popBackStackAndShow relies on to find
		// the fragment again.
		ft.addToBackStack(tag).commit();
	}

	private void saveBackgroundPath(String filePath, int drawableId) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(this).edit();
		editor.putString("background path", filePath);
		editor.putInt("background id", drawableId);
		editor.commit();
	}

	/**
	 * After the activity is recreated, re-shows the top menu fragment in the container that
	 * matches the new layout; isWide says whether the old layout was wide. Narrow now and wide
	 * before: the fragment moves into the main container. Narrow both times: nothing is done. Wide
	 * now: it is always re-added to the side container, which is made visible.
	 */
	private void popBackStackAndShow(boolean isWide) {
		FragmentManager fm = getFragmentManager();
		int count = fm.getBackStackEntryCount();
		if (count > 1) {
			LinearLayout wideContainer = findViewById(R.id.linear_layout_main_w1024);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			if (wideContainer == null) {
				if (isWide) {
					// The entry name equals the fragment tag because showFragment uses the same
					// value for both.
					String entryName = fm.getBackStackEntryAt(count - 1)
							.getName();
					Fragment fragment = fm.findFragmentByTag(entryName);
					fm.popBackStackImmediate();
					ft.replace(R.id.fragment_main_container, fragment,
							entryName);
					ft.addToBackStack(entryName).commit();
				}
			} else {
				wideContainer.setWeightSum(3.0f);
				findViewById(R.id.fragment_menu_container)
						.setVisibility(View.VISIBLE);
				String entryName = fm.getBackStackEntryAt(count - 1).getName();
				Fragment fragment = fm.findFragmentByTag(entryName);
				fm.popBackStackImmediate();
				ft.add(R.id.fragment_menu_container, fragment, entryName);
				ft.addToBackStack(entryName).commit();
			}
		}
	}

	/**
	 * Home is put on the back stack too, which makes a count of 1 mean home alone.
	 */
	private void addHomeFragment() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		String fragmentTag = new ComponentName(this, HomeFragment.class)
				.getShortClassName();
		ft.add(R.id.fragment_main_container, new HomeFragment(), fragmentTag);
		ft.addToBackStack(fragmentTag);
		ft.commit();
	}

	private void resetBackground() {
		// A null path with id 0 makes loadBackground clear the background.
		saveBackgroundPath(null, 0);
		loadBackground();
		setOptionsEnabled(true);
	}

	private void pickImageFromGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// Request code 2 is handled by the gallery branch of onActivityResult.
		startActivityForResult(intent, 2);
	}

	/**
	 * A memory class of 64 gives 64 * 1024 * 250 = 16,384,000 bytes.
	 */
	private int computeGifCacheSize() {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// About a quarter of the memory class, in bytes
		return am.getMemoryClass() * 1024 * 250;
	}

	private void loadBackground() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		String bgPath = sp.getString("background path", null);
		LinearLayout layout = getBackgroundLayout();

		// A file path ending in "gif" is decoded as an animated drawable. On IOException the error
		// is only logged and the background is left as it was.
		if (bgPath != null)
			try {
				if (bgPath.endsWith("gif")) {
					layout.setBackground(new AnimatedGifDrawable(this,
							new File(bgPath), computeGifCacheSize()));
				} else
					layout.setBackground(Drawable.createFromPath(bgPath));
			} catch (IOException e) {
				e.printStackTrace();
			}
		else {
			int drawableId = sp.getInt("background id", 0);
			// Id 0 clears the background. A resource whose entry name starts with "gif" is read as
			// a raw stream through a 32768-byte buffer.
			if (drawableId == 0)
				layout.setBackgroundResource(0);
			else
				try {
					String drawableName = getResources()
							.getResourceEntryName(drawableId);
					if (drawableName.startsWith("gif"))
						layout.setBackground(new AnimatedGifDrawable(this,
								new BufferedInputStream(getResources()
										.openRawResource(drawableId), 32768),
								computeGifCacheSize()));
					else
						layout.setBackgroundResource(drawableId);
				} catch (Resources.NotFoundException nfe) {
					nfe.printStackTrace();
				}
		}
	}

	/**
	 * Returns the wide root if it exists, otherwise the main container; backgrounds are drawn on
	 * this view.
	 */
	private LinearLayout getBackgroundLayout() {
		LinearLayout layout = findViewById(R.id.linear_layout_main_w1024);
		if (layout == null)
			layout = findViewById(R.id.fragment_main_container);
		return layout;
	}

	private void setFrenchLocale() {
        // The native language is the default language tag, and the foreign language is fixed to
        // "fr-FR".
        LanguageUtils.setNativeLanguage(this, LanguageUtils.getDefaultLanguageTag());
		LanguageUtils.setForeignLanguage(this, "fr-FR");
	}

	@Override
	public void showBlacklist() {
		showFragment(new BlacklistFragment(), new ComponentName(this,
				BlacklistFragment.class).getShortClassName());
	}

	@Override
	public void onRegister(String email, String username, String bearName, String password) {
		// Stores the new user first. Preference defaults are applied without rereading, so values
		// already set are kept.
		TimeZoneDatabase tzdb = new TimeZoneDatabase(this);
		tzdb.open();
		tzdb.insertUser(username, bearName, email, password);
		tzdb.close();
		PreferenceManager.setDefaultValues(this, R.xml.setting_preferences,
				false);
		setFrenchLocale();

		// The service starts with "speak intro" so it flags the introduction.
		Intent intent = new Intent(this, EnTwainService.class);
		intent.putExtra("speak intro", true);
		startService(intent);

		// The layout is only inflated here, because onCreate skips it for unregistered users.
		setContentView(R.layout.activity_main);
		addHomeFragment();
	}

	public void setOptionsEnabled(boolean onOff) {
		optionsMenuEnabled = onOff;
		// Invalidating the menu makes onCreateOptionsMenu run again with the new flag.
		invalidateOptionsMenu();
	}

	void startBackgroundAnimation() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		String bgPath = sp.getString("background path", null);
		int drawableId = sp.getInt("background id", 0);
		// && binds tighter than ||. The check passes for a nonzero resource id whose name starts
		// with "gif", or for a path ending in "gif", which are the cases where loadBackground sets
		// an AnimatedGifDrawable.
		if (drawableId != 0
				&& getResources().getResourceEntryName(drawableId).startsWith("gif")
				|| bgPath != null && bgPath.endsWith("gif")) {
			AnimatedGifDrawable background = (AnimatedGifDrawable) getBackgroundLayout()
					.getBackground();
			if (background != null) {
				background.setOneShot(false);
				background.setVisible(true, true);
				background.start();
			}
		}
	}

	void stopBackgroundAnimation() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		String bgPath = sp.getString("background path", null);
		int drawableId = sp.getInt("background id", 0);
		if (drawableId != 0
				&& getResources().getResourceEntryName(drawableId).startsWith("gif")
				|| bgPath != null && bgPath.endsWith("gif")) {
			AnimatedGifDrawable background = (AnimatedGifDrawable) getBackgroundLayout()
					.getBackground();
			if (background != null) {
				// Hiding the drawable and selecting frame 0 leaves the first frame showing.
				background.setVisible(false, true);
				background.selectDrawable(0);
			}
		}
	}

	@Override
	public void onRegisterCancelled() {
		finish();
	}

	@Override
	public void enableOptions() {
		setOptionsEnabled(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK)
			return;
		// Request 1 comes from SelectBackgroundActivity as a "picId" extra, and 0 is ignored.
		// Request 2 is the gallery pick, stored as a path with id 0.
		if (data != null)
			switch (requestCode) {
			case 1:
				int drawableId = data.getIntExtra("picId", 0);
				if (drawableId != 0) {
					saveBackgroundId(drawableId);
					loadBackground();
				}
				break;
			case 2: // select from phone
				String filePath = resolveImagePath(data);
				saveBackgroundPath(filePath, 0);
				loadBackground();
				break;
			}
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getFragmentManager();
		int count = fm.getBackStackEntryCount();
		// A count above 1 means a menu fragment is open. An open SettingsFragment first sends its
		// account update.
		if (count > 1) {
			SettingsFragment sf = (SettingsFragment) fm
					.findFragmentByTag(new ComponentName(this,
							SettingsFragment.class).getShortClassName());
			if (sf != null)
				sf.sendAccountUpdate();

			LinearLayout wideContainer = findViewById(R.id.linear_layout_main_w1024);
			// The wide layout shrinks back to weight 2, hides the side container and tells home
			// the menu has closed.
			if (wideContainer != null) {
				HomeFragment f = (HomeFragment) fm.findFragmentByTag(new ComponentName(this,
                        HomeFragment.class).getShortClassName());
				f.onMenuClosedWide();
				wideContainer.setWeightSum(2.0f);
				findViewById(R.id.fragment_menu_container)
						.setVisibility(View.GONE);
			}
			setOptionsEnabled(true);
		} else if (count == 1) {
            ((HomeFragment)fm.findFragmentById(R.id.fragment_main_container)).beforeFinish();
			finish();
		}
		// The superclass then pops the top back-stack entry.
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TimeZoneDatabase tzdb = new TimeZoneDatabase(this);
		tzdb.open();
		String username = tzdb.getUsername();
		tzdb.close();
		if (username == null) { // first time for this user
			if (savedInstanceState == null) { // not from rotating screen, not
												// from back stack
				RegisterDialog rd = RegisterDialog.newInstance();
				rd.show(getFragmentManager(), "register");
			}
		} else { // already registered
			setContentView(R.layout.activity_main);
			loadBackground();
			if (savedInstanceState == null) {
				startService(new Intent(this, EnTwainService.class));
				addHomeFragment();
			} else
				popBackStackAndShow(savedInstanceState
						.getBoolean("w1024 container"));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu items are inflated only while options are enabled and home is the only entry.
		if (optionsMenuEnabled && getFragmentManager().getBackStackEntryCount() == 1) {
			getMenuInflater().inflate(R.menu.main, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Every item except action_remove and action_image tells home a menu is opening and
        // disables the options until setOptionsEnabled(true) is called again.
        if(R.id.action_remove != item.getItemId() && R.id.action_image != item.getItemId()) {
            HomeFragment f = (HomeFragment) getFragmentManager().findFragmentByTag(new ComponentName(this,
                    HomeFragment.class).getShortClassName());
            if(findViewById(R.id.linear_layout_main_w1024) != null)
                f.onMenuShownWide();
            f.onMenuOpened();
            setOptionsEnabled(false);
        }
		switch (item.getItemId()) {
		case R.id.action_select_from_twain:
			startActivityForResult(new Intent(this, SelectBackgroundActivity.class), 1);
			return true;
		case R.id.action_select_from_own:
			pickImageFromGallery();
			return true;
		case R.id.action_remove:
			resetBackground();
			return true;
		case R.id.action_history:
			showFragment(new HistoryFragment(), new ComponentName(this,
					HistoryFragment.class).getShortClassName());
			return true;
		case R.id.action_settings:
			showFragment(new SettingsFragment(), new ComponentName(this,
					SettingsFragment.class).getShortClassName());
			return true;
		case R.id.action_blacklist:
			BlacklistDialog.newInstance().show(getFragmentManager(), new ComponentName(this, BlacklistDialog.class).getShortClassName());
			return true;
		case R.id.action_help:
			startActivity(new Intent(this, HelpActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves whether the wide layout was active, so onCreate can move the open fragment after
		// recreation.
		outState.putBoolean("w1024 container",
				findViewById(R.id.linear_layout_main_w1024) != null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Volume keys control the music stream while the activity is visible; onStop restores the
		// default.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onStop() {
		super.onStop();
		setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
	}
}
