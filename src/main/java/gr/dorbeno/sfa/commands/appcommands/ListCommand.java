/*
 * Describes a configurable list screen as a Parcelable command and opens that screen when
 * executed. Public fields hold the query, key column, selection and picking modes, layouts,
 * search, grouping, side view, footer and storage settings, which ListScreen.getIntent receives
 * together with this command and an optional context row. Both execute overloads funnel into the
 * six-argument one, which builds the Intent and starts it either plainly or for a result.
 * Parceling writes the superclass part, then each field in a fixed order that the Parcel
 * constructor reads back one for one; the only instance field not parcelled is the cache tag.
 */
package gr.dorbeno.sfa.commands.appcommands;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.app.AppCompatActivity;

import gr.dorbeno.sfa.commands.appcommands.components.ViewEventHandler;
import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.commands.parsers.list.SaveToDBInfo;
import gr.dorbeno.sfa.commands.parsers.listsideviews.SideViewDefinition;
import gr.dorbeno.sfa.data.repos.DataRepository;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.screens.list.ListScreen;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;
import gr.dorbeno.sfa.ui.lists.customlist.categoriesfilter_tree.CategoriesFilterDefinition;
import gr.dorbeno.sfa.ui.lists.customlist.layoutvariants.LayoutVariant;
import gr.dorbeno.sfa.ui.search.itemdefinitions.GeneralSearchItemDefinition;
import gr.dorbeno.sfa.ui.tree.grouping.TreeGroupingDefinition;
import gr.dorbeno.sfa.utils.query.QueryParts;
import gr.dorbeno.sfa.utils.store.datamodifications.DataModification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ListCommand extends AppCommand {
    public final static String TAG = "ListCommand";

    /**
     * DRILL_DOWN constant.
     * It indicates that list is just a navigation list (No selection of items)
     */
    public static final int DRILL_DOWN = 0;
    /**
     * SINGLE_SELECTION constant.
     * It indicates that only a single item can be selected, on tap
     */
    public static final int SINGLE_SELECTION = 1;
    /**
     * MULTI_SELECTION constant.
     * It indicates that multiple items can be selected at the same time.
     */
    public static final int MULTI_SELECTION = 2;

    /**
     * Picking modes stored in pickingMode; the constructor defaults to PICK_MODE_STORED, and the
     * value travels through the Parcel as a plain int.
     */
    public static final int PICK_MODE_STORED = 0;
    public static final int PICK_MODE_SELECTED = 1;
    public static final int PICK_MODE_MIXED = 2;

    public String id;
    /**
     * The list title
     */
    public String title;
    public QueryParts query;
    public String keyColumn;
    /**
     * The selection mode used on the list screen
     */
    public int selectionMode;
    public boolean multiSelectOnLongPress;

    public boolean startPicking;
    public boolean selectAllEnabled;

    public boolean selectAllAskForQty;
    public String qtyColumn;

    public boolean holdSelections;

    public boolean fastInputEnabled;

    public boolean loadRowsToStore;

    public int pickingMode;

    public String storeType;

    /**
     * Action to be applied upon item selection
     */
    public ContextAction onSelectCommand;
    /**
     * The visual layout configuration collection
     */
    public ArrayList<LayoutVariant> layouts;
    /**
     * The visual layout configuration collection for the headers
     */
    public ArrayList<LayoutVariant> headerLayoutVariants;
    public String showSelectionsOnTitle;
    public ViewEntity entity;
    /**
     * A collection of events handlers, added at the list design
     */
    public ArrayList<ViewEventHandler> eventHandlers;
    public ArrayList<DataModification> dataModifications;
    /**
     * Initial search values to be set on the search toolbar
     */
    public final HashMap<String, String> initialSearch = new HashMap<>();
    public int spacing;
    public String multiSelectMessage;
    public SideViewDefinition footerDefinition;
    public SideViewDefinition sideViewDefinition;
    public TreeGroupingDefinition groupingDefinition;
    public CategoriesFilterDefinition categoriesFilterDefinition;
    public ArrayList<GeneralSearchItemDefinition> searchItemDefinitions;
    /**
     * The definition for the DB storage info
     */
    public SaveToDBInfo saveToDBInfo;
    /**
     * Created empty by the name constructor and replaced wholesale by setActions; getActions hands
     * back this same list, so changes made through it reach this command.
     */
    private ArrayList<ContextAction> mActions;
    /**
     * Not written to the Parcel, so a ListCommand rebuilt from a Parcel has a null tag until
     * setNewCacheTag or setCacheTag is called.
     */
    private String mCacheTag;

    public ListCommand(String name) {
        super(name);
        // Defaults give a navigation-only list with stored picking and empty layout, header,
        // search, handler and action lists; query, dataModifications and the other object fields
        // stay null.
        selectionMode = DRILL_DOWN;
        pickingMode = PICK_MODE_STORED;
        layouts = new ArrayList<>();
        headerLayoutVariants = new ArrayList<>();
        searchItemDefinitions = new ArrayList<>();
        eventHandlers = new ArrayList<>();
        mActions = new ArrayList<>();
    }

    protected ListCommand(Parcel in) {
        super(in);
        id = in.readString();
        title = in.readString();
        query = in.readParcelable(QueryParts.class.getClassLoader());
        keyColumn = in.readString();
        selectionMode = in.readInt();
        // Booleans travel as one byte each, 1 for true and 0 for false, and any non-zero byte
        // reads back as true.
        startPicking = in.readByte() != 0;
        selectAllEnabled = in.readByte() != 0;
        selectAllAskForQty = in.readByte() != 0;
        qtyColumn = in.readString();
        holdSelections = in.readByte() != 0;
        fastInputEnabled = in.readByte() != 0;
        loadRowsToStore = in.readByte() != 0;
        pickingMode = in.readInt();
        storeType = in.readString();
        multiSelectOnLongPress = in.readByte() != 0;
        showSelectionsOnTitle = in.readString();
        spacing = in.readInt();
        multiSelectMessage = in.readString();
        onSelectCommand = in.readParcelable(ContextAction.class.getClassLoader());
        layouts = in.createTypedArrayList(LayoutVariant.CREATOR);
        headerLayoutVariants = in.createTypedArrayList(LayoutVariant.CREATOR);
        groupingDefinition = in.readParcelable(TreeGroupingDefinition.class.getClassLoader());
        categoriesFilterDefinition = in.readParcelable(CategoriesFilterDefinition.class.getClassLoader());
        footerDefinition = in.readParcelable(SideViewDefinition.class.getClassLoader());
        sideViewDefinition = in.readParcelable(SideViewDefinition.class.getClassLoader());
        searchItemDefinitions = in.createTypedArrayList(GeneralSearchItemDefinition.CREATOR);
        entity = in.readParcelable(ViewEntity.class.getClassLoader());
        eventHandlers = in.createTypedArrayList(ViewEventHandler.CREATOR);
        mActions = in.createTypedArrayList(ContextAction.CREATOR);
        dataModifications = in.createTypedArrayList(DataModification.CREATOR);
        saveToDBInfo = in.readParcelable(SaveToDBInfo.class.getClassLoader());

        // initialSearch is final, so its entries are added into the existing map: first a count,
        // then that many key and value strings in pairs.
        int initialSearchSize = in.readInt();
        for (int i = 0; i < initialSearchSize; i++) {
            initialSearch.put(in.readString(), in.readString());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here must match the Parcel constructor field for field; a new field has to be
        // written and read at the same position in both.
        writeParcel(dest);
        dest.writeString(id);
        dest.writeString(title);
        dest.writeParcelable(query, flags);
        dest.writeString(keyColumn);
        dest.writeInt(selectionMode);
        dest.writeByte((byte) (startPicking ? 1 : 0));
        dest.writeByte((byte) (selectAllEnabled ? 1 : 0));
        dest.writeByte((byte) (selectAllAskForQty ? 1 : 0));
        dest.writeString(qtyColumn);
        dest.writeByte((byte) (holdSelections ? 1 : 0));
        dest.writeByte((byte) (fastInputEnabled ? 1 : 0));
        dest.writeByte((byte) (loadRowsToStore ? 1 : 0));
        dest.writeInt(pickingMode);
        dest.writeString(storeType);
        dest.writeByte((byte) (multiSelectOnLongPress ? 1 : 0));
        dest.writeString(showSelectionsOnTitle);
        dest.writeInt(spacing);
        dest.writeString(multiSelectMessage);
        dest.writeParcelable(onSelectCommand, flags);
        dest.writeTypedList(layouts);
        dest.writeTypedList(headerLayoutVariants);
        dest.writeParcelable(groupingDefinition, flags);
        dest.writeParcelable(categoriesFilterDefinition, flags);
        dest.writeParcelable(footerDefinition, flags);
        dest.writeParcelable(sideViewDefinition, flags);
        dest.writeTypedList(searchItemDefinitions);
        dest.writeParcelable(entity, flags);
        dest.writeTypedList(eventHandlers);
        dest.writeTypedList(mActions);
        dest.writeTypedList(dataModifications);
        dest.writeParcelable(saveToDBInfo, flags);

        // Written last as a size followed by alternating keys and values; with two search entries
        // this writes 2, key1, value1, key2, value2. Map iteration order does not matter, since
        // the reader puts each pair back by its key.
        dest.writeInt(initialSearch.size());
        for (Map.Entry<String, String> e : initialSearch.entrySet()) {
            dest.writeString(e.getKey());
            dest.writeString(e.getValue());
        }
    }

    @Override
    public void execute(AppCompatActivity parent,
                        ArrayList<PassedParamForCommand> params,
                        CursorRow contextRow,
                        boolean isNewTask,
                        DataRepository dataRepository) {

        // Passing null as callerAction makes the six-argument overload use startActivity, so no
        // result comes back to the caller.
        execute(parent, params, contextRow, isNewTask, dataRepository, null);
    }

    @Override
    public void execute(AppCompatActivity screen,
                        ArrayList<PassedParamForCommand> params,
                        CursorRow contextRow, boolean isNewTask,
                        DataRepository dataRepository,
                        Integer callerAction) {

        // params and dataRepository are not used here; only the command itself and the context row
        // reach the list screen through the Intent.
        Intent intent = prepareIntent(screen, contextRow, isNewTask);
        // A non-null callerAction becomes the request code, so the caller's onActivityResult
        // receives the result under that code.
        if (callerAction == null) {
            screen.startActivity(intent);
        } else {
            screen.startActivityForResult(intent, callerAction);
        }
    }

    private Intent prepareIntent(Context context, CursorRow contextRow, boolean isNewTask) {
        Intent intent = ListScreen.getIntent(context, this, contextRow);
        if (isNewTask) {
            // addFlags keeps whatever flags ListScreen.getIntent already set and adds
            // FLAG_ACTIVITY_NO_HISTORY, so the list screen is not kept in the back stack once the
            // user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }
        return intent;
    }

    public ArrayList<ContextAction> getActions() {
        return mActions;
    }

    public void setActions(ArrayList<ContextAction> actions) {
        mActions = actions;
    }

    public void setNewCacheTag() {
        // Each call stores a fresh random UUID string, so in practice a new tag differs from every
        // earlier one.
        mCacheTag = UUID.randomUUID().toString();
    }

    public String getCacheTag() {
        return mCacheTag;
    }

    public void setCacheTag(String mCacheTag) {
        this.mCacheTag = mCacheTag;
    }

    /**
     * Rebuilds through the protected Parcel constructor; newArray is required by the Parcelable
     * contract.
     */
    public static final Parcelable.Creator<ListCommand> CREATOR = new Parcelable.Creator<ListCommand>() {
        @Override
        public ListCommand createFromParcel(Parcel in) {
            return new ListCommand(in);
        }

        @Override
        public ListCommand[] newArray(int size) {
            return new ListCommand[size];
        }
    };
}
