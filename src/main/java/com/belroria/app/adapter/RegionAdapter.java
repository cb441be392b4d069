/*
 * Shows one row per RegionData in a RecyclerView, each with a flag, a name, and controls whose
 * visibility follows the region's download state. onBindViewHolder first hides the cancel control
 * and the progress text, then picks from isDownloaded and percentage which of the fetch icon, the
 * cancel and delete controls, or the progress text appear. Clicks on the three controls go to the
 * listener as the row position plus an action code of 0, 1 or 10.
 */
package com.belroria.app.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.belroria.R;
import com.belroria.app.RegionData;
import com.belroria.app.listener.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class RegionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>   {


    Context context;
    List<RegionData> regionList = new ArrayList<>(0);

    OnItemClickListener mListener;
    private LayoutInflater mInflater;


    public RegionAdapter(Context c, List<RegionData> menu, OnItemClickListener listener) {
        context = c;
        regionList = menu;
        mInflater = LayoutInflater.from(context);
        mListener = listener;
    }

    /**
     * Replaces the list reference without notifying, so the caller must call a notify method
     * afterwards. The constructor likewise stores the caller's list itself.
     */
    public void setItems(ArrayList<RegionData> menuElementList) {
        this.regionList = menuElementList;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;
        View convertView;

        // All rows share one layout, so viewType is ignored.
        convertView = mInflater.inflate(R.layout.subitem_region, parent, false);
        holder = new ItemViewHolder(convertView);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ItemViewHolder viewHolder = (ItemViewHolder) holder;

        RegionData item = regionList.get(position);

        // Flag drawable is looked up by the lower-cased country code
        String uri = "@drawable/"+item.country.toLowerCase();
        // getIdentifier returns 0 when no drawable matches. getDrawable then throws, and the catch
        // clears the flag view, which may hold another region's flag. country must be non-null,
        // because toLowerCase runs outside the try.
        int imageResource = context.getResources().getIdentifier(uri, null, context.getPackageName());
        try {
            viewHolder.ivFlag.setImageDrawable(ContextCompat.getDrawable(context, imageResource));
        }catch (Exception e){
            viewHolder.ivFlag.setImageDrawable(null);
        }
        viewHolder.txtRegionName.setText(item.name);
        // Holders are recycled, so these views are hidden first and each branch below sets every
        // control explicitly. Without this, a row could keep an earlier region's progress text or
        // buttons.
        viewHolder.btnRegionCancel.setVisibility(View.GONE);
        viewHolder.txtDownloadProgress.setVisibility(View.GONE);

        // Downloaded rows show cancel and delete and hide the fetch icon. All other rows show the
        // fetch icon and hide both.
        if(item.isDownloaded) {
            viewHolder.ivRegionData.setVisibility(View.GONE);
            viewHolder.btnRegionCancel.setVisibility(View.VISIBLE);
            viewHolder.ivDelete.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.ivRegionData.setVisibility(View.VISIBLE);
            viewHolder.btnRegionCancel.setVisibility(View.GONE);
            viewHolder.ivDelete.setVisibility(View.GONE);
        }


        // A region that is not downloaded but has percentage text, such as "42%", shows that text
        // in place of the fetch icon. A null or empty percentage keeps the icon, because
        // TextUtils.isEmpty is true for both.
        if (!item.isDownloaded && !TextUtils.isEmpty(item.percentage)) {
            viewHolder.ivRegionData.setVisibility(View.GONE);
            viewHolder.txtDownloadProgress.setVisibility(View.VISIBLE);
            viewHolder.txtDownloadProgress.setText(item.percentage);
        }

    }


    @Override
    public int getItemCount() {
        return regionList.size();
    }


    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @Bind(R.id.iv_flag)
        ImageView ivFlag;
        @Bind(R.id.txtRegionName)
        TextView txtRegionName;
        @Bind(R.id.btnRegionCancel)
        ImageView btnRegionCancel;
        @Bind(R.id.ivRegionData)
        ImageView ivRegionData;
        @Bind(R.id.ivDelete)
        ImageView ivDelete;
        @Bind(R.id.txtDownloadProgress)
        TextView txtDownloadProgress;

        public ItemViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            // The row itself is not clickable; only these three controls report clicks.
            btnRegionCancel.setOnClickListener(this);
            ivRegionData.setOnClickListener(this);
            ivDelete.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Log.i("myLog", "ItemViewHolder::" + v.getId());
            if (mListener != null) {
                Log.i("myLog", "mListener::");
                switch (v.getId()) {
                    case R.id.btnRegionCancel:
                        // Each control maps to a fixed action code: cancel gives 0, fetch gives 1
                        // and delete gives 10. The position may be NO_POSITION (-1) while the row
                        // is being removed.
                        mListener.onItemClicked(getAdapterPosition(), 0);
                        break;
                    case R.id.ivRegionData:
                        mListener.onItemClicked(getAdapterPosition(), 1);
                        // The fetch icon hides at once, before any rebind. The next
                        // onBindViewHolder sets its visibility again from the item.
                        ivRegionData.setVisibility(View.GONE);
                        break;
                    case R.id.ivDelete:
                        mListener.onItemClicked(getAdapterPosition(), 10);
                        break;

                }

            }

        }
    }



}
