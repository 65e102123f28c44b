/*
 * Shows a list of ComplexSelection entries as cards, each with the colour, size and quantity of
 * one selection, and reports a tapped card to a TotalsSelectionListener. The adapter keeps its own
 * list: the constructor starts from a shallow copy of the given data, and swap replaces that
 * copy's contents. The caller's list object is therefore not modified by the adapter, though the
 * selection objects themselves are shared.
 */
package gr.dorbeno.sfa.ui.complexitems;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import gr.dorbeno.sfa.R;

import java.util.ArrayList;

class FeatureAdapter extends RecyclerView.Adapter<FeatureAdapter.ViewHolder> {

    private ArrayList<ComplexSelection> mDataSet = new ArrayList<>();
    private Context mContext;
    private final TotalsSelectionListener mListener;

    FeatureAdapter(Context context, ArrayList<ComplexSelection> data, TotalsSelectionListener listener) {
        mContext = context;
        // Shallow copy, so this is a different list that holds the same ComplexSelection objects.
        mDataSet = (ArrayList<ComplexSelection>) data.clone();
        mListener = listener;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.selection_custom_view, parent, false);
        return new ViewHolder(view);
    }


    void swap(ArrayList<ComplexSelection> data) {
        // Clears and refills the existing list instead of replacing it, then redraws every row.
        mDataSet.clear();
        mDataSet.addAll(data);
        notifyDataSetChanged();
    }


    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final ComplexSelection selection = mDataSet.get(position);
        // Index 0 is shown as colour and index 1 as size, so every selection here needs at least
        // two feature values or get throws IndexOutOfBoundsException.
        String colorValue = selection.getFeatureValues().get(0);
        String sizeValue = selection.getFeatureValues().get(1);
        int quantity = selection.getQuantity();

        holder.mQuantityTextView.setText(String.valueOf(quantity));
        holder.mSizeTextView.setText(sizeValue);
        holder.mColorTextView.setText(colorValue);

        // The listener receives the selection bound at this position; a recycled holder gets a new
        // click listener on each bind, which replaces the old one.
        holder.mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onTotalSelected(selection);
            }
        });
    }


    @Override
    public int getItemCount() {
        return mDataSet.size();
    }


    interface TotalsSelectionListener {
        void onTotalSelected(ComplexSelection selection);
    }



    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mQuantityTextView;
        TextView mSizeTextView;
        TextView mColorTextView;
        CardView mCardView;

        ViewHolder(View itemView) {
            super(itemView);
            mCardView = itemView.findViewById(R.id.card_view);
            mColorTextView = itemView.findViewById(R.id.tv_color);
            mSizeTextView = itemView.findViewById(R.id.tv_size);
            mQuantityTextView = itemView.findViewById(R.id.tv_quantity);
        }
    }
}
