/*
 * RecyclerView adapter that always shows exactly one placeholder row, with an image for either a
 * network error or empty data. Each setter returns the adapter so calls can be chained. itemHeight
 * and the click listener are read only in onCreateViewHolder, so changing them later leaves
 * already-created holders unchanged. errorType is read on every bind. Each holder binds its images
 * with ButterKnife and forwards taps on the row to the optional listener.
 */
package com.cylalia.fantasy.app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cylalia.fantasy.R;

public class ErrorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int ERROR_TYPE_NETWORK = 0x10;
    public static final int ERROR_TYPE_DATA = 0x11;

    private int itemHeight;
    private int errorType = ERROR_TYPE_DATA;

    private OnItemClickListener itemClickListener;


    public ErrorAdapter(Context context) {
    }

    public ErrorAdapter setErrorType(int errorType) {
        this.errorType = errorType;
        return this;
    }


    public ErrorAdapter setItemHeight(int height) {
        this.itemHeight = height;
        return this;
    }

    public ErrorAdapter setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        return this;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        EmptyViewHolder viewHolder = (EmptyViewHolder) holder;
        // Both images are hidden first because holders are reused. An errorType other than the two
        // constants leaves both hidden.
        viewHolder.imagevNoNet.setVisibility(View.GONE);
        viewHolder.imagevNoData.setVisibility(View.GONE);
        Log.d("ErrorAdapter", "itemHeight:" + viewHolder.imagevNoNet.getMeasuredHeight());
        if (errorType == ERROR_TYPE_NETWORK) {
            viewHolder.imagevNoNet.setVisibility(View.VISIBLE);
        } else if (errorType == ERROR_TYPE_DATA) {
            viewHolder.imagevNoData.setVisibility(View.VISIBLE);
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.public_loading_layout, viewGroup, false);
        // Zero keeps the height from the layout file. A value such as 600 overrides it to 600
        // pixels.
        if (itemHeight != 0) {
            // The cast holds because inflating with the RecyclerView parent and attachToRoot false
            // yields RecyclerView.LayoutParams.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            params.height = itemHeight;
            view.setLayoutParams(params);
        }
        return new EmptyViewHolder(view, itemClickListener);
    }

    @Override
    public int getItemCount() {
        // Always exactly one row, whatever the error type.
        return 1;
    }

    public class EmptyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @BindView(R.id.imagev_no_data)
        ImageView imagevNoData;
        @BindView(R.id.imagev_no_net)
        ImageView imagevNoNet;

        private OnItemClickListener listener;

        public EmptyViewHolder(@NonNull View itemView, OnItemClickListener listener) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // With only one row, the position passed is normally 0.
                listener.onItemClick(view, getPosition());
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int postion);
    }
}
