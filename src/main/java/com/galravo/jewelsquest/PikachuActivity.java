/*
 * Hosts the libGDX game view in a full-screen Android activity and acts as the game's bridge to
 * platform services: banner, interstitial and StartApp ads, Facebook login and sharing, Google
 * Play Games achievements, and score uploads through ScoreoidWrapper. Game calls that touch views,
 * dialogs or the Games API are posted to the uiThread handler, and network score work runs on a
 * new plain thread. One Facebook status callback, built in the constructor, is shared by onCreate,
 * onStart, onStop, login and onSessionStateChange. onSessionStateChange writes the user id and
 * friend list into the "Settings" preferences and the score manager. Achievement counters are kept
 * in those same preferences until a signed-in, online call can send them.
 */
package com.galravo.jewelsquest;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galravo.util.Helper;
import com.galravo.util.InternalPrDialog;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.games.Games;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class PikachuActivity extends AndroidApplication implements IActivityRequestHandler,
		com.google.example.games.basegameutils.GameHelper.GameHelperListener {
	/**
	 * Banner anchored at the bottom centre of the layout; it is built in onCreate and then shown
	 * or hidden only through handler messages.
	 */
	protected AdView adView;
	/**
	 * Message codes for handler; showAds maps true to 1 and false to 0.
	 */
	private final int SHOW_ADS = 1;
	private final int HIDE_ADS = 0;
	private final String BANNER_KEY = "YOUR_BANNER_AD_UNIT_ID";
	/**
	 * Created with the no-argument Handler constructor while the activity is being constructed, so
	 * it binds to that thread's looper; showAds can therefore be called from the game thread.
	 */
	protected Handler handler;
	private InternalPrDialog internalPrDialog;
	/**
	 * The project's own GameHelper, used for level updates, win and fail reports and the network
	 * checks; it is distinct from aHelper.
	 */
	private GameHelper gameHelper;
	private Handler uiThread;
	/**
	 * Play Games helper created in onCreate with CLIENT_GAMES; its sign-in state gates every
	 * achievement call and the achievements screen.
	 */
	private com.google.example.games.basegameutils.GameHelper aHelper;
	private final int RC_RESOLVE = 5000;
	/**
	 * Request code for the achievements screen; its result is simply forwarded in
	 * onActivityResult.
	 */
	private final int RC_UNUSED = 5001;
	private static final int REAUTH_ACTIVITY_CODE = 100;
	/**
	 * Read permissions requested each time a Facebook session is opened here; user_friends is what
	 * the friend-list request depends on.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("public_profile", "user_friends");
	private ScoreoidWrapper scoreManager;
	private InterstitialAd interstitial;
	private final String SMART_WALL_KEY = "YOUR_INTERSTITIAL_AD_UNIT_ID";

	/**
	 * Builds startAppAd, handler and callback before onCreate runs, so callback is already
	 * non-null when onCreate passes it to UiLifecycleHelper and Session.
	 */
	public PikachuActivity() {
		startAppAd = new StartAppAd(this);
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SHOW_ADS: {
					adView.setVisibility(View.VISIBLE);
					break;
				}
				case HIDE_ADS: {
					adView.setVisibility(View.GONE);
					break;
				}
				}
			}
		};
		// Routes every session state change to onSessionStateChange.
		callback = new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				onSessionStateChange(session, state, exception);
			}
		};
	}

	private UiLifecycleHelper uiHelper;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PikachuApp.platform = PikachuApp.Platform.Android;

		SharedPreferences settings = getSharedPreferences("Settings", 0);
		SharedPreferences.Editor editor = settings.edit();

		// The first-launch time is written only while the stored value is still the default 0, so
		// later launches keep the original time.
		if (settings.getLong("date_firstlaunch", 0) == 0) {
			editor.putLong("date_firstlaunch", System.currentTimeMillis());
		}

		// Counts onCreate calls, so a recreated activity also adds one.
		editor.putInt("launch_count", settings.getInt("launch_count", 0) + 1);
		editor.commit();

		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		config.useAccelerometer = false;
		config.useCompass = false;
		config.useWakelock = true;

		RelativeLayout layout = new RelativeLayout(this);
		// Must come before setContentView below, or Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		// Creates the libGDX surface with a PikachuApp that is given this activity.
		View gameView = initializeForView(new PikachuApp(this), config);
		layout.addView(gameView);

		adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(BANNER_KEY);
		adView.loadAd(new AdRequest.Builder().build());
		RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Added after the game view, so the banner draws on top of it.
		layout.addView(adView, adParams);
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(SMART_WALL_KEY);
		interstitial.setAdListener(new AdListener() {
			public void onAdLoaded() {

			}

			@Override
			public void onAdClosed() {
				// Requests a new ad as soon as one is closed, so a later showStartApp can find one
				// already loaded.
				loadAd();

			}
		});
		loadAd();
		// Errors from StartApp start-up are swallowed, so a failure there does not stop the
		// activity from being set up.
		try {
			StartAppSDK.init(this, "YOUR_STARTAPP_DEVELOPER_ID", "YOUR_STARTAPP_APP_ID", true);

			// Show a splash ad
			StartAppAd.showSplash(this, savedInstanceState);
		} catch (Exception e) {
		}

		setContentView(layout);

		gameHelper = new GameHelper(this);

		uiThread = new Handler();
		// Starts a background thread that uses gameHelper, so gameHelper has to be created first.
		updateLevel();
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		// Only when no session is active: restore it from saved state, otherwise create a new one,
		// then open it without UI only if a cached token was loaded.
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(this, null, callback, savedInstanceState);
			}
			if (session == null) {
				session = new Session(this);
			}
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(this)
						.setCallback(callback)
						.setPermissions(PERMISSIONS));
			}
		}
		scoreManager = new ScoreoidWrapper(this);
		if (aHelper == null) {
			aHelper = new com.google.example.games.basegameutils.GameHelper(this,
					com.google.example.games.basegameutils.GameHelper.CLIENT_GAMES);
			aHelper.setup(this);
		}
		internalPrDialog = new InternalPrDialog(this);
		// Posted to uiThread, so the dialog set-up runs after onCreate returns.
		initConfirmDialog();

	}

	@Override
	public void onStart() {
		super.onStart();
		// onCreate has always set an active session by this point; the callback is attached on
		// each start and removed again in onStop.
		Session.getActiveSession().addCallback(callback);

		// Play Games connection starts only when a network is present.
		if (aHelper != null && GameHelper.isHaveNetwork(this))
			aHelper.onStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Session.getActiveSession().removeCallback(callback);

		if (aHelper != null)
			aHelper.onStop();
	}

	@Override
	public void showAds(boolean show) {
		// Safe to call from the game thread, because the visibility change runs on the handler's
		// thread.
		handler.sendEmptyMessage(show ? SHOW_ADS : HIDE_ADS);

	}

	@Override
	public void gotoApp() {
		Helper.gotoApp(this);
		finish();
	}

	@Override
	public void moreApp() {
		// Tries the Play Store app link first, then the web page, and shows a toast only if
		// neither can be opened.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("market://developer?id=ExampleStudio"));
		if (!MyStartActivity(i)) {
			i.setData(Uri.parse("https://play.google.com/store/apps/developer?id=ExampleStudio"));
			if (!MyStartActivity(i)) {
				Toast.makeText(this,
						"Could not open Android market, please install the market app.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Returns false instead of throwing when no installed app handles the intent.
	 */
	private boolean MyStartActivity(Intent aIntent) {
		try {
			startActivity(aIntent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * Runs off the UI thread and only when online; if submitScore throws, the last-level update is
	 * skipped and the error is dropped.
	 */
	public void submitScore(final int score, final int level, final boolean isLastLevel, final int star) {
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (GameHelper.isHaveNetwork(PikachuActivity.this)) {
					try {
						scoreManager.submitScore(level, score, star);
						if(isLastLevel)
							scoreManager.updateUserLastLevel(level);
					} catch (Exception e) {
					}
				}
			}
		});
		thread.start();
	}

	@Override
	public void getFriendBestScore(final int level) {
		// Unlike submitScore, there is no network check here; any exception is dropped.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					scoreManager.getFriendBestScore(level);
				} catch (Exception e) {
				}
			}
		});
		thread.start();
	}

	@Override
	public void getListFriendLastLevel() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					scoreManager.getListFriendLastLevel();
				} catch (Exception e) {
				}
			}
		});
		thread.start();
	}

	@Override
	public void showOkDialog(IConfirmHandler handler, final int msgid) {
		uiThread.post(new Runnable() {

			@Override
			public void run() {

			}
		});
	}

	@Override
	public void showRateDialog() {
		// Shows the internal dialog's exit confirmation on the UI thread.
		uiThread.post(new Runnable() {
			@Override
			public void run() {
				ShowDialogConfirmExit();
			}
		});
	}

	protected StartAppAd startAppAd;

	@Override
	public void showStartApp() {
		uiThread.post(new Runnable() {
			@Override
			public void run() {
				// nextInt(4) yields 0 to 3 and only 1 shows an ad, so about one call in four shows
				// the interstitial; if it is not loaded yet, a load is requested and nothing is
				// shown this time.
				Random rand = new Random();
				int nextInt = rand.nextInt(4);
				try {
					if (nextInt==1) {
						if (interstitial.isLoaded())
							interstitial.show();
						else
						{
							
							loadAd();
						}
							
					}
				} catch (Exception e) {
				}
			}
		});
	}

	public void onResume() {
		super.onResume();
		startAppAd.onResume();
		Session session = Session.getActiveSession();
		// Replays the state for opened or closed sessions, so a login that finished while paused
		// is handled; for an open session this re-fetches /me and the friend list on every resume.
		if (session != null &&
				(session.isOpened() || session.isClosed())) {
			onSessionStateChange(session, session.getState(), null);
		}
		uiHelper.onResume();
	};

	public void onPause() {
		super.onPause();
		startAppAd.onPause();
		uiHelper.onPause();
	};

	@Override
	public String readUpdateLevel(int level) {
		// Runs synchronously on the caller's thread, unlike the submit methods.
		return gameHelper.readUpdateLevel(this, level);
	}

	@Override
	public void submitWin(final int level, final int move, final int score,
			final int fail) {
		// Runs on a new thread with no network check here.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				gameHelper.submitWin(PikachuActivity.this, level, move, score, fail);
			}
		});
		thread.start();
	}

	@Override
	public void submitFail(final int level, final int item) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				gameHelper.submitFail(PikachuActivity.this, level, item);
			}
		});
		thread.start();
	}

	private void updateLevel() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				gameHelper.updateLevel(PikachuActivity.this);
			}
		});
		thread.start();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves StartApp and Facebook state, which onCreate uses later to restore the session.
		startAppAd.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		startAppAd.onRestoreInstanceState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void loadAd() {


		// Each call issues a new request; it is called from onCreate, after an ad closes, and when
		// showStartApp finds no ad loaded.
		interstitial.loadAd(new AdRequest.Builder().build());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
		adView.destroy();
	}

	/**
	 * For an open session, the /me request and the friend-list request are both sent
	 * asynchronously, so the friend list does not wait for the user id.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (state.isOpened()) {

			final SharedPreferences settings = getSharedPreferences("Settings", 0);
			final SharedPreferences.Editor editor = settings.edit();
			// make request to the /me API
			Request.newMeRequest(session, new Request.GraphUserCallback() {

				// callback after Graph API response with user object
				@Override
				public void onCompleted(GraphUser user, Response response) {
					if (user != null) {
						if (editor != null) {
							// The Facebook user id is stored under UserName, and the same id
							// becomes scoreManager.userName.
							editor.putString("UserName", user.getId());
							editor.putString("FullName", user.getName());
							editor.commit();
						}
						scoreManager.userName = user.getId();
					}
				}
			}).executeAsync();

			requestFacebookFriendList();

		} else if (state.isClosed()) {

			// A closed session is only logged; stored ids and friends are kept.
			Log.i("my error", "Logged out...");
		}
	}

	private Session.StatusCallback callback;

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The same result is passed to Play Games, the Facebook UI helper and the active session,
		// each of which deals with its own request codes.
		aHelper.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				Log.e("Activity", String.format("Error: %s", error.toString()));
			}

			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				Log.i("Activity", "Success!");
			}
		});
		if (Session.getActiveSession() != null)
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void postOnFacebook(final int score, final int mode, final int level, final int star) {
		uiThread.post(new Runnable() {
			@Override
			public void run() {

				// Offline shows a toast but still goes on to try the share dialog.
				if (!GameHelper.isHaveNetwork(PikachuActivity.this))
					Toast.makeText(PikachuActivity.this,
							"Error with Connection: No Connection Found!",
							Toast.LENGTH_LONG).show();
				// Only when the Facebook app can present the share dialog; otherwise nothing is
				// shown.
				if (FacebookDialog.canPresentShareDialog(getApplicationContext(),
						FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
					String strStar="one";
					if(star==2)
						strStar="two";
					else
						if (star==3)
							strStar="three";
					FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(PikachuActivity.this)
							.setApplicationName("Jewels Quest")
							.setName("Awesome! I have passed level " + level)
							.setCaption("Jewels Quest \u2013 a challenging adventure for hunting Treasure!")
							.setDescription("I have passed level " + level + " and got " + score
									+ " points with " + strStar + " star.")
							.setPicture("http://media.example/logo/jewelsquest.png")
							.setLink("https://play.google.com/store/apps/details?id=com.galravo.jewelsquest")
							.build();

					// Tracking the call lets its result reach the FacebookDialog callback in
					// onActivityResult.
					uiHelper.trackPendingDialogCall(shareDialog.present());
				}
			}
		});
	}

	private void initConfirmDialog() {
		uiThread.post(new Runnable() {
			@Override
			public void run() {
				internalPrDialog.initConfirmDialog();
			}
		});
	}

	private void ShowDialogConfirmExit() {
		internalPrDialog.ShowDialogConfirmExit();
	}

	@Override
	public boolean onFacebookLogin() {
		Session session = Session.getActiveSession();

		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(this)
					.setCallback(callback)
					.setPermissions(PERMISSIONS));
		}
		else {
			Session.openActiveSession(this, true, PERMISSIONS, callback);
		}
		return true;
	}

	@Override
	public boolean isFacebookLogin() {
		Session session = Session.getActiveSession();
		// True only for an open session; the login request itself is asynchronous.
		return (session != null && session.isOpened());
	}

	@Override
	public void submitAllScore() {
		// Uploads all scores on a new thread, and only when a network is present.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				if (GameHelper.isHaveNetwork(PikachuActivity.this)) {
					scoreManager.submitAllScore();
				}
			};
		});
		thread.start();

	}

	private void requestFacebookFriendList() {
		final SharedPreferences settings = getSharedPreferences("Settings", 0);
		final SharedPreferences.Editor editor = settings.edit();

		Request myFriendsRequest = Request.newMyFriendsRequest(Session.getActiveSession(),
				new Request.GraphUserListCallback() {
					@Override
					public void onCompleted(List<GraphUser> users, Response response) {
						String listFriend = "";
						String listFullName = "";
						if (users != null) {
							for (GraphUser graphUser : users) {
								// Ids are joined with commas and names with "##", and the trailing
								// separator is then cut off; for example, Ann with id 11 and Bo
								// with id 22 give "11,22" and "Ann##Bo".
								listFriend += graphUser.getId() + ",";
								listFullName += graphUser.getName() + "##";
							}
							if (!listFriend.equals(""))
								listFriend = listFriend.substring(0, listFriend.length() - 1);
							if (!listFullName.equals(""))
								listFullName = listFullName.substring(0, listFullName.length() - 2);
							// An empty friend list still stores two empty strings over the earlier
							// ones; a null list stores nothing.
							editor.putString("ListFriend", listFriend);
							editor.putString("ListFullName", listFullName);
							editor.commit();
							scoreManager.strListFriends = listFriend;
							
						}
					}
				});

		// Set the new Request's parameters
		Bundle parameters = myFriendsRequest.getParameters();
		// Limits the Graph request to name and id, which are the only fields read above.
		parameters.putString("fields", "name,id");
		myFriendsRequest.setParameters(parameters);
		myFriendsRequest.executeAsync();

	}

	/**
	 * Empty callback; each achievement method checks sign-in itself.
	 */
	@Override
	public void onSignInFailed() {
	}

	@Override
	public void onSignInSucceeded() {

	}

	@Override
	public void showAchivementBoard() {
		uiThread.post(new Runnable() {

			@Override
			public void run() {
				// Opens the achievements screen only when signed in; otherwise the call does
				// nothing.
				if (aHelper.isSignedIn())
					PikachuActivity.this.startActivityForResult(
							Games.Achievements.getAchievementsIntent(aHelper.getApiClient()),
							RC_UNUSED);
			}
		});

	}

	@Override
	public void increaseKillMonter() {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
		final SharedPreferences.Editor editor = settings.edit();

		// The count is saved before the upload, so calls made while signed out or offline build
		// up. For example, three such calls leave 3 stored; the next online call increments each
		// achievement by 4 and takes those 4 off the count.
		editor.putInt("KillMonster", settings.getInt("KillMonster", 0) + 1);

		editor.commit();

		uiThread.post(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread and sends the count stored by then, so a task posted by an
				// earlier call has already sent this call's kill and this one sends nothing. Only
				// what was sent is taken off the stored count.
				int pending = settings.getInt("KillMonster", 0);
				if (pending > 0 && aHelper.isSignedIn() && GameHelper.isHaveNetwork(PikachuActivity.this)) {

					Games.Achievements.increment(aHelper.getApiClient(),
							getString(R.string.achievement_beginner_killer), pending);
					Games.Achievements.increment(aHelper.getApiClient(),
							getString(R.string.achievement_professional_killer), pending);
					Games.Achievements.increment(aHelper.getApiClient(),
							getString(R.string.achievement_expert_killer), pending);
					Games.Achievements.increment(aHelper.getApiClient(),
							getString(R.string.achievement_master_killer), pending);
					editor.putInt("KillMonster", settings.getInt("KillMonster", 0) - pending);

					editor.commit();
				}
			}
		});

	}

	@Override
	public void increaseCollect() {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
		final SharedPreferences.Editor editor = settings.edit();

		editor.putInt("CollectItem", settings.getInt("CollectItem", 0) + 1);

		editor.commit();

		uiThread.post(new Runnable() {
			@Override
			public void run() {
				int pending = settings.getInt("CollectItem", 0);
				if (pending > 0 && aHelper.isSignedIn() && GameHelper.isHaveNetwork(PikachuActivity.this)) {

					Games.Achievements.increment(aHelper.getApiClient(),
							getString(R.string.achievement_beginner_collector), pending);
					Games.Achievements.increment(aHelper.getApiClient(),
							getString(R.string.achievement_proffessional_collector), pending);
					Games.Achievements.increment(aHelper.getApiClient(),
							getString(R.string.achievement_expert_collector), pending);
					Games.Achievements.increment(aHelper.getApiClient(),
							getString(R.string.achievement_master_collector), pending);
					// Subtracting from a fresh read, instead of writing 0, keeps any collect that
					// was stored after pending was read.
					editor.putInt("CollectItem", settings.getInt("CollectItem", 0) - pending);

					editor.commit();
				}
			}
		});

	}

	@Override
	public void unlockAchiveSwap(final int point) {
		uiThread.post(new Runnable() {

			@Override
			public void run() {
				if (aHelper.isSignedIn() && GameHelper.isHaveNetwork(PikachuActivity.this)) {
					if (point >= 2500) {
						Games.Achievements.unlock(aHelper.getApiClient(),
								getString(R.string.achievement_perfect_swap));
					}
					else
						if (point >= 2000) {
							Games.Achievements.unlock(aHelper.getApiClient(),
									getString(R.string.achievement_fantastic_swap));
						}
						else
							if (point >= 1500) {
								Games.Achievements.unlock(aHelper.getApiClient(),
										getString(R.string.achievement_good_swap));
							}
				}
			}
		});
	}

	@Override
	public void unlockAchivePlayer(final int level) {
		uiThread.post(new Runnable() {
			@Override
			public void run() {
				if (aHelper.isSignedIn() && GameHelper.isHaveNetwork(PikachuActivity.this)) {
					if (level >= 144) {
						Games.Achievements.unlock(aHelper.getApiClient(),
								getString(R.string.achievement_master_player));
					}
					else
						if (level >= 108) {
							Games.Achievements.unlock(aHelper.getApiClient(),
									getString(R.string.achievement_expert_player));
						}
						else
							if (level >= 72) {
								Games.Achievements.unlock(aHelper.getApiClient(),
										getString(R.string.achievement_professional_player));
							}
							else
								if (level >= 36) {
									Games.Achievements.unlock(aHelper.getApiClient(),
											getString(R.string.achievement_beginner_player));
								}
				}
			}
		});
	}

	@Override
	public void increaseAchiveMagicJewels() {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
		final SharedPreferences.Editor editor = settings.edit();

		editor.putInt("MagicJewels", settings.getInt("MagicJewels", 0) + 1);

		editor.commit();

		uiThread.post(new Runnable() {
			@Override
			public void run() {
				int pending = settings.getInt("MagicJewels", 0);
				if (pending > 0 && aHelper.isSignedIn() && GameHelper.isHaveNetwork(PikachuActivity.this)) {

					Games.Achievements.increment(aHelper.getApiClient(),
							getString(R.string.achievement_magic_jewels_creator), pending);
					editor.putInt("MagicJewels", settings.getInt("MagicJewels", 0) - pending);

					editor.commit();
				}

			}
		});

	}

}
