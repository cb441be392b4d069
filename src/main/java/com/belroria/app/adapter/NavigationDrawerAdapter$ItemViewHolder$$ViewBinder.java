/*
 * Finds the icon and label views of a drawer item row by id, casts them into an ItemViewHolder's
 * fields and clears both fields again in unbind. The layout ids ivNavIcon and tvItemLabel differ
 * from the field names ivIcon and tvLabel.
 */
package com.belroria.app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.belroria.R;

public class NavigationDrawerAdapter$ItemViewHolder$$ViewBinder<T extends NavigationDrawerAdapter.ItemViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.ivNavIcon, "field 'ivIcon'");
    target.ivIcon = (ImageView) finder.castView(view, R.id.ivNavIcon, "field 'ivIcon'");
    view = (View) finder.findRequiredView(source, R.id.tvItemLabel, "field 'tvLabel'");
    target.tvLabel = (TextView) finder.castView(view, R.id.tvItemLabel, "field 'tvLabel'");
  }

  @Override public void unbind(T target) {
    target.ivIcon = null;
    target.tvLabel = null;
  }
}
