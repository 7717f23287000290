/*
 * Static helpers shared by the app's screens, most of them driven by values stored through
 * MyPreferenceManager. CreateOptionsMenu builds four notification badges, hides them, and fills
 * them in later from an asynchronous ApiClient call; each badge's click either opens MainActivity
 * with a filter or sets the filter on the current fragment. Access checks read the "user_role" and
 * "ACL" preferences, logout clears them together with the session keys, and checkLogged and
 * sessionExpired rely on the "SessionID" key that logout removes. Server event codes map to
 * localized strings and icons through two parallel switches. Other helpers animate views, check
 * connectivity, hash with SHA-1, convert date formats and show toasts on the main thread.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.utils;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IdRes;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrerel.vendingmonitor.vendingmonitor.LoginActivity;
import com.pelrerel.vendingmonitor.vendingmonitor.MainActivity;
import com.pelrerel.vendingmonitor.vendingmonitor.R;
import com.pelrerel.vendingmonitor.vendingmonitor.communication.ApiClient;
import com.pelrerel.vendingmonitor.vendingmonitor.communication.NotifResponse;
import com.pelrerel.vendingmonitor.vendingmonitor.fragments.SwipeRefreshListMessagesFragment;
import com.pelrerel.vendingmonitor.vendingmonitor.models.FirebaseMessages;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainFunctions {
    /**
     * Hides the badge with INVISIBLE, so it keeps its layout space. A null view is ignored. A
     * count of zero or less hides the badge, and a count of 3 shows "3".
     */
    private static void setNotifCount(TextView v, int count) {
        if (v == null) return;
        if (count > 0) {
            v.setVisibility(View.VISIBLE);
            v.setText(String.valueOf(count));
        } else {
            v.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Inflates R.menu.messages and wires the clock, door, signal and power badges, each hidden at
     * zero until the server replies. filters_only picks both the click behaviour and which toggle
     * is hidden. When true, action_show_filters is hidden and clicks open MainActivity. When
     * false, action_show_messages is hidden and clicks call setFilters, so the fragment must then
     * be a SwipeRefreshListMessagesFragment. The menu is returned at once and the counts change
     * later.
     */
    public static Menu CreateOptionsMenu(Fragment fragment, Menu menu, MenuInflater inflater, boolean filters_only) {
        inflater.inflate(R.menu.messages, menu);

        RelativeLayout clockView = (RelativeLayout) menu.findItem(R.id.clock).getActionView();
        // Declared final so the anonymous callback below can capture it and update it when the
        // response arrives.
        final TextView clockCount = clockView.findViewById(R.id.clock_count);
        setNotifCount(clockCount, 0);
        clockView.setOnClickListener(new NotifClickListener(fragment, "clock", filters_only));

        RelativeLayout doorView = (RelativeLayout) menu.findItem(R.id.door).getActionView();
        final TextView doorCount = doorView.findViewById(R.id.door_count);
        setNotifCount(doorCount, 0);
        doorView.setOnClickListener(new NotifClickListener(fragment, "door", filters_only));

        RelativeLayout signalView = (RelativeLayout) menu.findItem(R.id.signal).getActionView();
        final TextView signalCount = signalView.findViewById(R.id.signal_count);
        setNotifCount(signalCount, 0);
        signalView.setOnClickListener(new NotifClickListener(fragment, "signal", filters_only));
        RelativeLayout powerView = (RelativeLayout) menu.findItem(R.id.power).getActionView();
        final TextView powerCount = powerView.findViewById(R.id.power_count);
        setNotifCount(powerCount, 0);
        powerView.setOnClickListener(new NotifClickListener(fragment, "power", filters_only));

        if (filters_only) {
            menu.findItem(R.id.action_show_filters).setVisible(false);
        } else {
            menu.findItem(R.id.action_show_messages).setVisible(false);
        }

        // The request is asynchronous, so the badges are filled after this method has returned.
        // Non-2xx responses are dropped. An error code of "0" means success, "err_login" is
        // ignored silently, and any other code is shown raw in a toast.
        ApiClient.getNotif(fragment.getActivity(), new Callback<NotifResponse>() {
            @Override
            public void onResponse(Call<NotifResponse> call, Response<NotifResponse> resp) {
                if (!resp.isSuccessful()) return;
                switch (resp.body().getError()) {
                    case "0":
                        setNotifCount(clockCount, resp.body().getNotif().getClock());
                        setNotifCount(doorCount, resp.body().getNotif().getDoor());
                        setNotifCount(signalCount, resp.body().getNotif().getSignal());
                        setNotifCount(powerCount, resp.body().getNotif().getPower());
                        break;
                    case "err_login":
                        break;
                    default:
                        showError(resp.body().getError(), fragment.getActivity());
                }
            }

            @Override
            public void onFailure(Call<NotifResponse> call, Throwable t) {
                // Failures are only logged, so the badges stay hidden at zero.
                t.printStackTrace();
            }
        });
        return menu;
    }

    /**
     * Plays the slid_up XML animation on the view. A view Animation moves only the drawing and
     * leaves layout bounds unchanged.
     */
    public static void SlideUP(View view, Context context) {
        Animation slid_up = AnimationUtils.loadAnimation(context, R.anim.slid_up);
        view.startAnimation(slid_up);
    }

    public static void SlideDown(View view, Context context) {
        Animation slid_down = AnimationUtils.loadAnimation(context, R.anim.slid_down);
        view.startAnimation(slid_down);
    }

    /**
     * Animates the layout height from the current height to targetHeight, fast at first and
     * slowing near the end. The height is read before the view is made visible, so a view that was
     * never laid out starts from 0. For example, prevHeight 0, target 300 and duration 250 set the
     * height to a value between 0 and 300 on each frame over 250 ms.
     */
    public static void expand(final View v, int duration, int targetHeight) {

        int prevHeight = v.getHeight();

        v.setVisibility(View.VISIBLE);

        ValueAnimator valueAnimator = ValueAnimator.ofInt(prevHeight, targetHeight);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Setting LayoutParams.height has no effect until requestLayout schedules a new
                // layout pass. The view must already have LayoutParams, which in practice means it
                // has been added to a parent.
                v.getLayoutParams().height = (int) animation.getAnimatedValue();
                v.requestLayout();
            }
        });


        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }

    /**
     * Mirrors expand but never changes visibility. A view collapsed to 0 stays VISIBLE at zero
     * height, and hiding it is left to the caller.
     */
    public static void collapse(final View v, int duration, int targetHeight) {

        int prevHeight = v.getHeight();
        ValueAnimator valueAnimator = ValueAnimator.ofInt(prevHeight, targetHeight);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                v.getLayoutParams().height = (int) animation.getAnimatedValue();
                v.requestLayout();
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }

    /**
     * Writes a counter into a navigation item's action view, which must be a TextView. A missing
     * item is ignored. A count of zero or less sets null text, so the counter shows nothing.
     */
    public static void setMenuCounter(NavigationView nav_view, @IdRes int itemId, int count){
        MenuItem menuItem = nav_view.getMenu().findItem(itemId);
        if(menuItem == null) return;
        TextView view = (TextView) menuItem.getActionView();
        if(view != null)
            view.setText(count > 0 ? String.valueOf(count) : null);
    }

    /**
     * Returns true only when an active network exists and reports itself connected. A null context
     * returns false. Whether the server can be reached is not checked.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) return false;
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Emits two lowercase hex digits per byte, high nibble first. The do-while body runs exactly
     * twice: the first pass uses the high nibble and then loads the low one. >>> on a negative
     * byte still sign-extends, so the & 0x0F mask is what keeps 4 bits. For example, byte 0xA7
     * gives 'a' then '7'. The output is twice the input length, so 40 characters for a SHA-1
     * digest.
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();

        for (byte aData : data) {
            int halfByte = (aData >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfByte) && (halfByte <= 9) ? (char) ('0' + halfByte) : (char) ('a' + (halfByte - 10)));
                halfByte = aData & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * Hashes the UTF-8 bytes of text and returns the 40-character lowercase hex digest. For
     * example, "abc" gives a9993e364706816aba3e25717850c26c9cd0d89d. A null text throws
     * NullPointerException.
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;
        md.update(text.getBytes("UTF-8"));
        sha1hash = md.digest();
        return convertToHex(sha1hash);
    }

    @SuppressLint("SimpleDateFormat")
    public static String convertStrToDate(String dateStr) {
        if (dateStr == null || dateStr.isEmpty()) {
            return "";
        }
        String f1 = "yyyy-MM-dd";
        String f2 = "dd.MM.yyyy";
        if (dateStr.length() > 10) {
            f1 = "yyyy-MM-dd HH:mm:ss";
            f2 = "dd.MM.yyyy HH:mm:ss";
        }
        try {
            Date date = new SimpleDateFormat(f1).parse(dateStr);
            return new SimpleDateFormat(f2).format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    @SuppressLint("SimpleDateFormat")
    public static String convertDateToStr(String dateStr) {
        if (!dateStr.isEmpty()) {
            String f1 = "yyyyMMdd";
            String f2 = "dd.MM.yyyy";
            if (dateStr.length() > 10) {
                f1 = "yyyyMMddHHmmss";
                f2 = "dd.MM.yyyy HH:mm:ss";
            }
            try {
                Date date = new SimpleDateFormat(f2).parse(dateStr);
                return new SimpleDateFormat(f1).format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Holds one badge's type string. startActivity receives the filters_only value passed to
     * CreateOptionsMenu.
     */
    private static class NotifClickListener implements View.OnClickListener {

        private String type;
        private Fragment fragment;
        private boolean startActivity;

        NotifClickListener(Fragment fragment, String type, boolean startActivity) {
            this.type = type;
            this.fragment = fragment;
            this.startActivity = startActivity;
        }

        @Override
        public void onClick(View view) {
            // In the activity branch the type becomes the "filter" extra of a new MainActivity. In
            // the other branch the fragment is cast, so a click throws ClassCastException if it is
            // any other Fragment type.
            if (startActivity) {
                Intent i = new Intent();
                i.setClass(fragment.getActivity(), MainActivity.class);
                i.putExtra("filter", type);
                fragment.startActivity(i);
            } else {
                ((SwipeRefreshListMessagesFragment) fragment).setFilters(type);
            }
        }
    }

    /**
     * The "root" role passes every check. Otherwise the ACL preference is split on commas and
     * matched exactly, case-sensitive and without trimming. For example, ACL "Messages, Reports"
     * allows "Messages" but not "Reports", because the second entry is " Reports". An empty ACL
     * splits to [""], so no non-empty action is allowed.
     */
    public static boolean isAllowed(String action, Context context) {
        if (MyPreferenceManager.getPrefManager(context).getString("user_role", "").equals("root")) {
            return true;
        }
        String s = MyPreferenceManager.getPrefManager(context).getString("ACL", "");
        List<String> acl = Arrays.asList(s.split(","));
        return acl.contains(action);
    }

    /**
     * Returns true only if every non-empty entry passes isAllowed. Empty strings are skipped and
     * an empty array yields true. For example, {"Messages", ""} with ACL "Messages" returns true.
     */
    public static boolean checkAccess(String ArList[], Context context) {
        if (ArList.length > 0) {
            for (int i = 0; i < ArList.length; i++) {
                if (ArList[i].length() > 0 && !isAllowed(ArList[i], context)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same lookup as getErrorMsgTranslated, but it selects the "long_" variant of each string.
     */
    public static String getErrorDescTranslated(String error, Context context) {
        return getErrorMsgTranslated(error, true, context);
    }

    public static String getErrorMsgTranslated(String error, Context context) {
        return getErrorMsgTranslated(error, false, context);
    }

    /**
     * Builds a string resource name at runtime: "long_" when is_long_desc is set, then "error_",
     * then a key for the code. For example, "Error 3" with is_long_desc true looks up
     * long_error_error3. getIdentifier returns 0 for a missing name, and getString(0) then throws
     * Resources.NotFoundException, so each mapped code needs both a short and a long string.
     * Unknown codes are returned unchanged, a null context returns "", and a null error throws
     * from the switch.
     */
    public static String getErrorMsgTranslated(String error, boolean is_long_desc, Context context) {
        if(context == null) return "";
        String suffix = is_long_desc ? "long_" : "";
        String pkg = context.getPackageName();

        switch (error) {
            case "Error 1":
                return context.getString(context.getResources().getIdentifier(suffix + "error_error1", "string", pkg));
            case "Error 2":
                return context.getString(context.getResources().getIdentifier(suffix + "error_error2", "string", pkg));
            case "Error 3":
                return context.getString(context.getResources().getIdentifier(suffix + "error_error3", "string", pkg));
            case "Error 4":
                return context.getString(context.getResources().getIdentifier(suffix + "error_error4", "string", pkg));
            case "Error 5":
                return context.getString(context.getResources().getIdentifier(suffix + "error_error5", "string", pkg));
            case "Error 6":
                return context.getString(context.getResources().getIdentifier(suffix + "error_error6", "string", pkg));
            case "Error 7":
                return context.getString(context.getResources().getIdentifier(suffix + "error_error7", "string", pkg));
            case "Error 8":
                return context.getString(context.getResources().getIdentifier(suffix + "error_error8", "string", pkg));
            case "Error 9":
                return context.getString(context.getResources().getIdentifier(suffix + "error_error9", "string", pkg));
            case "Error 10":
                return context.getString(context.getResources().getIdentifier(suffix + "error_error10", "string", pkg));
            case "Error 11":
                return context.getString(context.getResources().getIdentifier(suffix + "error_error11", "string", pkg));
            case "Error 12":
                return context.getString(context.getResources().getIdentifier(suffix + "error_error12", "string", pkg));
            case "Error 13":
                return context.getString(context.getResources().getIdentifier(suffix + "error_error13", "string", pkg));
            case "Error 14":
                return context.getString(context.getResources().getIdentifier(suffix + "error_error14", "string", pkg));
            case "Error 15":
                return context.getString(context.getResources().getIdentifier(suffix + "error_error15", "string", pkg));
            case "Error 16":
                return context.getString(context.getResources().getIdentifier(suffix + "error_error16", "string", pkg));
            // The bare "ERROR" code maps to the error0 resource, outside the numbered series.
            case "ERROR":
                return context.getString(context.getResources().getIdentifier(suffix + "error_error0", "string", pkg));
            case "Machinecontrboard":
                return context.getString(context.getResources().getIdentifier(suffix + "error_Machinecontrboard", "string", pkg));
            case "ReleaseCoffee2":
                return context.getString(context.getResources().getIdentifier(suffix + "error_ReleaseCoffee2", "string", pkg));
            case "Nocoffee2":
                return context.getString(context.getResources().getIdentifier(suffix + "error_Nocoffee2", "string", pkg));
            case "Coldboard":
                return context.getString(context.getResources().getIdentifier(suffix + "error_Coldboard", "string", pkg));
            case "ColdCompressor":
                return context.getString(context.getResources().getIdentifier(suffix + "error_ColdCompressor", "string", pkg));
            case "Carbonatorempty":
                return context.getString(context.getResources().getIdentifier(suffix + "error_Carbonatorempty", "string", pkg));
            case "SliderMotor":
                return context.getString(context.getResources().getIdentifier(suffix + "error_SliderMotor", "string", pkg));
            case "CapsuleBlock":
                return context.getString(context.getResources().getIdentifier(suffix + "error_CapsuleBlock", "string", pkg));
            case "ReleaseCup":
                return context.getString(context.getResources().getIdentifier(suffix + "error_ReleaseCup", "string", pkg));
            case "FB1piston":
                return context.getString(context.getResources().getIdentifier(suffix + "error_FB1piston", "string", pkg));
            case "FB1scraper":
                return context.getString(context.getResources().getIdentifier(suffix + "error_FB1scraper", "string", pkg));
            case "FB2piston":
                return context.getString(context.getResources().getIdentifier(suffix + "error_FB2piston", "string", pkg));
            case "FB2scraper":
                return context.getString(context.getResources().getIdentifier(suffix + "error_FB2scraper", "string", pkg));
            case "ODOOR":
                return context.getString(context.getResources().getIdentifier(suffix + "error_odoor", "string", pkg));
            case "CDOOR":
                return context.getString(context.getResources().getIdentifier(suffix + "error_cdoor", "string", pkg));
            case "RESET":
                return context.getString(context.getResources().getIdentifier(suffix + "error_reset", "string", pkg));
            case "ONLINE":
                return context.getString(context.getResources().getIdentifier(suffix + "error_online", "string", pkg));
            case "OFFLINE":
                return context.getString(context.getResources().getIdentifier(suffix + "error_offline", "string", pkg));
            case "PUP":
                return context.getString(context.getResources().getIdentifier(suffix + "error_pup", "string", pkg));
            case "PDOWN":
                return context.getString(context.getResources().getIdentifier(suffix + "error_pdown", "string", pkg));
            case "MISS_REPORT":
                return context.getString(context.getResources().getIdentifier(suffix + "error_miss_report", "string", pkg));
            default:
                return error;
        }

    }

    /**
     * Maps the same event codes as getErrorMsgTranslated to notification icons, falling back to
     * the launcher icon for unknown codes. A code added to one switch should be added to the
     * other. A null error throws from the switch.
     */
    public static int getImageId(String error) {
        switch (error) {
            case "Error 1":
                return R.mipmap.notif_1;
            case "Error 2":
                return R.mipmap.notif_2;
            case "Error 3":
                return R.mipmap.notif_3;
            case "Error 4":
                return R.mipmap.notif_4;
            case "Error 5":
                return R.mipmap.notif_5;
            case "Error 6":
                return R.mipmap.notif_6;
            case "Error 7":
                return R.mipmap.notif_7;
            case "Error 8":
                return R.mipmap.notif_8;
            case "Error 9":
                return R.mipmap.notif_9;
            case "Error 10":
                return R.mipmap.notif_10;
            case "Error 11":
                return R.mipmap.notif_11;
            case "Error 12":
                return R.mipmap.notif_12;
            case "Error 13":
                return R.mipmap.notif_13;
            case "Error 14":
                return R.mipmap.notif_14;
            case "Error 15":
                return R.mipmap.notif_15;
            case "Error 16":
                return R.mipmap.notif_16;
            case "ERROR":
                return R.mipmap.notif_1005;
            case "Machinecontrboard":
                return R.mipmap.notif_17;
            case "ReleaseCoffee2":
                return R.mipmap.notif_23;
            case "Nocoffee2":
                return R.mipmap.notif_24;
            case "Coldboard":
                return R.mipmap.notif_29;
            case "ColdCompressor":
                return R.mipmap.notif_28;
            case "Carbonatorempty":
                return R.mipmap.notif_27;
            case "SliderMotor":
                return R.mipmap.notif_25;
            case "CapsuleBlock":
                return R.mipmap.notif_26;
            case "ReleaseCup":
                return R.mipmap.notif_18;
            case "FB1piston":
                return R.mipmap.notif_19;
            case "FB1scraper":
                return R.mipmap.notif_20;
            case "FB2piston":
                return R.mipmap.notif_21;
            case "FB2scraper":
                return R.mipmap.notif_22;
            case "ODOOR":
                return R.mipmap.notif_1001;
            case "CDOOR":
                return R.mipmap.notif_1002;
            case "RESET":
                return R.mipmap.notif_1008;
            case "ONLINE":
                return R.mipmap.notif_1007;
            case "OFFLINE":
                return R.mipmap.notif_1006;
            case "PUP":
                return R.mipmap.notif_1004;
            case "PDOWN":
                return R.mipmap.notif_1003;
            case "MISS_REPORT":
                return R.mipmap.notif_1009;
            default:
                return R.mipmap.ic_launcher;
        }
    }

    /**
     * Converts every extra to a String with toString. A key whose value is null throws
     * NullPointerException. The bundle itself must be non-null.
     */
    public static Map<String, String> bundleToMap(Bundle extras) {
        Map<String, String> map = new HashMap<>();

        Set<String> ks = extras.keySet();
        Iterator<String> iterator = ks.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            map.put(key, extras.get(key).toString());
        }
        return map;
    }
    /**
     * Copies extras with their raw values. JSONObject.put with a null value removes the key rather
     * than storing null. Values that put rejects, such as non-finite doubles, throw JSONException,
     * which is swallowed, so that key is silently dropped.
     */
    public static JSONObject bundleToJson(Bundle extras) {
        JSONObject json = new JSONObject();
        Set<String> ks = extras.keySet();
        Iterator<String> iterator = ks.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                json.put(key, extras.get(key));
            } catch(JSONException e) {
            }
        }
        return json;
    }

    /**
     * The token and its sent flag are read before the preferences are cleared, so deleteToken
     * still receives the token. The chained removals are then saved by the final apply.
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start LoginActivity.
     */
    public static void logout(Context context) {
        boolean sent = MyPreferenceManager.getPrefManager(context).getBoolean("PushNotificationTokenSent", false);
        String token = MyPreferenceManager.getPrefManager(context).getString("PushNotificationToken", "");
        if(sent) //first remove token
            FirebaseMessages.deleteToken(token, context);
        MyPreferenceManager.getPrefManager(context)
                .remove("SessionID")
                .remove("username")
                .remove("password")
                .remove("user_real_name")
                .remove("nav_all_messages")
                .remove("nav_done_messages")
                .remove("nav_new_messages")
                .remove("PushNotificationTokenSent")
                .remove("PushNotificationToken")
                .remove("ACL")
                .remove("user_role")
                .apply();

        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * A missing SessionID falls back to the "not_logged" sentinel. In that case the activity is
     * finished and false is returned, so callers should stop their own setup when they get false.
     */
    public static boolean checkLogged(Activity activity){
        //Check session_id
        String session_id = MyPreferenceManager.getPrefManager(activity).getString("SessionID", "not_logged");
        if(session_id.equals("not_logged")) { //if not logged - exit
            Log.i("checkLogged", "Not logged. Exiting..");
            activity.finish();
            return false;
        }
        return true;
    }

    /**
     * Puts the stored real name into the navigation header. Without the "Messages" permission it
     * disables, rather than hides, the first entry of the submenu of the first menu item. That
     * item must have a submenu and must stay first in the menu resource.
     */
    public static void setupMenu(NavigationView nav_view){
        TextView user_real_name_tv = nav_view.getHeaderView(0).findViewById(R.id.user_real_name);
        user_real_name_tv.setText(MyPreferenceManager.getPrefManager(nav_view.getContext()).getString("user_real_name"));

        Menu menu = nav_view.getMenu();
        if (!isAllowed("Messages", nav_view.getContext())) {
            Log.e("setupMenu", "Remove Messages");
            menu.getItem(0).getSubMenu().getItem(0).setEnabled(false);
        }
        nav_view.invalidate();
    }

    /**
     * Posts the toast to the main looper, so it can be called from background threads such as
     * network callbacks. stringID is a string resource id, not text.
     */
    public static void showError(final int stringID, final Context ctx) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, stringID, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same as the resource-id overload, but it shows the given text as-is, such as a raw server
     * error code.
     */
    public static void showError(final String strValue, final Context ctx) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, strValue, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Does nothing for a null activity. Otherwise it logs out, which clears the stored session and
     * starts LoginActivity, then finishes this activity. The toast is posted to the main looper,
     * so it appears after this method has returned.
     */
    public static void sessionExpired(Activity activity) {
        if (activity == null)
            return;
        logout(activity);
        activity.finish();
        showError(R.string.session_expired, activity);
    }
}
