/*
 * Shows status messages with an icon chosen by type, either success, fail or an animated loading
 * icon, either as a centered custom Toast of short or long duration or as a non-cancelable dialog.
 * A single lazily created instance holds the currently shown toast and dialog, and both paths post
 * their work to the activity's UI thread, so these fields are only touched on that thread. Showing
 * one kind removes the other: a toast dismisses the open dialog, and a dialog cancels the open
 * toast and replaces any earlier dialog.
 */
package com.volcengine.rc.test.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.volcengine.rc.test.R;

public class VERCTestToast {

    /**
     * Dialog currently on screen from showPersistent, or null once a toast has replaced it.
     */
    private Dialog showingDialog;
    private Toast showingToast;

    private VERCTestToast() {

    }

    /**
     * The holder class is loaded only on the first call, giving one lazily created instance
     * without explicit locking.
     */
    public static VERCTestToast getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void show(Activity activity, ToastType type, String message) {
        showToast(activity, type, message, Toast.LENGTH_SHORT);
    }

    public void showLong(Activity activity, ToastType type, String message) {
        showToast(activity, type, message, Toast.LENGTH_LONG);
    }

    /**
     * Uses a non-cancelable dialog instead of a Toast, so the message stays until a later show,
     * showLong or showPersistent call dismisses it.
     */
    public void showPersistent(Activity activity, ToastType type, String message) {
        showDialog(activity, type, message);
    }

    private View initView(Context context, ToastType type, String message) {
        // Inflated without a parent because the view is handed to a Toast or Dialog that attaches
        // it itself.
        View view = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
        ImageView image = view.findViewById(R.id.toast_icon);
        switch (type) {
            case SUCCESS:
                image.setImageResource(R.drawable.success);
                break;
            case FAIL:
                image.setImageResource(R.drawable.fail);
                break;
            case LOADING:
                image.setImageResource(R.drawable.loading);
                // Only the loading icon is animated, and the animation starts before the view is
                // shown.
                Animation loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
                image.startAnimation(loadingAnimation);
                break;
        }
        TextView messageView = view.findViewById(R.id.toast_message);
        messageView.setText(message);
        return view;
    }

    private void showDialog(Activity activity, ToastType type, String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = initView(activity, type, message);
                if (showingToast != null) {
                    showingToast.cancel();
                    showingToast = null;
                }
                if (showingDialog != null) {
                    showingDialog.dismiss();
                }
                showingDialog = new Dialog(activity, R.style.ve_remote_config_toast_dialog);
                showingDialog.setContentView(view);
                // A transparent window background leaves only the inflated layout visible, so the
                // dialog looks like the toast.
                showingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                // Non-cancelable, so the back key and outside taps do not close it; only a later
                // show call does.
                showingDialog.setCancelable(false);
                showingDialog.show();
            }
        });

    }

    private void showToast(Activity activity, ToastType type, String message, int duration) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The toast uses the application context, while the dialog above uses the activity
                // because a dialog needs an activity window.
                Context context = activity.getApplicationContext();
                View view = initView(context, type, message);
                if (showingDialog != null) {
                    showingDialog.dismiss();
                    showingDialog = null;
                }
                showingToast = new Toast(context);
                showingToast.setGravity(Gravity.CENTER, 0, 0);
                showingToast.setDuration(duration);
                showingToast.setView(view);
                showingToast.show();
            }
        });

    }

    private static class SingletonHolder {
        private static final VERCTestToast INSTANCE = new VERCTestToast();
    }

    public enum ToastType {
        LOADING, FAIL, SUCCESS
    }
}
