/*
 * Shows a shelf plan for one category and lets the user record what is on each shelf.
 * loadParameters reads the selection job id and optional shelf data from the intent.
 * loadNewCategory then sets the shelf data for the chosen category and draws evenly spaced shelf
 * strips with putShelves, then one box per shelf with putItems, in that order. Tapping a box opens
 * a dialog whose OK writes quantity, faces and price back into that shelf's ShelfInfo. Before a
 * category switch or on exit, getShelfItems writes each shelf's shortfall into a Store that lives
 * for the whole activity. On exit the stored items go to the selection job and the activity
 * finishes with RESULT_OK.
 */
package gr.dorbeno.sfa.screens.shelfplanning;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.cursor.CursorUtils;
import gr.dorbeno.sfa.screens.base.BaseActivity;
import gr.dorbeno.sfa.screens.list.itemselection.ItemSelectionManager;
import gr.dorbeno.sfa.utils.ContextExtKt;
import gr.dorbeno.sfa.utils.NumberExtKt;
import gr.dorbeno.sfa.utils.store.Store;
import gr.dorbeno.sfa.utils.store.StoreItem;

import java.util.ArrayList;

public class PlanFromShelvesActivity extends BaseActivity {

    /**
     * Top pixel offset of each shelf strip, filled by putShelves and read by putItems to place
     * each box just above its strip.
     */
    int[] verticalShelfPositions;
    /**
     * Number of equal sections each shelf's width is split into; its length is the shelf count
     * used for layout and by getShelfItems.
     */
    int[] sizePerShelf;
    /**
     * Vertical distance in pixels between consecutive shelf strips, computed in loadNewCategory as
     * usable screen height divided by the shelf count.
     */
    int heightPerShelf;

    /**
     * One entry per shelf, index-matched to sizePerShelf; dialog edits are written back into these
     * same objects.
     */
    ShelfInfo[] infoPerShelf;
    ArrayList<StoreItem> storedDataItems;
    /**
     * Created once in onCreate and never replaced, so quantities stored for one category are still
     * there after switching to another and when the result is handed back.
     */
    Store myStore;

    String currentCategory;

    /**
     * Stays 0 when the intent carries no job id; it selects which ItemSelectionManager job
     * receives the stored items.
     */
    private int mSelectionJobID;

    RelativeLayout mRelativeLayout;

