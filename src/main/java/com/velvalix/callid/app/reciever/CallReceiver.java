/*
 * Shows a floating caller-id banner over the call screen and, on incoming calls, a small draggable
 * button that opens WhatsappdenyActivity for the caller's number. PhonecallReceiver turns
 * phone-state broadcasts into onCallStarted, onIncomingCallAnswered and onCallEnded. onCallStarted
 * looks the number up in the contacts, starts contact.fetchInfo, inflates the banner and adds the
 * overlays through WindowManager. The overlays, the current Contact, the window manager and the
 * delayed-fade Handler sit in static fields, so later callbacks, the fetch callback and the hide
 * methods all reach the same views. Dragged positions are saved to shared preferences and reused
 * on the next call.
 */
package com.velvalix.callid.app.reciever;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.velvalix.callid.app.BaseActivity;
import com.velvalix.callid.app.R;
import com.velvalix.callid.app.activities.ContactActivity;
import com.velvalix.callid.app.activities.WhatsappdenyActivity;
import com.velvalix.callid.app.fragments.HistoryFragment;
import com.velvalix.callid.app.model.Contact;
import com.velvalix.callid.app.utils.CircleTransform;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Call-scoped state is static because a later callback may arrive on another instance; the
 * instance fields (prefs, drag coordinates, gestureDetector) are read by the touch listeners of
 * the instance that inflated the views.
 */
public class CallReceiver extends PhonecallReceiver {
    /**
     * Created in onCallStarted and fed every banner touch event, so horizontal flings reach
     * GestureListener.
     */
    private GestureDetector gestureDetector;
    /**
     * Context of the latest onCallStarted; clickWhatsapp starts its activity from it.
     */
    public static Context context;
    /**
     * Banner overlay, or null when none is shown; every animation callback and delayed runnable
     * checks it before touching the window.
     */
    public static RelativeLayout calleridView;
    /**
     * WhatsApp button overlay, or null once hideWhatsapp has removed it or when it was never
     * added.
     */
    public static RelativeLayout whatsappView;
    /**
     * Caller being shown; getContact replaces it at each call start, and updateCallerId and
     * clickWhatsapp read it.
     */
    public static Contact contact;
    /**
     * Returned by the getters only when non-null; otherwise each getter call builds fresh params.
     */
    public static WindowManager.LayoutParams callerIdParams;
    public static WindowManager.LayoutParams whatsappParams;
    public static WindowManager windowManager;
    /**
     * Either "incoming" or "outgoing", as passed by the base class.
     */
    public static String type;
    /**
     * Shared by every delayed fade; hideCallerId clears all pending messages on it.
     */
    public static Handler handler = new Handler();
    /**
     * Reset to true at each call start; onCallEnded opens ContactActivity only while it is true.
     */
    public static boolean showInTheEnd = true;
    public SharedPreferences prefs;
    /**
     * Overlay offsets in pixels, loaded from preferences at call start and advanced by dragging;
     * the layout-param getters copy them into new params.
     */
    static int callerIdY = 0;
    static int whatsappY = 0;
    static int whatsappX = 0;

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, which maps to false.
     */
    private boolean appInstalledOrNot(Context context, String uri) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Raw Y of the latest and of the first touch in the current banner drag; their difference
     * decides whether movement counts as a drag.
     */
    int lastRawY;
    int downRawY;

    /**
     * Same bookkeeping for the WhatsApp button, on both axes.
     */
    int whatsappDownRawY;
    int whatsappDownRawX;

    int whatsappLastRawY;
    int whatsappLastRawX;

