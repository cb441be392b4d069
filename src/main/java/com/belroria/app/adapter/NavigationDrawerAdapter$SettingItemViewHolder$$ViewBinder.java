/*
 * Fills a SettingItemViewHolder with the icon, label, state image and toggle views of a switch
 * row, each found by id and cast to its field's type, and nulls all four in unbind.
 */
package com.belroria.app.adapter;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.belroria.R;

public class NavigationDrawerAdapter$SettingItemViewHolder$$ViewBinder<T extends NavigationDrawerAdapter.SettingItemViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.ivNavIcon, "field 'ivIcon'");
    target.ivIcon = (ImageView) finder.castView(view, R.id.ivNavIcon, "field 'ivIcon'");
    view = (View) finder.findRequiredView(source, R.id.tvItemLabel, "field 'tvLabel'");
    target.tvLabel = (TextView) finder.castView(view, R.id.tvItemLabel, "field 'tvLabel'");
    // The view under swSetting is cast to ImageView and later shows the on or off drawable, while
    // swSetting1 is the SwitchCompat that takes the clicks.
    view = (View) finder.findRequiredView(source, R.id.swSetting, "field 'swSetting'");
    target.swSetting = (ImageView) finder.castView(view, R.id.swSetting, "field 'swSetting'");
    view = (View) finder.findRequiredView(source, R.id.swSetting1, "field 'swSetting1'");
    target.swSetting1 = (SwitchCompat) finder.castView(view, R.id.swSetting1, "field 'swSetting1'");
  }

  @Override public void unbind(T target) {
    target.ivIcon = null;
    target.tvLabel = null;
    target.swSetting = null;
    target.swSetting1 = null;
  }
}
