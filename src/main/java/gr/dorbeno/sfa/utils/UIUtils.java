/*
 * Static helpers for Android screens. They toggle visibility, insert a view into one of several
 * layout types at a named Position, and build confirmation and message dialogs whose button clicks
 * reach abstract listener callbacks. They also show a progress dialog, share text, and locate an
 * activity or a descendant view. placeView picks sizing and placement rules from the parent's
 * class, so one Position gives comparable placement across ConstraintLayout, RelativeLayout,
 * FrameLayout and CoordinatorLayout parents. The dialog methods pass one listener object to every
 * button, and that listener's onClick dispatches on the button constant it receives.
 */
package gr.dorbeno.sfa.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.modules.translations.Localization;

public class UIUtils {


    /**
     * Uses GONE rather than INVISIBLE, so a hidden view also gives up its space in the layout.
     */
    public static void setVisibility(final View view, final boolean onOff) {
        if (onOff) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * The parent's class picks the branch, and a subclass takes its base's branch, so any
     * FrameLayout subclass gets FrameLayout params. A null position matches no check in any
     * branch, so the view gets wrap-content size and no placement rule.
     */
    public static void placeView(ViewGroup parent, View toAdd, Position position) {

        if (parent instanceof ConstraintLayout) {
            // The view is added before the set is applied because applyTo sets constraints on the
            // layout's existing children.
            parent.addView(toAdd);

            // A fresh set holds constraints for the new view only; it is not cloned from the
            // parent's current constraints.
            ConstraintSet set = new ConstraintSet();

            // The set addresses views by id, so a view without one gets a generated id before any
            // constraint is written.
            if (toAdd.getId() ==  View.NO_ID) {
                toAdd.setId(View.generateViewId());
            }
            int viewId = toAdd.getId();

            if (position == Position.FILL) {
                // MATCH_CONSTRAINT together with the four edge connections below stretches the
                // view to the parent's bounds.
                set.constrainHeight(viewId, ConstraintSet.MATCH_CONSTRAINT);
                set.constrainWidth(viewId, ConstraintSet.MATCH_CONSTRAINT);
            } else {
                set.constrainHeight(viewId, ConstraintSet.WRAP_CONTENT);
                set.constrainWidth(viewId, ConstraintSet.WRAP_CONTENT);
            }
            // CENTER and FILL share the four-edge connections and differ only in the size chosen
            // above, so a wrap-content view sits centered.
            if (position == Position.CENTER || position == Position.FILL) {
                set.connect(viewId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
                set.connect(viewId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
                set.connect(viewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                set.connect(viewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            } else if (position == Position.BOTTOM) {
                // Without a TOP connection the view rests on the bottom edge, centered
                // horizontally between start and end.
                set.connect(viewId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
                set.connect(viewId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
                set.connect(viewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            } else if (position == Position.TOP_END) {
                // Only top and end are connected, which pins the view to the top-end corner.
                set.connect(viewId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
                set.connect(viewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            }
            set.applyTo((ConstraintLayout) parent);

        } else if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params;

            if (position == Position.FILL) {
                params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            if (position == Position.CENTER) {
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            } else if (position == Position.BOTTOM) {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            } else if (position == Position.TOP_END) {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
            }

            // Params are set before addView so the first layout pass already uses them.
            toAdd.setLayoutParams(params);
            parent.addView(toAdd);

            // Only this RelativeLayout branch animates; TOP_END in the other parents appears
            // without the slide.
            if (position == Position.TOP_END) {
                Animation animation = AnimationUtils.loadAnimation(toAdd.getContext(), R.anim.slide_right_in);
                // A zero offset starts the slide at once, whatever delay the animation resource
                // declares.
                animation.setStartOffset(0);
                toAdd.startAnimation(animation);
            }
        } else if (parent instanceof FrameLayout) {
            FrameLayout.LayoutParams params;

            if (position == Position.FILL) {
                params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            if (position == Position.CENTER) {
                params.gravity = Gravity.CENTER;
            } else if (position == Position.BOTTOM) {
                // CENTER_HORIZONTAL matches the start and end pairing of the ConstraintLayout
                // branch, whereas the RelativeLayout branch aligns to the bottom edge only.
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            } else if (position == Position.TOP_END) {
                params.gravity = Gravity.TOP | Gravity.END;
            }

            toAdd.setLayoutParams(params);
            parent.addView(toAdd);
        } else if (parent instanceof CoordinatorLayout) {
            CoordinatorLayout.LayoutParams params;

            if (position == Position.FILL) {
                params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            if (position == Position.CENTER) {
                params.gravity = Gravity.CENTER;
            } else if (position == Position.BOTTOM) {
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            } else if (position == Position.TOP_END) {
                params.gravity = Gravity.TOP | Gravity.END;
            }
            toAdd.setLayoutParams(params);
            parent.addView(toAdd);
        } else {
            // Any other parent gets the view with its own layout params, and the position is
            // ignored.
            parent.addView(toAdd);
        }
    }

    /**
     * Placement choices understood by placeView; each parent branch maps them to its own layout
     * rules.
     */
    public enum Position {
        CENTER, BOTTOM, TOP_END, FILL
    }

    /**
     * Supplies translated default labels for the two buttons and delegates to the overload below.
     */
    public static void askConfirmation_YesCancel(Context context, String message, UIUtils.OnConfirmationListener listener) {
        askConfirmation_YesCancel(context, message, Localization.INSTANCE.translate("\u039f\u039a"), Localization.INSTANCE.translate("\u0391\u03ba\u03cd\u03c1\u03c9\u03c3\u03b7"), listener);
    }

    /**
     * The same listener serves both buttons; its onClick tells them apart by the button constant.
     */
    public static void askConfirmation_YesCancel(Context context, String message, String yesMsg, String noMsg, UIUtils.OnConfirmationListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(yesMsg, listener)
                .setNegativeButton(noMsg, listener)
                .create()
                .show();
    }

    /**
     * Three buttons share one listener, and the neutral button carries the same label as the
     * cancel button of the two-button variant. The OnYesNoListener type is required so that the
     * negative button reaches onDecline instead of onCancel.
     */
    public static void askConfirmation_YesNoCancel(Context context, String message, OnYesNoListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setNeutralButton(Localization.INSTANCE.translate("\u0391\u03ba\u03cd\u03c1\u03c9\u03c3\u03b7"), listener)
                .setPositiveButton(Localization.INSTANCE.translate("\u039d\u03b1\u03b9"), listener)
                .setNegativeButton(Localization.INSTANCE.translate("\u038c\u03c7\u03b9"), listener)
                .create()
                .show();
    }

    /**
     * Maps dialog button clicks to callbacks: positive calls onConfirm, neutral and negative call onCancel.
     * Any other button is ignored.
     */
    public static abstract class OnConfirmationListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int result) {
            if (result == DialogInterface.BUTTON_NEUTRAL || result == DialogInterface.BUTTON_NEGATIVE) {
                onCancel();
            } else if (result == DialogInterface.BUTTON_POSITIVE) {
                onConfirm();
            }
        }

        /**
         * No-op by default, so subclasses override it only when a cancel needs handling.
         */
        public void onCancel() {
        }

        public abstract void onConfirm();
    }

    /**
     * Splits the negative button off from cancel: neutral calls onCancel, positive calls onConfirm
     * and negative calls onDecline.
     */
    public static abstract class OnYesNoListener extends OnConfirmationListener  {
        @Override
        public void onClick(DialogInterface dialogInterface, int result) {
            if (result == DialogInterface.BUTTON_NEUTRAL) {
                onCancel();
            } else if (result == DialogInterface.BUTTON_POSITIVE) {
                onConfirm();
            } else if (result == DialogInterface.BUTTON_NEGATIVE) {
                onDecline();
            }
        }

        public abstract void onDecline();
    }

    public static void showMessage(Context context, String message) {
        // Delegates with a null title, so the dialog shows the message alone.
        showMessage(context, null, message);
    }

    /**
     * A plain message dialog with an OK button; a null title shows the message alone. Nothing is
     * shown without a context, e.g. when no activity is in front.
     */
    public static void showMessage(Context context, String title, String message) {
        if (context == null) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(Localization.INSTANCE.translate("\u039f\u039a"), null)
                .create()
                .show();
    }

    /**
     * The dialog is indeterminate and is returned so the caller can dismiss it when the work ends.
     */
    public static ProgressDialog showLoadingMessage(Context context, String title, String message) {
        ProgressDialog progressDialog;
        progressDialog = ProgressDialog.show(context, title, message, true);
        progressDialog.show();
        return progressDialog;
    }

    public static void shareMessage(Context context, CharSequence message) {
        // No chooser is wrapped around the intent, so the system's normal resolution decides which
        // app receives the text.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        sendIntent.setType("text/plain");
        context.startActivity(sendIntent);
    }

    /**
     * Walks the ContextWrapper chain, because a view's context may be a wrapper, such as a themed
     * context, around the activity.
     */
    public static AppCompatActivity getActivity(View view) {
        Context context = view.getContext();

        while (context instanceof ContextWrapper) {
            if (context instanceof AppCompatActivity) return (AppCompatActivity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }

        // When no AppCompatActivity is found in the chain, the result comes from
        // SFA.getActivity().
        return SFA.getActivity();
    }

    /**
     * Searches depth-first in pre-order: each child is tested before its own descendants and
     * before its later siblings. With children [G, V], where G holds a match, the match inside G
     * is returned rather than V. Matching uses getClass() equality, so subclasses of clazz do not
     * match. Returns null for a null or childless root or when nothing matches.
     */
    public static <T> T findChildOfType(ViewGroup root, Class<T> clazz) {
        if (root == null || root.getChildCount() == 0) {
            return null;
        }
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // The unchecked cast holds because the runtime class was just compared exactly.
            if (child.getClass() == clazz) return (T) child;

            if (child instanceof ViewGroup) {
                T subchild = findChildOfType((ViewGroup) child, clazz);
                if (subchild != null) {
                    return subchild;
                }
            }
        }
        return null;
    }
}
