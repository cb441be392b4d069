/*
 * Feeds a RecyclerView navigation drawer from one mixed list, where each element's class must
 * match its row: a Person at position 0 becomes the header, MenuSettingItem entries at positions 1
 * and 3 become switch rows, and MenuItem entries elsewhere become plain rows. getItemViewType
 * chooses the row kind from the position alone, onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder casts the element according to the holder's class. Plain row clicks go to
 * the listener as a position. The two switch rows instead update GlobalSettings, the item and the
 * shared preferences, then redraw the whole list.
 */
package com.belroria.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;
import com.belroria.R;
import com.belroria.app.GlobalSettings;
import com.belroria.app.listener.OnItemClickListener;
import com.belroria.app.model.MenuItem;
import com.belroria.app.model.MenuSettingItem;
import com.belroria.app.model.Person;

import java.util.ArrayList;

public class NavigationDrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = NavigationDrawerAdapter.class.getSimpleName();
    /**
     * Row kind codes. onCreateViewHolder tests only HEADER and ITEM, so TYPE_UNIT and any other
     * value fall through to the switch layout.
     */
    private int TYPE_ITEM = 1;
    Context context;
    private int TYPE_HEADER = 2;
    private int TYPE_UNIT = 5;
    private LayoutInflater mInflater;
    /**
     * Keeps the caller's list by reference, so outside changes to that list and the item updates
     * made in the switch handler appear on the next bind.
     */
    ArrayList<Object> menuItemList = new ArrayList<>(0);

    OnItemClickListener mListener;

    public NavigationDrawerAdapter(Context c, ArrayList<Object> menu, OnItemClickListener listener) {
        context = c;
        menuItemList = menu;
        mInflater = LayoutInflater.from(context);
        mListener = listener;
    }

    /**
     * Swaps the backing list without calling any notify method, so the caller must refresh the
     * RecyclerView before the new list appears.
     */
    public void setItems(ArrayList<Object> menuElementList) {
        this.menuItemList = menuElementList;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;
        View convertView;

        if (viewType == TYPE_HEADER) {
            convertView = mInflater.inflate(R.layout.row_navigation_header, parent, false);
            holder = new HeaderViewHolder(convertView);

        } else if (viewType == TYPE_ITEM) {
            convertView = mInflater.inflate(R.layout.row_navigation_item, parent, false);
            holder = new ItemViewHolder(convertView);
        } else {
            // Reached for TYPE_UNIT, which means positions 1 and 3.
            convertView = mInflater.inflate(R.layout.row_navigation_switch, parent, false);
            holder = new SettingItemViewHolder(convertView);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Dispatch goes by holder class and not by position, so the element at this position must
        // have the class the holder expects, or the cast throws ClassCastException.
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
            // The header binds only the name and email. The image view it holds is not filled
            // here.
            Person p = (Person) menuItemList.get(position);
            viewHolder.tvName.setText(p.name);
            viewHolder.tvEmail.setText(p.email);
        } else if (holder instanceof ItemViewHolder) {

            ItemViewHolder viewHolder = (ItemViewHolder) holder;

            MenuItem item = (MenuItem) menuItemList.get(position);

            viewHolder.ivIcon.setImageResource(item.getIcon());
            viewHolder.tvLabel.setText(item.getText());
        } else {
            SettingItemViewHolder viewHolder = (SettingItemViewHolder) holder;

            MenuSettingItem item = (MenuSettingItem) menuItemList.get(position);

            viewHolder.ivIcon.setImageResource(item.getIcon());
            viewHolder.tvLabel.setText(item.getText());
            // The state image and the SwitchCompat are both set from item.isValue(), so after
            // every bind they show the same state.
            if (item.isValue()) {
                viewHolder.swSetting.setImageResource(item.getOnImage());
            } else {
                viewHolder.swSetting.setImageResource(item.getOffImage());
            }
            viewHolder.swSetting1.setChecked(item.isValue());
        }
    }

    @Override
    public int getItemCount() {
        return menuItemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position decides the row kind: 0 gives TYPE_HEADER, 1 and 3 give TYPE_UNIT, and
        // every other position, such as 2 or 4, gives TYPE_ITEM. The list contents are never
        // checked.
        return position == 0 ? TYPE_HEADER : position == 1 || position == 3 ? TYPE_UNIT : TYPE_ITEM;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @Bind(R.id.ivNavIcon)
        ImageView ivIcon;
        @Bind(R.id.tvItemLabel)
        TextView tvLabel;

        public ItemViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            // The whole row is clickable and reports only its adapter position, which can be
            // NO_POSITION (-1) while the row is being removed.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            if (mListener != null) {
                mListener.onItemClicked(getAdapterPosition());
            }
        }
    }

    class SettingItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @Bind(R.id.ivNavIcon)
        ImageView ivIcon;
        @Bind(R.id.tvItemLabel)
        TextView tvLabel;
        @Bind(R.id.swSetting)
        ImageView swSetting;
        @Bind(R.id.swSetting1)
        SwitchCompat swSetting1;

        public SettingItemViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            // Only the switch gets this listener, so taps anywhere else on a setting row are not
            // reported.
            swSetting1.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {

            // Position 1 holds the KPH/MPH unit switch and position 3 the notification switch. A
            // click on any other setting row does nothing.
            if (v.getId() == R.id.swSetting1 && getAdapterPosition() == 1) {
                if (mListener != null) {
                    MenuSettingItem item = (MenuSettingItem) menuItemList.get(getAdapterPosition());
                    // When onClick runs, the switch has already toggled, so isChecked gives the
                    // new state: unchecked selects KPH and checked selects MPH.
                    if (!swSetting1.isChecked()) {
                        Log.d(TAG, "KPH");
                        item.setText(R.string.unit_kph);
                        GlobalSettings.UNIT = "KPH";
                    } else {
                        Log.d(TAG, "MPH");
                        item.setText(R.string.unit_mph);
                        GlobalSettings.UNIT = "MPH";
                    }
                    item.setValue(swSetting1.isChecked());
                    //SharedPreference global unit changes...
                    SharedPreferences prefs = context.getSharedPreferences("com.belroria.app", Context.MODE_PRIVATE);
                    // Stores the unit under the key unit in the private preferences file
                    // com.belroria.app. apply starts an asynchronous write, then commit writes
                    // synchronously before the list redraws.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("unit", GlobalSettings.UNIT);
                    editor.apply();
                    editor.commit();

                    // Rebinding every row lets this row pick up the new text and value set on its
                    // item.
                    notifyDataSetChanged();
                }
            } else if (v.getId() == R.id.swSetting1 && getAdapterPosition() == 3) {

                // Unlike the unit branch, this branch runs whether or not a listener is set. It
                // stores the new checked state in GlobalSettings, in preferences under the key
                // isNoti and on the item.
                GlobalSettings.isEnableNotification = swSetting1.isChecked();
                SharedPreferences prefs = context.getSharedPreferences("com.belroria.app", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("isNoti", swSetting1.isChecked());
                MenuSettingItem item = (MenuSettingItem) menuItemList.get(getAdapterPosition());
                item.setValue(swSetting1.isChecked());
                editor.apply();
                editor.commit();

                notifyDataSetChanged();
                // Turning notifications on opens the system ringtone picker for notification
                // sounds with no tone preselected. context must be an Activity or the cast throws,
                // and the pick comes back to that Activity's onActivityResult with request code 5.
                if (swSetting1.isChecked()) {

                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                    ((Activity) context).startActivityForResult(intent, 5);
                }
            }
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @Bind(R.id.profileImage)
        SimpleDraweeView image;
        @Bind(R.id.tvName)
        TextView tvName;
        @Bind(R.id.tvEmail)
        TextView tvEmail;

        public HeaderViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        @Override
        public void onClick(View v) {

        }
    }

}
