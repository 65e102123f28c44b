/*
 * Shows one named context action of the owning command as a clickable card with the action's title
 * and icon. Tapping the card runs that action against the current context row. The action is
 * looked up once at construction from mItem.action, so later changes to the item are not
 * reflected. The lifecycle hooks are empty because all setup happens in the constructor.
 */
package gr.dorbeno.sfa.screens.dashboard.dashboarditems.items;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.commands.CommandExecutor;
import gr.dorbeno.sfa.commands.appcommands.DashboardCommand;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItem;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItemView;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;
import gr.dorbeno.sfa.ui.utils.IconUtils;
import gr.dorbeno.sfa.utils.UIUtils;

import java.util.ArrayList;

public class GenericActionDashboardView extends DashboardItemView implements View.OnClickListener {

    private CardView mCard;
    private ImageView mImage;
    private TextView mText;
    private ContextAction mAction;

    public GenericActionDashboardView(Context context, DashboardItem data, DashboardCommand command, ArrayList<PassedParamForCommand> params) {
        super(context, data, command, params);
        initialize();
    }

    public GenericActionDashboardView(Context context, DashboardItem data, DashboardCommand command, AttributeSet attrs) {
        super(context, data, command, attrs);
        initialize();
    }

    public GenericActionDashboardView(Context context, DashboardItem data, DashboardCommand command, AttributeSet attrs, int defStyleAttr) {
        super(context, data, command, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        inflate(getContext(), R.layout.view_dashboard_generic_action, this);
        // Depends on the base constructor having already set mCommand and mItem. A name the
        // command does not know yields null, which shows as "-" with no icon.
        mAction = mCommand.getAction(mItem.action);
        mCard = findViewById(R.id.view_genericaction_card);
        mCard.setOnClickListener(this);

        mText = findViewById(R.id.view_generic_action_text);
        if (mAction != null) {
            mText.setText(mAction.title);
        } else {
            mText.setText("-");
        }

        mImage = findViewById(R.id.view_generic_action_image);
        if (mAction != null) {
            // When no drawable matches the icon name, the image keeps whatever the layout defines.
            Drawable drawable = IconUtils.getIconFromName(getContext(), mAction.icon);
            if (drawable != null) {
                mImage.setImageDrawable(drawable);
            }
        }
    }

    @Override
    public void onInitializationFinished() {

    }

    @Override
    public void updateUI() {

    }

    @Override
    public void onClick(View v) {
        // Passes the row stored by setData at click time, and passes mAction unchanged even when
        // the lookup returned null.
        CommandExecutor.executeCommand(UIUtils.getActivity(this), mAction, mContextRow);
    }
}