    /**
     * Replaces the static contact with one holding only the number, then fills in name and lookup
     * key from the first contacts row matching the internationally formatted number. A null
     * number, a null cursor, no matching row or any exception leaves the number-only contact in
     * place.
     */
    public static void getContact(Context context, String number) {
        contact = new Contact("", number, null, null);
        if (number == null) {
            return;
        }
        try {
            // Uri.encode keeps characters such as '+' or '#' from breaking the path segment.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(BaseActivity.formatNumerInter(number)));
            String[] projection = {
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.LOOKUP_KEY,
            };
            // Only the two projected columns are read back.
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null) {
                return;
            }
            // The finally closes the cursor even when a column read or setter throws; the outer
            // catch then swallows the error.
            try {
                if (cursor.moveToFirst()) {
                    contact.setName(cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)));
                    contact.setLookup(cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY)));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Params for the full-width caller-id banner: 400 px tall, pinned to the top and moved down by
     * callerIdY. FLAG_NOT_FOCUSABLE leaves key input with the call screen underneath. Returns
     * callerIdParams when it is set, and null if construction throws.
     */
    public static WindowManager.LayoutParams getCallerIdLayoutParams() {
        try {
            if (callerIdParams != null) {
                return callerIdParams;
            }
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    0,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            params.height = 400;
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            // TOP gravity makes y an offset down from the top edge, so the current callerIdY
            // places the banner.
            params.y = callerIdY;

            return params;
        }catch (Exception e) {
            return null;
        }
    }
    /**
     * Params for the WhatsApp button: a 180 px square anchored at the top-left corner, so x and y
     * are direct pixel offsets taken from whatsappX and whatsappY. FLAG_NOT_FOCUSABLE leaves key
     * input with the call screen. Returns whatsappParams when non-null, otherwise new params, and
     * null if construction throws.
     */
    public static WindowManager.LayoutParams getWhatsappLayoutParams() {
        try {
            if (whatsappParams != null) {
                return whatsappParams;
            }
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    0,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            int pixel = 180;
            params.height = pixel;
            params.width = pixel;
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.y = whatsappY;
            params.x = whatsappX;

            return params;
        }catch (Exception e) {
            return null;
        }
    }
    /**
     * Dismisses the banner on a horizontal fling: more than 120 px of travel and more than 200
     * px/s horizontal speed.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private final int SWIPE_MIN_DISTANCE = 120;
        private final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Example: start at x=500, end at x=300 with velocityX=-900 gives 200 > 120 and
                // 900 > 200, so the banner fades while sliding 1000 px left over 700 ms and is
                // removed when the animation stops.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    if (calleridView == null) {
                        return false;
                    }
                    ViewAnimator.animate(calleridView)
                            .alpha(1, 0).translationX(0, -1000)
                            .accelerate()
                            .duration(700)
                            .onStop(new AnimationListener.Stop() {
                                @Override
                                public void onStop() {
                                    hideCallerId();
                                }
                            })
                            .start();
                    return true;
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    if (calleridView == null) {
                        return false;
                    }
                    ViewAnimator.animate(calleridView)
                            .alpha(1, 0).translationX(0, 1000)
                            .accelerate()
                            .duration(700)
                            .onStop(new AnimationListener.Stop() {
                                @Override
                                public void onStop() {
                                    hideCallerId();
                                }
                            })
                            .start();
                    return true;
                }
            }catch (Exception e) {}
            // Short or slow flings, and any exception, leave the event unconsumed.
            return false;
        }
    }

    /**
     * Copies contact into the banner; called once before the banner is added and again from the
     * fetchInfo callback. It has no effect once the banner is gone, and exceptions are swallowed,
     * leaving the banner partly updated.
     */
    public static void updateCallerId() {
        if (calleridView == null) {
            return;
        }
        try {
            final TextView nameView = calleridView.findViewById(R.id.name);
            TextView numberView = calleridView.findViewById(R.id.number);
            ImageView avatarView = calleridView.findViewById(R.id.avatar);
            ProgressBar progressBar = calleridView.findViewById(R.id.progressBar);
            nameView.setText(contact.getName());
            // Spam callers get the spam text colour and the spam avatar, with no image load.
            if (contact.isSpam()) {
                nameView.setTextColor(Color.parseColor("#e8320e"));
                numberView.setTextColor(Color.parseColor("#e8320e"));
                avatarView.setImageResource(R.drawable.avatar_spam);
            } else {
                nameView.setTextColor(Color.parseColor("#000000"));
                numberView.setTextColor(Color.parseColor("#000000"));
                Uri uriCont = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contact.getLookup());
                RequestCreator requestCreator;
                // An empty avatar string loads the device contact's photo through its lookup key;
                // otherwise the avatar string itself is loaded. Both are circle-cropped, with the
                // default avatar shown until the load finishes.
                if (contact.getAvatar().equals("")) {
                    requestCreator = Picasso.get().load(uriCont).transform(new CircleTransform());
                } else {
                    requestCreator = Picasso.get().load(contact.getAvatar()).transform(new CircleTransform());
                }
                requestCreator.placeholder(R.drawable.avatar).into(avatarView);
            }
            numberView.setText(BaseActivity.formatNumer(contact.getPhone()));
            // The spinner stays visible while the contact reports it is still loading.
            progressBar.setVisibility(contact.isLoading() ? View.VISIBLE : View.GONE);
        }catch (Exception e) {}
    }

    /**
     * Drags the banner vertically and passes every event to gestureDetector for fling dismissal.
     */
    View.OnTouchListener callerIdTouchListener = new View.OnTouchListener() {
        @TargetApi(Build.VERSION_CODES.FROYO)
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                if (calleridView == null) {
                    return false;
                }
                WindowManager.LayoutParams localParams = getCallerIdLayoutParams();
                // yDiff is taken before this event updates lastRawY, so the threshold uses the
                // drag up to the previous event. Example: down at 300, moves to 303, 306, 309 give
                // yDiff 0, 3, then 6, so only the move to 309 shifts callerIdY, by 3 px; the first
                // 6 px are never applied.
                int yDiff = lastRawY - downRawY;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        lastRawY = (int) event.getRawY();
                        downRawY = lastRawY;
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        int diffY = (int) event.getRawY() - lastRawY;
                        lastRawY = (int) event.getRawY();
                        int distance = 5;
                        // Multi-finger moves still update lastRawY but never move the banner.
                        if (Math.abs(yDiff) >= distance && event.getPointerCount() == 1) {
                            callerIdY += diffY;
                            localParams.y = callerIdY;
                            // The overlay is repositioned live, and the offset is committed
                            // synchronously to startY on every move so the next call starts there.
                            windowManager.updateViewLayout(calleridView, localParams);
                            prefs.edit().putInt("startY", callerIdY).commit();
                        }
                        break;
                    }
                    default:
                        break;
                }
            } catch (Exception e) {
            }
            // Runs even after a drag or an exception above, so a quick horizontal flick while
            // dragging still dismisses the banner.
            return gestureDetector.onTouchEvent(event);
        }
    };
    /**
     * Set by any move past the threshold on either axis and cleared on each ACTION_DOWN; ACTION_UP
     * counts the touch as a click only while it is still false.
     */
    boolean dragged = false;
    /**
     * Drags the WhatsApp button on both axes and treats a touch that never passed the 5 px
     * threshold as a click. Returning false lets the button's own touch handling run as well.
     */
    View.OnTouchListener whatsappTouchListener = new View.OnTouchListener() {
        @TargetApi(Build.VERSION_CODES.FROYO)
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (whatsappView == null) {
                return false;
            }
            try {
                WindowManager.LayoutParams localParams = getWhatsappLayoutParams();
                // As with the banner, thresholds use the distance from the down point up to the
                // previous event; X and Y are checked separately, so a purely vertical drag
                // changes only y.
                int yDiff = whatsappLastRawY - whatsappDownRawY;
                int xDiff = whatsappLastRawX - whatsappDownRawX;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        dragged = false;
                        whatsappLastRawY = (int) event.getRawY();
                        whatsappDownRawY = whatsappLastRawY;
                        whatsappLastRawX = (int) event.getRawX();
                        whatsappDownRawX = whatsappLastRawX;
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        if (!dragged) {
                            clickWhatsapp();
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        int diffY = (int) event.getRawY() - whatsappLastRawY;
                        whatsappLastRawY = (int) event.getRawY();
                        int distance = 5;
                        if (Math.abs(yDiff) >= distance && event.getPointerCount() == 1) {
                            whatsappY += diffY;
                            localParams.y = whatsappY;
                            prefs.edit().putInt("wstartY", whatsappY).commit();
                            dragged = true;
                        }
                        int diffX = (int) event.getRawX() - whatsappLastRawX;
                        whatsappLastRawX = (int) event.getRawX();
                        if (Math.abs(xDiff) >= distance && event.getPointerCount() == 1) {
                            whatsappX += diffX;
                            localParams.x = whatsappX;
                            prefs.edit().putInt("wstartX", whatsappX).commit();
                            dragged = true;
                        }
                        // Called on every move, including moves below the threshold, when the
                        // params carry the unchanged position.
                        windowManager.updateViewLayout(whatsappView, localParams);
                        break;
                    }
                    default:
                        break;
                }
            }catch (Exception e) {}
            return false;
        }
    };

    public CallReceiver() {
    }

    /**
     * Runs on ringing (type incoming) or on going off-hook without ringing first (outgoing). It
     * returns silently without a saved token or any of the five permissions, before any view
     * exists; otherwise it shows the banner and, for incoming calls, possibly the WhatsApp button.
     */
    @Override
    protected void onCallStarted(Context ctx, String number, String type) {
        try {
            // These assignments come before the early returns, so later callbacks and the hide
            // methods have a window manager even when nothing was shown.
            context = ctx;
            showInTheEnd = true;
            windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            String token = prefs.getString("token", null);
            if (token == null) {
                return;
            }
            if(!havePermission(ctx)) {
                return;
            }
            // Defaults of 200, 150 and 150 px apply until a drag has saved a position.
            callerIdY = prefs.getInt("startY", 200);
            whatsappY = prefs.getInt("wstartY", 150);
            whatsappX = prefs.getInt("wstartX", 150);
            CallReceiver.type = type;
            gestureDetector = new GestureDetector(ctx, new GestureListener());
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            calleridView = (RelativeLayout) inflater.inflate(R.layout.call_dialog, null);
            calleridView.setOnTouchListener(callerIdTouchListener);
            WindowManager.LayoutParams localParams = getCallerIdLayoutParams();
            // getContact must come first, because fetchInfo runs on the new static contact it
            // creates; the callback refreshes the banner when the fetch completes.
            getContact(ctx, number);
            contact.fetchInfo(ctx, type, new Contact.ContactFetch() {
                @Override
                public void onFinish() {
                    updateCallerId();
                }
            });
            // With calleridContacts off, saved contacts get neither banner nor WhatsApp button;
            // the view is dropped before being added, so the pending fetch callback finds null and
            // does nothing.
            boolean calleridContacts = prefs.getBoolean("calleridContacts", true);
            if (!calleridContacts) {
                if (BaseActivity.contactExists(ctx, number)) {
                    calleridView = null;
                    return;
                }
            }
            updateCallerId();
            windowManager.addView(calleridView, localParams);

            // Slides in from 2000 px to the right over 200 ms.
            ViewAnimator.animate(calleridView)
                    .translationX(2000, 0)
                    .duration(200)
                    .start();
            // Outgoing banners fade 8 s after the call starts; incoming ones fade 8 s after the
            // call is answered instead.
            if (type.equals("outgoing")) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (calleridView == null) {
                            return;
                        }
                        ViewAnimator.animate(calleridView)
                                .alpha(1, 0)
                                .duration(700)
                                .onStop(new AnimationListener.Stop() {
                                    @Override
                                    public void onStop() {
                                        hideCallerId();
                                    }
                                })
                                .start();
                    }
                }, 8000);//8 sec
            }
            String whatsappPkgName = "com.whatsapp";
            // The button appears only for incoming calls, with WhatsApp installed, the
            // showWhatsappDeny preference on (default true) and a non-empty phone.
            if (type.equals("incoming") && appInstalledOrNot(ctx, whatsappPkgName) && prefs.getBoolean("showWhatsappDeny", true) && !contact.getPhone().equals("")) {
                WindowManager.LayoutParams wPrams = getWhatsappLayoutParams();
                whatsappView = (RelativeLayout) inflater.inflate(R.layout.whatsapp_deny, null);
                ImageButton imgBtn = whatsappView.findViewById(R.id.button);
                imgBtn.setOnTouchListener(whatsappTouchListener);
                windowManager.addView(whatsappView, wPrams);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the banner and opens WhatsappdenyActivity with the contact's international number.
     * context comes from a broadcast, not an activity, so FLAG_ACTIVITY_NEW_TASK is needed; the
     * button itself stays until hideWhatsapp runs on answer or hang-up.
     */
    public void clickWhatsapp() {
        hideCallerId();
        Intent intent = new Intent(context, WhatsappdenyActivity.class);
        intent.putExtra("number", contact.getInternationalPhone());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        context.startActivity(intent);
    }

    /**
     * Ringing to off-hook: the WhatsApp button is removed at once, before the permission check,
     * and the banner fades 8 s after pickup.
     */
    @Override
    protected void onIncomingCallAnswered(Context ctx, String number) {
        hideWhatsapp();
        try {
            if(!havePermission(ctx)) {
                return;
            }
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (calleridView == null) {
                            return;
                        }
                        ViewAnimator.animate(calleridView)
                                .alpha(1, 0)
                                .duration(700)
                                .onStop(new AnimationListener.Stop() {
                                    @Override
                                    public void onStop() {
                                        hideCallerId();
                                    }
                                })
                                .start();
                    }
                }, 8000);
    }catch (Exception e) {
    }
    }

    /**
     * Any return to idle removes both overlays, which also cancels any pending 8 s fade, then,
     * with a token present, may open ContactActivity and reloads HistoryFragment.
     */
    @Override
    protected void onCallEnded(Context ctx, String number) {
        hideWhatsapp();
        try {
            if (!havePermission(ctx)) {
                return;
            }
            hideCallerId();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            String token = prefs.getString("token", null);
            if (token == null) {
                return;
            }
            // calleridAfter defaults to true, so the after-call screen opens unless the user
            // turned it off.
            if (prefs.getBoolean("calleridAfter", true) && showInTheEnd) {
                Intent intent = new Intent(ctx, ContactActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                ctx.startActivity(intent);
            }
            HistoryFragment.reload();
        } catch (Exception e) {
        }
    }
    /**
     * All five permissions must be granted; any missing one yields false.
     */
    public boolean havePermission(Context ctx) {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * removeViewImmediate detaches the banner synchronously, and nulling the field makes pending
     * animation callbacks and runnables return early. Passing null clears every queued runnable on
     * the shared handler, including fades queued by earlier calls.
     */
    public void hideCallerId() {
        try {
            if (calleridView != null) {
                windowManager.removeViewImmediate(calleridView);
                calleridView = null;
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }catch (Exception e) {}
    }
    /**
     * Nulling the field after removal makes a repeat call a no-op.
     */
    public void hideWhatsapp() {
        try {
            if (whatsappView != null) {
                windowManager.removeViewImmediate(whatsappView);
                whatsappView = null;
            }
        }catch (Exception e) {}
    }
}
