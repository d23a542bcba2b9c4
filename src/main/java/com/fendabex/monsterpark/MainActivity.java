/*
 * Runs a single-screen app that stores one parking location and then points back to it. The main
 * button moves mode to SAVE, which registers GPS and network updates. onLocationChanged keeps the
 * newest reading, and save writes it to the "parking" SharedPreferences once it is accurate enough
 * or the user accepts a rough one; guidance then restarts in FIND mode. In FIND, each provider's
 * latest reading is kept, selectCurrentFix picks one, and renderNav combines it with the stored
 * spot and the HeadingTracker sample into distance text and a CompassView needle. renderNav runs
 * on location callbacks, heading samples and a one-second tick, which also ends SAVE after sixty
 * seconds.
 */
package com.fendabex.monsterpark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Location callbacks come straight to this activity because startFixes registers it as the
 * listener on the main looper, so every field here is touched only from the UI thread.
 */
public final class MainActivity extends Activity implements LocationListener {
    /**
     * NONE, SAVE and FIND are the values of mode and pendingPermission; PERMISSION and CAMERA are
     * request codes matched in the two result callbacks.
     */
    private static final int NONE = 0, SAVE = 1, FIND = 2, PERMISSION = 10, CAMERA = 20;
    private static final int BG = Color.rgb(25, 27, 25), CARD = Color.rgb(27, 42, 52), INK = Color.rgb(238, 245, 247), MUTED = Color.rgb(184, 182, 169), ACCENT = Color.rgb(224, 190, 115);
    private SharedPreferences prefs;
    private LocationManager locationManager;
    private HeadingTracker headingTracker;
    private TextView distance, navText, accuracy, status, savedText, accept, diagnostics;
    private CompassView arrow;
    /**
     * current is the reading that renderNav measures from; candidate is the latest reading in SAVE
     * that passed FixPolicy.saveable and can be offered as a rough spot.
     */
    private Location current, candidate;
    /**
     * Newest reading from each provider, filled only in FIND mode; selectCurrentFix chooses
     * between them.
     */
    private Location gpsFix, networkFix;
    /**
     * Per-provider outcome of the last startFixes call, shown only in the options diagnostics.
     */
    private String locationRegistrations = "not requested";
    private Button park;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * pendingPermission remembers which mode begin was asked to enter while the permission dialog
     * is up, so onRequestPermissionsResult can resume it.
     */
    private int mode = NONE, pendingPermission = NONE;
    /**
     * Elapsed-realtime milliseconds at the last begin; SAVE uses it both as the saveable reference
     * and for the sixty-second timeout in tick.
     */
    private long started = 0;
    /**
     * resumed gates location handling, saving and the tick loop; confirming stops
     * onLocationChanged from auto-saving while the rough-spot dialog is open.
     */
    private boolean resumed = false, confirming = false;
    /**
     * pendingPhoto is the file name of a camera capture in progress; photoSpot is the saved spot's
     * "time" value when that capture began.
     */
    private String pendingPhoto; private long photoSpot = 0;
    /**
     * Fed back into ArrivalPolicy.shouldSpin as the previous state, so the arrival animation can
     * depend on whether it was already running.
     */
    private boolean arrivalSpinning = false;
    private AlertDialog fixDialog;
    /**
     * mainPage holds the compass screen so closeOptions can put it back after showOptions replaces
     * the content view.
     */
    private View mainPage; private boolean optionsVisible = false;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("parking", MODE_PRIVATE);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        headingTracker = new HeadingTracker(this, sample -> { if (resumed) renderNav(); });
        // Only FIND survives recreation: a saved SAVE (or any other value) comes back as NONE,
        // because an unfinished save needs a new begin with a fresh start time.
        if (state != null) { mode = state.getInt("mode") == FIND ? FIND : NONE; pendingPermission = state.getInt("pendingPermission", NONE); pendingPhoto = state.getString("pendingPhoto"); photoSpot = state.getLong("photoSpot"); }
        // A stored spot with nothing else to do starts in guidance; onResume applies the same
        // rule.
        if (hasSpot() && mode == NONE) mode = FIND;
        buildUi(); renderSaved();
    }

    /**
     * Converts density-independent pixels to pixels, rounding to nearest: 22 dp at density 2.625
     * gives 57.75 + 0.5 = 58.25, truncated to 58.
     */
    public int dp(float value) { return (int)(value * getResources().getDisplayMetrics().density + 0.5f); }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setPadding(0, dp(5), 0, dp(5)); return view;
    }
    private Button button(String label) { Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setTextSize(17); b.setMinHeight(dp(52)); return b; }
    private GradientDrawable shape(int color) { GradientDrawable shape = new GradientDrawable(); shape.setColor(color); shape.setCornerRadius(dp(22)); return shape; }

    /**
     * Builds the compass page once, in code rather than from a layout, and keeps references to
     * every view that renderNav later updates.
     */
    private void buildUi() {
        getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(BG);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(22), dp(8), dp(22), dp(16)); scroll.addView(root); mainPage = scroll; setContentView(scroll);
        // Pads the scroll view by the system-bar and cutout insets so content is not drawn under
        // them; showOptions repeats this for its own page.
        scroll.setOnApplyWindowInsetsListener((v, insets) -> { Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()); v.setPadding(bars.left, bars.top, bars.right, bars.bottom); return insets; });
        scroll.requestApplyInsets();

        TextView title = text("MONSTER PARK", 24, INK); title.setTypeface(Typeface.create("serif", Typeface.BOLD)); title.setLetterSpacing(0.08f);
        root.addView(title); root.addView(text("Find your parked car", 13, MUTED));
        savedText = text("", 12, MUTED); savedText.setGravity(Gravity.CENTER); root.addView(savedText);

        // Width -1 is MATCH_PARENT; the compass gets a fixed 300 dp height.
        arrow = new CompassView(this); root.addView(arrow, new LinearLayout.LayoutParams(-1, dp(300)));
        distance = text("One saved spot", 30, INK); distance.setTypeface(null, Typeface.BOLD); distance.setGravity(Gravity.CENTER); root.addView(distance);
        navText = text("Set where you leave your car", 14, INK); navText.setGravity(Gravity.CENTER); root.addView(navText);
        accuracy = text("", 12, MUTED); accuracy.setGravity(Gravity.CENTER); root.addView(accuracy);
        status = text("Set a target to start pointing.", 13, ACCENT); status.setGravity(Gravity.CENTER); root.addView(status);

        // A zero-height view with weight 1 takes the leftover height, which with setFillViewport
        // pushes the button row to the bottom on tall screens.
        View spacer = new View(this); root.addView(spacer, new LinearLayout.LayoutParams(1, 0, 1));
        LinearLayout actions = new LinearLayout(this); actions.setOrientation(LinearLayout.HORIZONTAL);
        Button options = button("OPTIONS"); styleMainButton(options, false); options.setOnClickListener(view -> showOptions());
        park = button("SET TARGET");
        styleMainButton(park, true);
        LinearLayout.LayoutParams optionsParams = new LinearLayout.LayoutParams(0, dp(62), 1); optionsParams.setMargins(0, dp(8), dp(7), 0);
        actions.addView(options, optionsParams);
        LinearLayout.LayoutParams parkParams = new LinearLayout.LayoutParams(0, dp(62), 1); parkParams.setMargins(dp(7), dp(8), 0, 0);
        actions.addView(park, parkParams); root.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        // During SAVE the same button cancels; with a stored spot it asks before starting a new
        // save, and the message's promise holds because save only overwrites the keys after a
        // successful commit.
        park.setOnClickListener(view -> {
            if (mode == SAVE) { cancelSave(); }
            else if (hasSpot()) new AlertDialog.Builder(this).setTitle("Are you sure?").setMessage("Replace your saved car location with this new target? Your old target stays safe until a fresh location is saved.").setNegativeButton("Keep car location", null).setPositiveButton("Set new target", (d,w)->begin(SAVE)).show();
            else begin(SAVE);
        });

        // Hidden until renderNav finds a SAVE candidate that still passes FixPolicy.saveable;
        // tapping it opens the rough-spot confirmation.
        accept = text("Save approximate target…", 14, ACCENT); accept.setGravity(Gravity.CENTER); accept.setPadding(0, dp(12), 0, dp(12));
        accept.setVisibility(View.GONE); accept.setOnClickListener(view -> confirmApproximate()); root.addView(accept);
        TextView privacy = text("Straight-line guidance · use while safely stopped", 11, MUTED); privacy.setGravity(Gravity.CENTER);
        root.addView(privacy);
    }
    /**
     * Pairs a pressed-state gradient with a touch animation that sinks and shrinks the button
     * slightly.
     */
    private void styleMainButton(Button button, boolean primary) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, buttonFinish(primary, true));
        states.addState(new int[]{}, buttonFinish(primary, false));
        button.setBackground(states); button.setTextColor(primary ? Color.rgb(39,28,15) : Color.rgb(243,229,196)); button.setTextSize(15); button.setLetterSpacing(0.07f);
        button.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD)); button.setElevation(dp(5));
        // The listener returns false so the button still gets the touch and its click listener
        // still fires.
        button.setOnTouchListener((v, e) -> { if (e.getActionMasked() == MotionEvent.ACTION_DOWN) { v.setTranslationY(dp(3)); v.setScaleX(.98f); v.setScaleY(.98f); v.setElevation(dp(1)); } else if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) { v.setTranslationY(0); v.setScaleX(1); v.setScaleY(1); v.setElevation(dp(5)); } return false; });
    }
    /**
     * Primary buttons use brass tones and the other a green-grey; pressed variants use two darker
     * stops and a darker border to look pushed in.
     */
    private GradientDrawable buttonFinish(boolean primary, boolean pressed) {
        int[] colors = primary ? (pressed ? new int[]{Color.rgb(128,96,47),Color.rgb(179,145,85)} : new int[]{Color.rgb(241,214,156),Color.rgb(188,149,89),Color.rgb(135,100,51)})
            : (pressed ? new int[]{Color.rgb(27,33,30),Color.rgb(52,67,59)} : new int[]{Color.rgb(100,119,106),Color.rgb(52,75,62),Color.rgb(30,48,40)});
        GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors); shape.setCornerRadius(dp(9));
        int border = pressed ? Color.rgb(71,60,44) : Color.rgb(193,173,124);
        shape.setStroke(dp(2), border); return shape;
    }

    /**
     * Swaps the whole content view for a freshly built options page; diagnostics points at that
     * page's text view so renderNav can fill it while it is visible.
     */
    private void showOptions() {
        optionsVisible = true;
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(BG); scroll.setFillViewport(true);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(24), dp(20), dp(24), dp(24));
        scroll.addView(root); root.addView(text("OPTIONS", 26, INK)); root.addView(text("Monster Park 0.5 · antique brass", 15, ACCENT));
        root.addView(text("Blue tip → target. The compass face turns independently so N points to true north.", 15, INK));
        Button back = button("Back to compass"); root.addView(back); back.setOnClickListener(v -> closeOptions());
        Button restart = button("Restart compass · keep target"); root.addView(restart);
        restart.setOnClickListener(v -> { headingTracker.restart(); status.setText("Compass restarted. Your target is unchanged."); renderNav(); });
        // The label reflects mode when the page is built; the button is only enabled when a spot
        // is stored, because begin(FIND) does nothing without one.
        Button guidance = button(mode == FIND ? "Pause guidance · keep target" : "Resume guidance · keep target"); root.addView(guidance);
        guidance.setEnabled(hasSpot()); guidance.setOnClickListener(v -> { toggleNavigation(v); closeOptions(); });
        root.addView(text("Compass diagnostics", 18, ACCENT));
        diagnostics = text("", 12, MUTED); root.addView(diagnostics);
        Button viewPhoto = button("View parking photo"); root.addView(viewPhoto);
        viewPhoto.setEnabled(prefs.getString("photo", null) != null); viewPhoto.setOnClickListener(view -> showPhoto());
        // A new photo needs a stored spot, no save in progress and no capture already pending,
        // matching the early return in takePhoto.
        Button photo = button("Add or replace parking photo"); root.addView(photo); photo.setEnabled(hasSpot() && mode != SAVE && pendingPhoto == null); photo.setOnClickListener(view -> takePhoto());
        Button permissions = button("Location & app permissions"); root.addView(permissions);
        permissions.setOnClickListener(view -> openSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
        Button about = button("About & privacy"); root.addView(about);
        about.setOnClickListener(view -> new AlertDialog.Builder(this).setTitle("Monster Park · prototype 0.5")
            .setMessage("One fixed saved spot; it does not track a moving car. Coordinates, time, accuracy and an optional photo stay in this app on your phone. No account, ads, internet permission or background location. Uninstalling clears them.\n\nAllow Precise location for best results. Satellite location can work offline outdoors, but reception is not guaranteed. Accuracy is an estimate, not a boundary. Keep the phone roughly flat and away from car metal for the compass. This is not hiking or safety navigation.")
            .setPositiveButton("Done", null).setNeutralButton("Location settings", (d,w)->openSettings(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            .setNegativeButton("App permissions", (d,w)->openSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)).show());
        root.addView(text("If readings stop, keep the app open. If heading is unreliable, move away from metal and magnetic accessories. Only an actual tilt warning asks you to level the phone.", 13, MUTED));
        setContentView(scroll);
        scroll.setOnApplyWindowInsetsListener((v, insets) -> { Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()); v.setPadding(bars.left, bars.top, bars.right, bars.bottom); return insets; });
        scroll.requestApplyInsets();
        // Fills the diagnostics text right away instead of waiting for the next tick.
        renderNav();
    }

    /**
     * Clearing diagnostics stops renderNav from writing to a view that is no longer shown.
     */
    private void closeOptions() { optionsVisible = false; diagnostics = null; setContentView(mainPage); mainPage.requestApplyInsets(); renderNav(); }
    @Override public void onBackPressed() { if (optionsVisible) closeOptions(); else super.onBackPressed(); }

    /**
     * Pausing drops mode to NONE and stops location updates but leaves the stored keys untouched;
     * resuming goes through begin so permission and location checks run again.
     */
    void toggleNavigation(View view) { if (mode != FIND) begin(FIND); else { mode = NONE; stopFixes(); status.setText("Navigation paused. Your saved spot is kept."); renderNav(); } }
    void saveRoughSpot(View view) { confirmApproximate(); }

    // Restores the previous preference values when the commit fails.
    private boolean commitSafely(SharedPreferences.Editor editor) {
        // The snapshot must be taken before commit, since afterwards getAll would return the new
        // values.
        Map<String, ?> old = prefs.getAll();
        // commit is synchronous and reports whether the write reached storage, which lets callers
        // react to the result.
        if (editor.commit()) return true;
        // On failure the file is cleared and rebuilt from the snapshot; only Long, Float and
        // String are copied back, the only types this class writes.
        SharedPreferences.Editor restore = prefs.edit().clear();
        for (Map.Entry<String, ?> entry : old.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Long) restore.putLong(entry.getKey(), (Long)value);
            else if (value instanceof Float) restore.putFloat(entry.getKey(), (Float)value);
            else if (value instanceof String) restore.putString(entry.getKey(), (String)value);
        }
        restore.commit(); return false;
    }

    /**
     * The "lat" key alone marks a stored spot, because save writes lat, lon, accuracy and time in
     * one commit.
     */
    private boolean hasSpot() { return prefs.contains("lat"); }
    /**
     * Coordinates are stored as the raw bits of the double in a long, since SharedPreferences has
     * no double type and a float would lose precision.
     */
    private double lat() { return Double.longBitsToDouble(prefs.getLong("lat", 0)); }
    private double lon() { return Double.longBitsToDouble(prefs.getLong("lon", 0)); }
    /**
     * Shows when and how accurately the spot was saved, then refreshes the navigation texts.
     */
    private void renderSaved() { savedText.setText(hasSpot() ? "Saved "+DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(prefs.getLong("time",0)))+" · "+NavMath.accuracyText(prefs.getFloat("accuracy",0)) : "No parking spot saved yet"); renderNav(); }

    /**
     * Either coarse or fine permission is enough to request updates; precise() separately checks
     * for fine, used only to add warnings.
     */
    private boolean locationPermission() { return checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)==android.content.pm.PackageManager.PERMISSION_GRANTED || checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)==android.content.pm.PackageManager.PERMISSION_GRANTED; }
    private boolean precise() { return checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)==android.content.pm.PackageManager.PERMISSION_GRANTED; }

    /**
     * Entry point for SAVE and FIND: checks a spot exists for FIND, then permission, then that
     * device location is on, and only then resets state and registers providers.
     */
    private void begin(int next) {
        if (next==FIND && !hasSpot()) return;
        // Both permissions are requested so the user can pick approximate or precise; the flow
        // continues in onRequestPermissionsResult with pendingPermission.
        if (!locationPermission()) { pendingPermission = next; requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION); return; }
        if (!locationManager.isLocationEnabled()) { status.setText("Phone location is off. Your saved spot is kept."); new AlertDialog.Builder(this).setTitle("Turn on phone location").setMessage("Location is needed while this app is open.").setNegativeButton("Cancel", null).setPositiveButton("Settings", (d,w)->openSettings(Settings.ACTION_LOCATION_SOURCE_SETTINGS)).show(); return; }
        // Old updates are removed before the reset so no reading from the previous mode lands
        // after current and candidate are cleared; started restarts the save window.
        stopFixes(); mode = next; started = SystemClock.elapsedRealtime(); candidate = null; current = null; confirming = false;
        status.setText(next == SAVE ? "Acquiring a fresh location… Stay still outside." : "Finding your current location…"); startFixes(); renderNav();
    }

    /**
     * Registers GPS and network each for at most one update per 1000 ms with no minimum distance,
     * delivered on the main looper. It does nothing until onResume sets resumed, so begin before
     * resume just waits for onResume to call it again. If neither provider registers, mode falls
     * back to NONE.
     */
    private void startFixes() { if (!resumed || !locationPermission()) return; networkFix = null; gpsFix = null; locationRegistrations = ""; String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}; int registered = 0; for (String provider : providers) { try { if (locationManager.getAllProviders().contains(provider) && locationManager.isProviderEnabled(provider)) { locationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper()); registered++; locationRegistrations += provider + ": requested; "; } else locationRegistrations += provider + ": disabled/unavailable; "; } catch (IllegalArgumentException | SecurityException e) { locationRegistrations += provider + ": " + e.getClass().getSimpleName() + "; "; } } if (registered==0) { mode=NONE; stopFixes(); status.setText("No location provider is available. Check phone location and app permissions."); } }
    /**
     * removeUpdates drops every registration for this listener, and clearing the stored readings
     * makes renderNav show waiting instead of old positions.
     */
    public void stopFixes() { try { locationManager.removeUpdates(this); } catch (SecurityException ignored) { } current = null; networkFix = null; gpsFix = null; }
    /**
     * Cancelling a save returns to guidance toward the stored spot when one exists.
     */
    private void cancelSave() { mode = NONE; candidate = null; confirming = false; stopFixes(); status.setText("Save canceled. Your previous target is unchanged."); if (hasSpot()) begin(FIND); renderNav(); }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results); if (requestCode != PERMISSION) return;
        // pendingPermission is consumed before begin, which may set it again if permission is
        // still missing.
        int next = pendingPermission; pendingPermission = NONE;
        if (locationPermission()) begin(next);
        else { status.setText("Location permission is needed to save or find a spot."); new AlertDialog.Builder(this).setTitle("Location permission").setMessage("Allow location while using Monster Park. Choose Precise for useful parking guidance. If Android no longer asks, enable it in App permissions.").setNegativeButton("Not now", null).setPositiveButton("App permissions", (d,w)->openSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)).show(); }
    }
    /**
     * The app-details screen needs a package: URI to open this app's page; other actions are
     * started bare.
     */
    private void openSettings(String action) { try { Intent intent = new Intent(action); if(action.equals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS))intent.setData(Uri.parse("package:"+getPackageName())); startActivity(intent); } catch(ActivityNotFoundException e){status.setText("Open Android Settings to adjust location permissions.");} }

    @Override public void onLocationChanged(Location location) {
        // Both times are elapsed-realtime milliseconds, so a reading's age is now minus fixAt
        // regardless of wall-clock changes.
        long now = SystemClock.elapsedRealtime(), fixAt = location.getElapsedRealtimeNanos()/1_000_000;
        // Readings are ignored when idle or paused, when they carry no accuracy, or when FixPolicy
        // rejects their values or age.
        if (mode == NONE || !resumed || !location.hasAccuracy() || !FixPolicy.valid(location.getLatitude(), location.getLongitude(), location.getAccuracy()) || !FixPolicy.fresh(now, fixAt, LocationArbitration.MAX_FIX_AGE_MS)) return;
        // In FIND each provider slot keeps only the newest reading, copied so later changes to the
        // delivered object cannot alter it; selection happens in renderNav.
        if (mode == FIND) { if (LocationManager.GPS_PROVIDER.equals(location.getProvider()) && (gpsFix==null || location.getElapsedRealtimeNanos()>=gpsFix.getElapsedRealtimeNanos())) gpsFix=new Location(location); if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider()) && (networkFix==null || location.getElapsedRealtimeNanos()>=networkFix.getElapsedRealtimeNanos())) networkFix=new Location(location); renderNav(); return; }
        // In SAVE, a reading older than current is dropped, so delivery order between the two
        // providers cannot move current backwards.
        if (current != null && location.getElapsedRealtimeNanos() < current.getElapsedRealtimeNanos()) return; current = new Location(location);
        if (mode == SAVE && FixPolicy.saveable(now, fixAt, started, location.getAccuracy())) {
            candidate = new Location(location);
            // A reading within 25 m saves at once, unless the rough-spot dialog is open. For
            // example, 18 m saves immediately, while 40 m only becomes candidate and makes the
            // accept link appear.
            if (location.getAccuracy() <= 25.0f && !confirming) { save(candidate); return; }
        }
        renderNav();
    }
    /**
     * Losing a provider clears its slot and both working readings, so the needle and distance stop
     * until a new reading arrives.
     */
    @Override public void onProviderDisabled(String provider){ if(LocationManager.GPS_PROVIDER.equals(provider))gpsFix=null; if(LocationManager.NETWORK_PROVIDER.equals(provider))networkFix=null; current=null; candidate=null; status.setText("Location signal unavailable. Check phone location and step outside."); renderNav(); }
    @Override public void onProviderEnabled(String provider){ if(mode!=NONE) status.setText("Acquiring a fresh location…"); }
    @Override public void onStatusChanged(String provider, int newStatus, Bundle extras){}

    /**
     * Offers to save the current candidate even though it missed the 25 m automatic threshold.
     */
    private void confirmApproximate() {
        if (candidate == null) return;
        // A copy is taken so the dialog saves exactly the reading whose accuracy it shows, even if
        // candidate changes meanwhile.
        Location accepted = new Location(candidate);
        if (!FixPolicy.saveable(SystemClock.elapsedRealtime(), accepted.getElapsedRealtimeNanos()/1_000_000, started, accepted.getAccuracy())) { status.setText("That fix expired. Waiting for a fresh one…"); return; }
        confirming = true;
        fixDialog = new AlertDialog.Builder(this).setTitle("Save a rough spot?").setMessage("Estimated accuracy " + NavMath.accuracyText(accepted.getAccuracy()) + ". This may be too broad to find a car, especially indoors. A photo can help. Save this location anyway?").setNegativeButton("Keep improving", null).setPositiveButton("Save rough spot", (d,w)->save(accepted)).create();
        // Whichever button closes the dialog, dismissal clears confirming so automatic saving can
        // resume.
        fixDialog.setOnDismissListener(d -> { confirming = false; fixDialog = null; }); fixDialog.show();
    }
    /**
     * Writes the reading as the stored spot, then starts guidance toward it.
     */
    private void save(Location location) {
        long now = SystemClock.elapsedRealtime();
        // Rechecked because the dialog may be confirmed after the reading aged out, after a
        // cancel, or after the activity paused.
        if (mode != SAVE || !resumed || !FixPolicy.saveable(now, location.getElapsedRealtimeNanos()/1_000_000, started, location.getAccuracy())) { status.setText("That location expired. Waiting for a fresh fix…"); return; }
        // The old photo name is read first and the key removed in the same commit, so the new spot
        // never points to the previous spot's photo; the file is deleted only after the commit
        // succeeds.
        String oldPhoto = prefs.getString("photo", null);
        boolean saved = commitSafely(prefs.edit().putLong("lat", Double.doubleToLongBits(location.getLatitude())).putLong("lon", Double.doubleToLongBits(location.getLongitude())).putFloat("accuracy", location.getAccuracy()).putLong("time", System.currentTimeMillis()).remove("photo"));
        if (!saved) { status.setText("Could not save to phone storage. Please try again."); return; }
        if (oldPhoto != null) new File(photoDir(), oldPhoto).delete();
        // Wall-clock "time" written above also invalidates any capture whose photoSpot holds the
        // previous time.
        mode = NONE; candidate = null; stopFixes(); status.setText(location.getAccuracy() <= 25.0f ? "Parking spot saved on this phone." : "Rough parking spot saved. Add a photo to help."); renderSaved(); begin(FIND);
    }

    /**
     * Rebuilds current from the two provider slots by offering each to
     * LocationArbitration.shouldAccept against the choice so far.
     */
    private void selectCurrentFix(long now) {
        Location first = gpsFix, second = networkFix;
        // Older fix first, so the newer one is offered last.
        if (first != null && second != null && first.getElapsedRealtimeNanos() > second.getElapsedRealtimeNanos()) { Location swap = first; first = second; second = swap; }
        // Starting from null means the first reading is compared with a zero time and zero
        // accuracy, and the second is compared with whatever was accepted first.
        current = null;
        for (Location fix : new Location[]{first, second}) if (fix != null && LocationArbitration.shouldAccept(now, current == null ? 0 : current.getElapsedRealtimeNanos()/1_000_000, current == null ? 0 : current.getAccuracy(), fix.getElapsedRealtimeNanos()/1_000_000, fix.getAccuracy())) current = fix;
    }
    /**
     * Age is measured on the elapsed-realtime clock, the same base as the reading's timestamp.
     */
    private String describeFix(Location value) { if (value == null) return "none"; return value.getProvider()+" · age "+(SystemClock.elapsedRealtime()-value.getElapsedRealtimeNanos()/1_000_000)+" ms · "+NavMath.accuracyText(value.getAccuracy()); }
    private String locationDiagnostics() { return "Location · precise permission: " + precise() + "\nRequests: " + locationRegistrations + "\nSelected: " + describeFix(current) + "\nGPS latest: " + describeFix(gpsFix) + "\nNetwork latest: " + describeFix(networkFix) + "\nBetter-accuracy preference expires after 5 seconds; original fix timestamps retained."; }
    /**
     * Central refresh for the compass page; each early return leaves the needle unset for that
     * mode or state.
     */
    public void renderNav() {
        // Calls before buildUi has run (park still null) are ignored.
        if (park == null) return; boolean has = hasSpot();
        if (mode == FIND) selectCurrentFix(SystemClock.elapsedRealtime()); boolean previousArrival=arrivalSpinning, spinnable=mode==FIND && has && resumed && locationPermission();
        // Distance is NaN when there is no reading or no spot, so ArrivalPolicy receives no usable
        // distance in that case.
        arrivalSpinning = ArrivalPolicy.shouldSpin(previousArrival, spinnable, SystemClock.elapsedRealtime(), current == null ? 0 : current.getElapsedRealtimeNanos()/1_000_000, has && current != null ? NavMath.distance(current.getLatitude(), current.getLongitude(), lat(), lon()) : Double.NaN, current == null ? 0 : current.getAccuracy(), prefs.getFloat("accuracy", 0));
        arrow.setArrival(arrivalSpinning);
        if (optionsVisible && diagnostics != null) diagnostics.setText(locationDiagnostics() + "\n\n" + headingTracker.diagnostics());
        long nowReference = SystemClock.elapsedRealtime();
        // The accept link is shown only while SAVE holds a candidate that is still saveable, so it
        // disappears once that reading ages out.
        park.setText(mode == SAVE ? "CANCEL SAVE" : "SET TARGET"); boolean canSave = candidate != null && FixPolicy.saveable(nowReference, candidate.getElapsedRealtimeNanos()/1_000_000, started, candidate.getAccuracy()); accept.setVisibility(mode == SAVE && canSave ? View.VISIBLE : View.GONE);
        // The face is reset to unavailable on every pass and only given a heading when the compass
        // is READY; declination is taken at the current position, or the stored spot if none.
        arrow.setUnavailable(); HeadingTracker.Sample trueSample = headingTracker.getSample();
        if (trueSample.state == HeadingTracker.State.READY && (current != null || has)) { double referenceLat=current!=null?current.getLatitude():lat(), referenceLon=current!=null?current.getLongitude():lon(); arrow.setHeading(trueHeading(trueSample.heading, referenceLat, referenceLon, 0)); }
        // SAVE shows progress text only; no distance or needle is drawn toward the old spot.
        if (mode == SAVE) { distance.setText("Acquiring location"); navText.setText(canSave ? "Improving accuracy…" : "Waiting for a fresh satellite / network fix"); accuracy.setText((precise()?"":"Approximate permission · ")+(canSave?"Current "+NavMath.accuracyText(candidate.getAccuracy()):"Old spot stays safe until the new save succeeds")); return; }
        if (mode != FIND) { distance.setText(has ? "Spot saved" : "One saved spot"); navText.setText(has ? "Your target is saved" : "Save where you leave your car"); accuracy.setText(has ? "Saved accuracy " + NavMath.accuracyText(prefs.getFloat("accuracy", 0)) : "Location stays on your phone"); return; }
        // Permission can be revoked while paused, so the readings are dropped and the freshness
        // check below then hides the direction.
        if (!locationPermission()) { status.setText("Allow location in Options → Location & app permissions."); current=null; networkFix=null; gpsFix=null; }
        boolean freshCurrent = current != null && FixPolicy.fresh(nowReference, current.getElapsedRealtimeNanos()/1_000_000, LocationArbitration.MAX_FIX_AGE_MS);
        if (!freshCurrent) { distance.setText("Waiting for location"); navText.setText("Getting a better location · needle inactive"); accuracy.setText("Direction is hidden until a fresh fix arrives"); return; }
        double metres = NavMath.distance(current.getLatitude(), current.getLongitude(), lat(), lon()); double bearing = NavMath.bearing(current.getLatitude(), current.getLongitude(), lat(), lon()); float savedAccuracy = prefs.getFloat("accuracy",0), liveAccuracy = current.getAccuracy();
        distance.setText(NavMath.distanceText(metres)); accuracy.setText("Now "+NavMath.accuracyText(liveAccuracy)+" · Saved "+NavMath.accuracyText(savedAccuracy)+(precise()?"":"\nApproximate permission: enable Precise for better results")); status.setText(liveAccuracy > 50 ? "Weak / broad location fix. Distance is only a rough estimate." : "Live straight-line distance to your saved spot");
        if (arrivalSpinning) { navText.setText("Near your saved spot"); return; }
        // Within the combined uncertainty the direction is unreliable: saved 8 m plus live 6 m
        // gives max(10, 14) = 14 m, so at 12 m away the needle stays inactive.
        if (metres <= Math.max(10, savedAccuracy + liveAccuracy)) { navText.setText("Getting a better location · needle inactive"); return; }
        // With a stored accuracy over 50 m only the compass direction in text is shown, not the
        // needle.
        String direction = "Saved spot is "+NavMath.cardinal(bearing)+" · "+Math.round(bearing)+"° true"; if(savedAccuracy>50){navText.setText(direction+"\nSaved location is too broad for a reliable needle");return;}
        HeadingTracker.Sample sample = headingTracker.getSample();
        // The needle shows the bearing relative to where the phone points: true heading is
        // magnetic heading plus declination, and NavMath.delta gives the turn from that heading to
        // the bearing.
        if (sample.state == HeadingTracker.State.READY && FixPolicy.arrowAllowed(nowReference, current.getElapsedRealtimeNanos()/1_000_000, liveAccuracy, sample.sampleTime, sample.quality, sample.flat)) { double trueHeading = trueHeading(sample.heading, current.getLatitude(), current.getLongitude(), current.hasAltitude()?current.getAltitude():0); arrow.setDirection((float)NavMath.delta(trueHeading, bearing), trueHeading); navText.setText("Blue tip points to your car\n" + direction); }
        else navText.setText(direction + "\n" + (sample.state == HeadingTracker.State.READY ? "Current location too approximate for a reliable needle" : headingMessage(sample)));
    }

    /**
     * Fresh readings are required after a pause, so current is cleared before updates restart. The
     * tick is removed before posting so repeated resumes do not start two one-second loops.
     */
    @Override public void onResume() { super.onResume(); resumed = true; headingTracker.start(); if (mode == NONE && hasSpot()) mode = FIND; if (mode == FIND || mode == SAVE) { current = null; startFixes(); } handler.removeCallbacks(tick); handler.post(tick); }
    /**
     * A save cannot finish in the background, so an unfinished SAVE is dropped and its dialog
     * dismissed; FIND stays set so onResume restarts guidance.
     */
    @Override public void onPause() { super.onPause(); arrivalSpinning=false; arrow.stopAnimation(); resumed=false; handler.removeCallbacks(tick); headingTracker.stop(); stopFixes(); if(mode==SAVE){mode=NONE;candidate=null;status.setText("Saving paused before completion. Tap Set car location to try again.");} if(fixDialog!=null)fixDialog.dismiss(); }
    /**
     * Only mode and the photo hand-off state are kept; readings are always reacquired.
     */
    @Override public void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); state.putInt("mode", mode); state.putInt("pendingPermission", pendingPermission); state.putString("pendingPhoto", pendingPhoto); state.putLong("photoSpot", photoSpot); }
    /**
     * GeomagneticField declination is positive east of true north, so it is added: a magnetic 350
     * with declination +15 gives 365 before NavMath.norm.
     */
    private double trueHeading(double magneticHeading, double latitude, double longitude, double altitude) { return NavMath.norm(magneticHeading + new GeomagneticField((float)latitude,(float)longitude,(float)altitude,System.currentTimeMillis()).getDeclination()); }
    private String headingMessage(HeadingTracker.Sample sample){switch(sample.state){case MISSING:return "Compass sensors unavailable · distance still works";case WAITING:return headingTracker.waitingMessage();case STALE:return "Compass readings paused · keep app open";case TILTED:return "Hold phone face-up and level, like a tray";case UNRELIABLE:return "Compass needs calibration · move away from metal";case READY:return "Compass ready";default:return "Waiting for compass readings…";}}

    /**
     * Photos live in internal storage under files/photos; mkdirs runs on every call so the folder
     * exists before a file is created or opened.
     */
    private File photoDir() { File dir = new File(getFilesDir(), "photos"); dir.mkdirs(); return dir; }
    /**
     * The authority is the package name plus ".photos", and the file name is the last path
     * segment.
     */
    private Uri photoUri(String name) { return Uri.parse("content://" + getPackageName() + ".photos/" + name); }
    private void takePhoto() {
        // Only one capture at a time and only for a stored spot; resolveActivity checks that some
        // camera app can handle the intent.
        if (!hasSpot() || pendingPhoto != null) return; Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (camera.resolveActivity(getPackageManager()) == null) { status.setText("No camera app found. Your saved location is still safe."); return; }
        // The base-36 nanoTime name keeps each capture's file distinct, and photoSpot records
        // which stored spot this photo belongs to.
        pendingPhoto = "capture_" + Long.toString(System.nanoTime(), 36) + ".jpg"; photoSpot = prefs.getLong("time", 0); File output = new File(photoDir(), pendingPhoto);
        // createNewFile fails if the name already exists. The URI is set both as EXTRA_OUTPUT and
        // in ClipData, so the read and write grant flags apply to it and the camera app can write
        // into the file.
        try { if (!output.createNewFile()) throw new IOException(); Uri uri = photoUri(pendingPhoto); camera.putExtra(MediaStore.EXTRA_OUTPUT, uri); camera.setClipData(ClipData.newRawUri("Parking photo", uri)); camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION); startActivityForResult(camera, CAMERA); }
        catch (ActivityNotFoundException | IOException | SecurityException e) { output.delete(); pendingPhoto = null; status.setText("Camera could not start. Your saved location is safe."); }
        renderNav();
    }
    /**
     * Accepts a finished capture only if the camera succeeded, the file decodes as an image and
     * the stored spot is the same one the capture started for.
     */
    @Override public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data); if (request != CAMERA || pendingPhoto == null) return;
        // The temporary URI grant is revoked first, and pendingPhoto is cleared before any check
        // so a failed capture never blocks the next one.
        File file = new File(photoDir(), pendingPhoto); revokeUriPermission(photoUri(pendingPhoto), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION); String name = pendingPhoto; pendingPhoto = null;
        // A bounds-only decode reads the image size without loading pixels; a missing or empty
        // file leaves the sizes at zero or less.
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (result != RESULT_OK || bounds.outWidth <= 0 || bounds.outHeight <= 0 || photoSpot != prefs.getLong("time", 0)) { file.delete(); status.setText("Photo not saved. Your parking spot is unchanged."); renderNav(); return; }
        String oldPhoto = prefs.getString("photo", null);
        // The old photo is deleted only after the new name is committed; if the commit fails, the
        // new file is removed so no unreferenced capture stays behind.
        if (commitSafely(prefs.edit().putString("photo", name))) { if (oldPhoto != null && !oldPhoto.equals(name)) new File(photoDir(), oldPhoto).delete(); status.setText("Parking photo saved privately on this phone."); } else { file.delete(); status.setText("Couldn't save photo. Your parking spot is kept."); }
        renderNav();
    }
    private void showPhoto() {
        String name = prefs.getString("photo", null); if (name == null) return;
        // inSampleSize doubles until both sides fit within 1600 px: 4000 × 3000 goes 1, 2, then 4,
        // decoding at 1000 × 750.
        File file = new File(photoDir(), name); BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true; BitmapFactory.decodeFile(file.getAbsolutePath(), options); options.inSampleSize = 1; while (options.outWidth / options.inSampleSize > 1600 || options.outHeight / options.inSampleSize > 1600) options.inSampleSize *= 2; options.inJustDecodeBounds = false; Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) { status.setText("Photo is unavailable. Your saved location is kept."); return; }
        // Maps each EXIF orientation to the rotation or mirror that makes the picture upright;
        // unknown values leave the identity matrix and no new bitmap is made.
        try { int orientation = new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL); Matrix matrix = new Matrix(); switch (orientation) { case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1,1); break; case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break; case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1,-1); break; case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1,1); break; case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break; case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(270); matrix.postScale(-1,1); break; case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(270); break; }
            // createBitmap may return the same object, so the original is recycled only when a new
            // one was produced. An unreadable EXIF block leaves the unrotated bitmap in use.
            if (!matrix.isIdentity()) { Bitmap rotated = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true); if(rotated!=bitmap)bitmap.recycle(); bitmap=rotated; } } catch (IOException | IllegalArgumentException ignored) { }
        ImageView image = new ImageView(this); image.setAdjustViewBounds(true); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setImageBitmap(bitmap); final Bitmap displayedPhoto = bitmap;
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Parking photo").setView(image).setPositiveButton("Close", null).create();
        // Recycling on dismiss frees the decoded pixels as soon as the dialog closes; the drawable
        // is detached first so the view no longer draws the recycled bitmap.
        dialog.setOnDismissListener(d -> { image.setImageDrawable(null); displayedPhoto.recycle(); });
        dialog.show();
    }

    /**
     * Runs once a second while resumed to refresh the display and to end a SAVE that has run more
     * than 60000 ms, dismissing any open rough-spot dialog. Once resumed is false the loop stops
     * rescheduling itself, and onResume posts it again.
     */
    private final Runnable tick = new Runnable() { public void run() { if (resumed) { if (mode==SAVE && SystemClock.elapsedRealtime()-started > 60000L) { stopFixes(); mode=NONE; candidate=null; if(fixDialog!=null)fixDialog.dismiss(); confirming=false; status.setText("No new target saved. Your previous target is unchanged."); if(hasSpot())begin(FIND); } renderNav(); handler.postDelayed(this, 1000); } } };
}