    public static final String CATEGORY = "category";
    public static final String SIZE_PER_SHELF = "sizePerShelf";
    public static final String INFO_PER_SHELF = "infoPerShelf";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_plan_from_selves);

        // Extras are read before the category is loaded, so a category other than the two built-in
        // ones lays out whatever sizePerShelf and infoPerShelf came in the intent.
        loadParameters();

        // The key column name passed here matches the ItemId alias used in the item query in
        // getShelfItems.
        myStore = new Store("ItemId");
        loadNewCategory(currentCategory);
    }

    /**
     * Adds one box per shelf at its sections. Needs putShelves to have run first, because it reads
     * verticalShelfPositions and mRelativeLayout.
     */
    private void putItems(int width, int numberOfShelves) {
        for (int i = 0; i < numberOfShelves; i++) {
            final ShelfInfo shelfInfo = infoPerShelf[i];
            final ShelfItemView sv = new ShelfItemView(this, shelfInfo.getItemDescription(), shelfInfo.getTargetFaces(), shelfInfo.getCode());

            // What the store already holds for this item, as an int; zero when the item was never
            // stored.
            int existingQuantity = NumberExtKt.intFromObject(getStoreQuantity(shelfInfo.getItemID()));
            // Existing quantity is derived as desired minus the stored shortfall, so returning to
            // a category restores earlier edits: desired 20 with 5 stored gives existing 15, and
            // nothing stored gives existing equal to desired.
            shelfInfo.setExistingQuantity(shelfInfo.getQuantity() - existingQuantity);
            // A border marks a shelf whose existing quantity is below the desired one.
            sv.placeBorder(this, shelfInfo.getExistingQuantity() < shelfInfo.getQuantity());
            // Integer division; e.g. width 1080 over 12 sections gives 90 pixels per section.
            int sectionSize = width / sizePerShelf[i];

            // With sectionSize 90, startIndex 2 and length 4, the box spans x from 180 to 540, so
            // it is 360 pixels wide.
            int fromT = shelfInfo.getStartIndex() * sectionSize;
            int toT = fromT + shelfInfo.getLength() * sectionSize;
            // The box starts 30 pixels below the top of the band that ends at this shelf's strip;
            // with heightPerShelf 405 and the first strip at 405, topInd is 30.
            int topInd = verticalShelfPositions[i] - heightPerShelf + 30;

            sv.placeBorder(this, shelfInfo.getQuantity() > shelfInfo.getExistingQuantity());
            sv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog starts from the shelf's current values, so edits from an earlier
                    // tap are shown again.
                    final ShelfQuantitySelectionView comboPickerView = new ShelfQuantitySelectionView(PlanFromShelvesActivity.this, shelfInfo.getTargetFaces(), shelfInfo.getExistingFaces(),
                            shelfInfo.getItemID(), shelfInfo.getExistingQuantity(), shelfInfo.getPrice());
                    AlertDialog.Builder builder = new AlertDialog.Builder(PlanFromShelvesActivity.this);
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Any difference from the desired quantity or target faces, or
                                    // any positive price, turns the border on; otherwise it is
                                    // removed.
                                    boolean modified = comboPickerView.getExistingQuantity() != shelfInfo.getQuantity() ||
                                            comboPickerView.getExistingFaces() != shelfInfo.getTargetFaces() ||
                                            comboPickerView.getPrice()>0;
                                    sv.placeBorder(PlanFromShelvesActivity.this, modified);
                                    // These writes are what getShelfItems later reads to compute
                                    // the shortfall; cancelling the dialog leaves shelfInfo
                                    // unchanged.
                                    shelfInfo.setExistingQuantity(comboPickerView.getExistingQuantity());
                                    shelfInfo.setExistingFaces(comboPickerView.getExistingFaces());
                                    shelfInfo.setPrice(comboPickerView.getPrice());
                                    dialog.dismiss();
                                }
                            }
                    );
                    builder.setView(comboPickerView);
                    builder.setCancelable(true);
                    builder.show();
                }
            });
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

            // Box height leaves room for the 30-pixel offset above it, so with heightPerShelf 405
            // the box is 375 tall and its bottom meets the strip's top edge.
            layoutParams.height = heightPerShelf - 30;
            layoutParams.width = toT - fromT;
            layoutParams.leftMargin = fromT;
            layoutParams.topMargin = topInd;
            mRelativeLayout.addView(sv, layoutParams);
        }
    }


    /**
     * Draws one 30-pixel strip per shelf at offsets ind, 2*ind and so on; e.g. ind 405 with four
     * shelves gives 405, 810, 1215 and 1620. It also resolves mRelativeLayout, which putItems and
     * later loadNewCategory calls rely on.
     */
    private void putShelves(int ind, int numberOfShelves) {
        verticalShelfPositions = new int[numberOfShelves];
        int acum = 0;
        mRelativeLayout = findViewById(R.id.selves_relative_layout);

        for (int i = 0; i < numberOfShelves; i++) {
            acum += ind;
            verticalShelfPositions[i] = acum;
            View shelf = new View(this);
            shelf.setBackground(ContextExtKt.getDrawableResource(this, R.drawable.shelf_front));
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            layoutParams.height = 30;
            layoutParams.topMargin = acum;
            mRelativeLayout.addView(shelf, layoutParams);
        }
    }

    /**
     * Each extra is read only when present, so missing ones leave the fields at their defaults:
     * null arrays, null category and job id 0.
     */
    private void loadParameters() {

        Intent intent = getIntent();
        if (intent != null) {

            if (intent.hasExtra("PARAM_SELECTION_JOB_ID")) {
                mSelectionJobID = intent.getIntExtra("PARAM_SELECTION_JOB_ID", 0);
            }

            if (intent.hasExtra(SIZE_PER_SHELF)) {
                sizePerShelf = intent.getIntArrayExtra(SIZE_PER_SHELF);
            }

            if (intent.hasExtra(CATEGORY)) {
                currentCategory = intent.getStringExtra(CATEGORY);
            }

            if (intent.hasExtra(INFO_PER_SHELF)) {
                // The array comes back typed as Parcelable[], so each element is cast to ShelfInfo
                // one by one.
                Parcelable[] parcels = getIntent().getExtras().getParcelableArray(INFO_PER_SHELF);
                if (parcels != null) {
                    infoPerShelf = new ShelfInfo[parcels.length];
                    for (int i = 0; i < parcels.length; i++) {
                        infoPerShelf[i] = (ShelfInfo) parcels[i];
                    }
                }
            }
        }
    }

    /**
     * Writes the shortfall (desired minus existing) of each shelf into the store when it is
     * positive, and zeroes an earlier stored one otherwise. It reads sizePerShelf.length, so infoPerShelf must have at least that many
     * entries.
     */
    public void getShelfItems() {

        final MainDBHelper mainDBHelper = new MainDBHelper(PlanFromShelvesActivity.this);
        SQLiteDatabase db = mainDBHelper.getReadableDatabase();
        String query;
        Cursor cur;

        for (int i = 0; i < sizePerShelf.length; i++) {
            ShelfInfo shelfInfo = infoPerShelf[i];
            String itemID = shelfInfo.getItemID();
            // For example, desired 20 and existing 15 give a shortfall of 5.
            Float shortfall = NumberExtKt.floatFromObject(shelfInfo.getQuantity() - shelfInfo.getExistingQuantity());
            // The shortfall is spliced in as a constant column named quantity, so the row handed
            // to the store carries it alongside the item's own columns.
            query = "select i.ItemId as ItemId , i.Code as Code , i.Description as Description , " +
                    "i.WholeSalePrice as price , i.Discount as discount , " + shortfall + " quantity, *\n" +
                    "        from Items i where ItemId = ?";

            cur = db.rawQuery(query, new String[]{String.valueOf(itemID)});
            // Only the first matching row is used.
            cur.moveToFirst();

            if (shortfall > 0) {
                myStore.setQuantity(CursorUtils.getRow(cur), shortfall);
            } else if (myStore.getItem(itemID) != null) {
                myStore.setQuantity(CursorUtils.getRow(cur), 0f);
            }
            cur.close();
        }

        // Snapshot of all stored items from every category visited, which the callers hand to the
        // selection job.
        storedDataItems = myStore.getStoredItems();
        db.close();
        mainDBHelper.close();
    }

    /**
     * Looks up the item row and returns the quantity the store holds for that row, or 0 when the
     * store has no entry for the id.
     */
    public float getStoreQuantity(String itemID) {

        final MainDBHelper mainDBHelper = new MainDBHelper(PlanFromShelvesActivity.this);
        SQLiteDatabase db = mainDBHelper.getReadableDatabase();

        String query = "select i.ItemId as gid , i.Code as code , i.Description as description , " +
                "i.WholeSalePrice as price , i.Discount as discount, *\n" +
                "        from Items i where ItemId = ?";

        Cursor cur = db.rawQuery(query, new String[]{String.valueOf(itemID)});
        cur.moveToFirst();
        db.close();
        mainDBHelper.close();

        // Items without a store entry return 0 without the row being used.
        if (myStore.getItem(itemID) != null) {
            return myStore.getQuantity(CursorUtils.getRow(cur));
        }

        return 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.plan_shelves_menu, menu);

        // Each title from the menu resource is passed through getString as text and replaced by
        // the result.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            menuItem.setTitle(getString(menuItem.getTitle().toString()));
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home button acts like back: it saves the current shelves, hands every stored item to
        // the selection job and closes with RESULT_OK.
        if (item.getItemId() == android.R.id.home) {
            getShelfItems();
            ItemSelectionManager.getInstance().getJob(mSelectionJobID).addItemsResult(storedDataItems);
            setResult(RESULT_OK, new Intent());
            finish();
            return true;
        }

        if (item.getItemId() == R.id.category1) {
            // Selecting the category already shown does nothing; otherwise the current shelves are
            // saved into the store before the layout is replaced, so their edits are kept.
            if (!currentCategory.equals("category1")) {
                getShelfItems();
                loadNewCategory("category1");
            }
        } else if (item.getItemId() == R.id.category2) {
            if (!currentCategory.equals("category2")) {
                getShelfItems();
                loadNewCategory("category2");
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the shelf data for the two known categories, then lays out the screen; for any
     * other name the arrays from the intent stay in use and existing views are not cleared.
     */
    private void loadNewCategory(String cat) {

        ShelfInfo si1, si2, si3, si4, si5;

        if (cat.equals("category1")) {

            // Null on the first load from onCreate, since putShelves has not yet looked the layout
            // up.
            if (mRelativeLayout != null)
                mRelativeLayout.removeAllViews();
            si1 = new ShelfInfo("e5b48234-6783-4353-a3fb-f98e5aeb9d59", "SOFT BARS ΦΡΑΟΥΛΑ", 2, 4, 20, "001V010", 2);
            si2 = new ShelfInfo("ae257fef-97b5-4e1b-859d-907d351d6f80", "ΜΠΙΣΚΟΤΑ ΒΡΩΜΗΣ ΜΑΥΡΗ ΣΟΚΟΛΑΤΑ 200gr", 6, 2, 10, "001V003", 3);
            si3 = new ShelfInfo("7d4ff4e3-157e-42f0-9875-aef85c58059d", "ΜΠΙΣΚΟΤΑ ΒΡΩΜΗΣ CRANBERRIES 200gr", 0, 2, 20, "001V002", 3);
            si4 = new ShelfInfo("d413804e-c580-429b-a40c-182048087331", "PREMIUM COOKIES ΒΑΝΙΛΙΑ 250gr", 0, 2, 20, "001V006", 1);
            sizePerShelf = new int[]{12, 8, 8, 4};
            infoPerShelf = new ShelfInfo[]{si1, si2, si3, si4};
            currentCategory = "category1";
        } else if (cat.equals("category2")) {

            if (mRelativeLayout != null)
                mRelativeLayout.removeAllViews();
            si1 = new ShelfInfo("7d358dc6-7c14-4c09-8863-31da1658247e", "BIANCA BAR 100gr", 8, 4, 20, "001V007", 3);
            si2 = new ShelfInfo("15a6cda6-39b5-487c-a8cf-4ae00e69658a", "PREMIUM COOKIES ΚΑΚΑΟ 250gr", 12, 2, 10, "001V005", 1);
            si3 = new ShelfInfo("3a89a651-9358-4f17-8aae-c3f3664fa3da", "ΜΠΙΣΚΟΤΑ ΒΡΩΜΗΣ ΜΕΛΙ 200gr", 0, 2, 20, "001V004", 4);
            si4 = new ShelfInfo("31f6305d-79ba-4824-bd16-f8195423a33f", "BIANCA BAG 150gr", 10, 12, 20, "001V009", 2);
            si5 = new ShelfInfo("f6e8f34d-07f5-460a-b105-2e1558d7b23c", "MUST COOKIES CREAM 200gr", 0, 2, 30, "001V001", 2);

            sizePerShelf = new int[]{12, 18, 8, 24, 2};
            infoPerShelf = new ShelfInfo[]{si1, si2, si3, si4, si5};
            currentCategory = "category2";
        }

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // 300 pixels are held back from the screen height; e.g. 1920 leaves 1620, which over 4
        // shelves gives heightPerShelf 405.
        int height = displayMetrics.heightPixels - 300;
        heightPerShelf = height / sizePerShelf.length;
        // Shelves must be placed before items, because putItems reads the offsets and layout set
        // here.
        putShelves(heightPerShelf, sizePerShelf.length);
        putItems(displayMetrics.widthPixels, sizePerShelf.length);
    }

    @Override
    public ArrayList<ContextAction> getCommandActions() {
        return null;
    }

    /**
     * Same save-and-return path as the home button.
     */
    @Override
    public void onBackPressed() {
        getShelfItems();
        ItemSelectionManager.getInstance().getJob(mSelectionJobID).addItemsResult(storedDataItems);
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
