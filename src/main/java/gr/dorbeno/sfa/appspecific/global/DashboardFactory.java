/*
 * Picks the layout manager for the dashboard from the layout name carried by a DashboardCommand.
 * The name is lower-cased and matched against a fixed set of keys, and each key maps to one
 * DashboardLayoutManager subclass built with the given context. Anything unmatched, empty or
 * missing yields OneAndListLayoutManager. The manager that comes back needs inflateLayout called
 * before addView, because addView writes into containers that are only found during inflation.
 */
package gr.dorbeno.sfa.appspecific.global;

import android.content.Context;
import android.text.TextUtils;

import gr.dorbeno.sfa.appspecific.layoutmanagers.DashboardLayoutManager;
import gr.dorbeno.sfa.appspecific.layoutmanagers.ListAndOneLayoutManager;
import gr.dorbeno.sfa.appspecific.layoutmanagers.ListAndTwoLayoutManager;
import gr.dorbeno.sfa.appspecific.layoutmanagers.OneAndListLayoutManager;
import gr.dorbeno.sfa.appspecific.layoutmanagers.OneAndTwoLayoutManager;
import gr.dorbeno.sfa.appspecific.layoutmanagers.OneLayoutManager;
import gr.dorbeno.sfa.appspecific.layoutmanagers.OneListLayoutManager;
import gr.dorbeno.sfa.appspecific.layoutmanagers.QuadLayoutManager;
import gr.dorbeno.sfa.appspecific.layoutmanagers.ThreeListsLayoutManager;
import gr.dorbeno.sfa.appspecific.layoutmanagers.TwoColumnsLayoutManager;
import gr.dorbeno.sfa.appspecific.layoutmanagers.TwoListsLayoutManager;
import gr.dorbeno.sfa.commands.appcommands.DashboardCommand;

public class DashboardFactory {

    //used to create appropriate layout for the dashboard fragment, based on the args provided
    public static DashboardLayoutManager createLayoutManager(Context context, DashboardCommand command) {
        // The default is set up front, so a null command or a null or empty layout string skips
        // the switch and still returns OneAndListLayoutManager.
        DashboardLayoutManager layoutManager = new OneAndListLayoutManager(context);
        if (command != null && !TextUtils.isEmpty(command.layout)) {
            // Matching ignores case: a layout of "Quad" or "QUAD" lower-cases to "quad" and
            // selects QuadLayoutManager.
            switch (command.layout.toLowerCase()) {
                case "one":
                    layoutManager = new OneLayoutManager(context);
                    break;
                case "split2":
                    layoutManager = new TwoColumnsLayoutManager(context);
                    break;
                case "split3":
                    layoutManager = new OneAndTwoLayoutManager(context);
                    break;
                case "split3withlist":
                    layoutManager = new ListAndTwoLayoutManager(context);
                    break;
                case "listandone":
                    layoutManager = new ListAndOneLayoutManager(context);
                    break;
                case "list1":
                    layoutManager = new OneListLayoutManager(context);
                    break;
                case "list2":
                    layoutManager = new TwoListsLayoutManager(context);
                    break;
                case "list3":
                    layoutManager = new ThreeListsLayoutManager(context);
                    break;
                case "quad":
                    layoutManager = new QuadLayoutManager(context);
                    break;
                default:
                    // Unknown names fall back to the same manager as the initial default, so every
                    // path assigns a new instance and the method never returns null.
                    layoutManager = new OneAndListLayoutManager(context);
                    break;
            }
        }
        return layoutManager;
    }
}
