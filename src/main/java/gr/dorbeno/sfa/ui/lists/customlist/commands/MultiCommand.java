/*
 * Shows a popup menu of a command's sub-commands for a list row and hands the chosen one to the
 * parent widget's command listener. execute runs the base setup and shows the menu when
 * sub-commands exist. It then finishes at once, so finishing does not wait for a pick. createMenu
 * resolves each sub-command's title, visibility and enabled state against the row data. showMenu
 * maps a clicked item back to its sub-command by index.
 */
package gr.dorbeno.sfa.ui.lists.customlist.commands;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.variables.VariableResolver;
import gr.dorbeno.sfa.utils.ColorExtKt;
import gr.dorbeno.sfa.utils.ContextExtKt;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.store.Store;

class MultiCommand extends ListItemCommand {
    public static final String TAG = "multi";

    public MultiCommand(CustomViewCommandDefinition command) {
        super(command);
    }

    @Override
    public void execute(CursorRow rowData, Store sfaDocItems) {
        super.execute(rowData, sfaDocItems);

        // A null or empty sub-command list shows nothing but still reaches triggerOnFinished
        // below.
        if (mCommand.subCommands != null && mCommand.subCommands.size() > 0) {
            showMenu();
        }

        triggerOnFinished();
    }

    private void showMenu() {
        PopupMenu popupMenu = createMenu();

        // createMenu returns null when no activity is available, and the menu is then skipped
        // silently.
        if (popupMenu == null) return;

        popupMenu.setOnMenuItemClickListener(menuItem -> {
            // Item ids are sub-command indexes set in createMenu, not menu positions. With
            // sub-commands A, B and C where B is hidden, the second entry has id 2 and triggers C.
            int index = menuItem.getItemId();
            mParentWidget.getCommandListener().onCommandTriggered(mCommand.subCommands.get(index), mData, mParentWidget,
                    mParentWidget.sourceDefinition.variableResolver);
            return true;
        });
        popupMenu.show();
    }

    private PopupMenu createMenu() {
        AppCompatActivity activity = SFA.getActivity();

        if (activity == null) return null;

        PopupMenu popupMenu = new PopupMenu(activity, mParentWidget.getView());

        // Stays null when the parent widget or its definition is missing, and then no '@' value is
        // resolved.
        VariableResolver resolver = null;

        if (mParentWidget != null && mParentWidget.getDefinition() != null) {
            resolver = mParentWidget.getDefinition().variableResolver;
        }

        for (int i = 0; i < mCommand.subCommands.size(); i++) {
            CustomViewCommandDefinition subCommand = mCommand.subCommands.get(i);
            boolean visible = true;
            boolean enabled = true;
            String title = subCommand.title;

            // A title starting with '@' is resolved with the prefix removed, so '@name' looks up
            // 'name' against the row. Without a resolver the title is shown literally.
            if (resolver != null && !TextUtils.isEmpty(title) && title.startsWith("@")) {
                title = resolver.resolve(title.substring(1), mData);
            }

            // Visible and enabled default to true when their strings are empty. With no resolver,
            // an '@' value falls to the else branch and getBool receives it unresolved.
            if (resolver != null && !TextUtils.isEmpty(subCommand.visibleStr) && subCommand.visibleStr.startsWith("@")) {
                visible = StringExtKt.getBool(resolver.resolve(subCommand.visibleStr.substring(1), mData));
            } else if (!TextUtils.isEmpty(subCommand.visibleStr)) {
                visible = StringExtKt.getBool(subCommand.visibleStr);
            }

            if (resolver != null && !TextUtils.isEmpty(subCommand.enabled) && subCommand.enabled.startsWith("@")) {
                enabled = StringExtKt.getBool(resolver.resolve(subCommand.enabled.substring(1), mData));
            } else if (!TextUtils.isEmpty(subCommand.enabled)) {
                enabled = StringExtKt.getBool(subCommand.enabled);
            }

            if (visible) {
                if (!enabled) {
                    // Disabled entries are tinted with the theme's colorOnPrimary at alpha 100, as
                    // a span over the whole title.
                    int disabledColor = ColorExtKt.withAlpha(ContextExtKt.getAttrColor(activity, R.attr
                            .colorOnPrimary), 100);

                    SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();

                    // A missing title, or one that resolves to null, is shown as an empty entry.
                    if (title == null) title = "";
                    spannableBuilder.append(title);
                    spannableBuilder.setSpan(new ForegroundColorSpan(disabledColor), 0, title.length(), 0);
                    // Hidden entries are never added, but disabled ones are, so they stay listed
                    // yet cannot be clicked.
                    popupMenu.getMenu().add(0, i, i, spannableBuilder).setEnabled(false);
                } else {
                    popupMenu.getMenu().add(0, i, i, title);
                }
            }
        }

        return popupMenu;
    }
}
