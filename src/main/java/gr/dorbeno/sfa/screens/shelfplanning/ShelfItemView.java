/*
 * A box for one shelf item that shows its description, its target face count and an image looked
 * up by item code. The shelf screen toggles a border on it to mark shelves that differ from plan.
 */
package gr.dorbeno.sfa.screens.shelfplanning;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.utils.ContextExtKt;

public class ShelfItemView extends RelativeLayout {

    public ShelfItemView(Context context, String name, int faces, String code) {
        super(context);

        initialize(name, faces, code);
    }

    private void initialize(String name, int faces, String code) {

        inflate(getContext(), R.layout.shelf_item_view, this);
        TextView tv = findViewById(R.id.item_description);
        TextView facesTv = findViewById(R.id.shelf_item_target_faces);
        ImageView iv = findViewById(R.id.shelf_background_image);

        tv.setText(name);
        facesTv.setText(String.valueOf(faces));
        // Images are looked up in assets by item code, so code X maps to images/X.jpeg.
        String imageURI = "images/" + code + ".jpeg";

        Bitmap bmp = ContextExtKt.getBitmapFromAsset(getContext(), imageURI, new BitmapFactory.Options());
        // When no bitmap comes back for that path, a plain green background stands in for the
        // image.
        if (bmp != null)
            iv.setImageBitmap(bmp);
        else
            iv.setBackgroundColor(ContextExtKt.getResourceColor(getContext(), android.R.color.holo_green_light));
    }

    /**
     * True sets the border drawable; false clears the background entirely.
     */
    protected void placeBorder(Context context, boolean present) {
        if (present)
            setBackground(ContextExtKt.getDrawableResource(context, R.drawable.border));
        else
            setBackground(null);
    }
}
