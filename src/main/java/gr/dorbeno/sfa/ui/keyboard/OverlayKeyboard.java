/*
 * Numeric on-screen keypad, laid over other views, that types into one KeyboardTarget at a time
 * and reports arrow keys to a KeyboardActionsListener. setTarget picks the target and clears the
 * keyboard's own buffer. Digit and comma keys append to that buffer through textTyped and send the
 * whole string to the target, while backspace trims the target's current text. Each press makes
 * the keypad fully opaque and restarts a two-second timer that fades it to 0.2 alpha.
 */
package gr.dorbeno.sfa.ui.keyboard;

import android.content.Context;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import gr.dorbeno.sfa.R;

public class OverlayKeyboard extends RelativeLayout implements View.OnClickListener, KeyboardTarget.ValueChangedListener {
    public static final String CMD_VALUE_FROM_KEYBOARD = "set_value_from_keyboard";
    private Button b_0, b_1, b_2, b_3, b_4, b_5, b_6, b_7, b_8, b_9;
    private Button b_backspace, b_comma;

    private View b_up, b_down, b_left, b_right;
    private KeyboardActionsListener mListener;
    private ViewGroup mKeyboard;
    private CountDownTimer timer;
    private KeyboardTarget mTarget;
    /**
     * Text the keyboard last sent to the target. textTyped compares it with the target's text to
     * notice edits from elsewhere. It is only read once a target is set, and setTarget sets it to
     * empty.
     */
    private String mCurrentText;

    public OverlayKeyboard(Context context) {
        super(context);
        initialize();
    }

    public OverlayKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        // This attaches view_keyboard into this layout, so the findViewById calls below can find
        // its buttons.
        inflate(getContext(), R.layout.view_keyboard, this);
        mKeyboard = findViewById(R.id.input_keyboard_layout);

        b_up = findViewById(R.id.keyboard_up);

        final Typeface fontIcons = Typeface.createFromAsset(getResources().getAssets(), "material_regular.ttf");
        b_up.setOnClickListener(this);
        b_left = findViewById(R.id.keyboard_left);
        b_left.setOnClickListener(this);
        b_right = findViewById(R.id.keyboard_right);
        b_right.setOnClickListener(this);
        b_down = findViewById(R.id.keyboard_down);
        b_down.setOnClickListener(this);
        b_1 = findViewById(R.id.keyboard_one);
        b_1.setOnClickListener(this);
        b_2 = findViewById(R.id.keyboard_two);
        b_2.setOnClickListener(this);
        b_3 = findViewById(R.id.keyboard_three);
        b_3.setOnClickListener(this);
        b_4 = findViewById(R.id.keyboard_four);
        b_4.setOnClickListener(this);
        b_5 = findViewById(R.id.keyboard_five);
        b_5.setOnClickListener(this);
        b_6 = findViewById(R.id.keyboard_six);
        b_6.setOnClickListener(this);
        b_7 = findViewById(R.id.keyboard_seven);
        b_7.setOnClickListener(this);
        b_8 = findViewById(R.id.keyboard_eight);
        b_8.setOnClickListener(this);
        b_9 = findViewById(R.id.keyboard_nine);
        b_9.setOnClickListener(this);
        b_0 = findViewById(R.id.keyboard_zero);
        b_0.setOnClickListener(this);
        b_backspace = findViewById(R.id.keyboard_backspace);
        b_backspace.setTypeface(fontIcons);
        b_backspace.setOnClickListener(this);
        b_comma = findViewById(R.id.keyboard_comma);
        b_comma.setOnClickListener(this);
    }

    public void setActionsListener(KeyboardActionsListener listener) {
        mListener = listener;
    }

    /**
     * Making the comma button not clickable stops its taps from reaching onClick, while it stays
     * visible.
     */
    public void activatedCommaButton(boolean status) {
        b_comma.setClickable(status);
    }

    @Override
    public void onClick(View v) {

        // Any press, even an arrow or a press with no target, restores full opacity.
        mKeyboard.setAlpha(1.0f);
        if (timer != null) {
            // The previous timer is cancelled so that an earlier countdown cannot fade the keypad
            // during fresh input.
            timer.cancel();
        }
        // fade the keyboard out after two seconds without input
        timer = new CountDownTimer(2000, 50) {
            // Ticks every 50 ms do nothing; only onFinish matters.
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                mKeyboard.setAlpha(0.2f);
            }

        }.start();
        // The fade timer has already restarted, but without an actions listener every key is
        // ignored, including digits and backspace.
        if (mListener == null) {
            return;
        }

        if (v == b_up) {
            mListener.onKeyboardArrow(ARROW.UP);
        } else if (v == b_left) {
            mListener.onKeyboardArrow(ARROW.LEFT);
        } else if (v == b_right) {
            mListener.onKeyboardArrow(ARROW.RIGHT);
        } else if (v == b_down) {
            mListener.onKeyboardArrow(ARROW.DOWN);
        } else if (v == b_backspace) {
            if (mTarget == null) {
                return;
            }
            String current = mTarget.getCurrentText();
            // we have to remove one letter
            if (current != null && current.length() > 0) {
                // The trim works on the target's own text, not the buffer, so it also removes
                // characters typed elsewhere; "12.5" becomes "12.", and the buffer is synced so
                // later digits append to it.
                mCurrentText = current.substring(0, current.length() - 1);
                mTarget.setValueFromKeyboard(mCurrentText);
            }
        } else if (v == b_comma) {
            // The comma key types a period: pressing 1, 2, comma, 5 sends "12.5".
            textTyped(".");
        }

        // numbers
        else if (v == b_1) {
            textTyped("1");
        } else if (v == b_2) {
            textTyped("2");
        } else if (v == b_3) {
            textTyped("3");
        } else if (v == b_4) {
            textTyped("4");
        } else if (v == b_5) {
            textTyped("5");
        } else if (v == b_6) {
            textTyped("6");
        } else if (v == b_7) {
            textTyped("7");
        } else if (v == b_8) {
            textTyped("8");
        } else if (v == b_9) {
            textTyped("9");
        } else if (v == b_0) {
            textTyped("0");
        }

    }

    public void setTarget(KeyboardTarget target) {
        // Setting the same target again returns early and keeps the buffer, so typing continues; a
        // different target gets this keyboard as its listener and a cleared buffer.
        if (target == null || target == mTarget) {
            return;
        }
        mTarget = target;
        mTarget.setValueChangedListener(this);
        // always remove current value from keyboard
        mCurrentText = "";
        mTarget.getCurrentText();
    }

    private void textTyped(String text) {
        if (mTarget == null) {
            return;
        }
        // check if the target has change the value from other source
        if (!mCurrentText.equals(mTarget.getCurrentText())) {
            // other source has change it, so we reset the current text to ""
            mCurrentText = "";
        }
        // With buffer "" and a target showing "7", the mismatch resets the buffer, so pressing 3
        // sends "3" and replaces the value; the next press sees "3" matching and sends "35".
        mCurrentText = mCurrentText + text;
        // The whole accumulated string is sent each time, not just the new character.
        mTarget.setValueFromKeyboard(mCurrentText);
    }

    @Override
    public void onKeyboardTargetValueChanged() {
        // we are not interested for such changes
    }

    /**
     * Arrow keys only report a direction; the keyboard itself does not change its target.
     */
    public enum ARROW {
        UP, LEFT, RIGHT, DOWN
    }

    public interface KeyboardActionsListener {
        void onKeyboardArrow(ARROW arrow);
    }


}
