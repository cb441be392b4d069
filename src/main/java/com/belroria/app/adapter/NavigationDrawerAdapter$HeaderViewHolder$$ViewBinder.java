/*
 * Attaches the drawer header's views to a HeaderViewHolder. bind finds each required view by id in
 * the source, casts it and stores it in the holder's field. unbind sets those fields back to null.
 */
package com.belroria.app.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;
import com.belroria.R;

public class NavigationDrawerAdapter$HeaderViewHolder$$ViewBinder<T extends NavigationDrawerAdapter.HeaderViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.tvName, "field 'tvName'");
    target.tvName = (TextView) finder.castView(view, R.id.tvName, "field 'tvName'");
    view = (View) finder.findRequiredView(source, R.id.tvEmail, "field 'tvEmail'");
    target.tvEmail = (TextView) finder.castView(view, R.id.tvEmail, "field 'tvEmail'");
    // The layout id profileImage fills the field named image, and the message string names the
    // field, not the id.
    view = (View) finder.findRequiredView(source, R.id.profileImage, "field 'image'");
    target.image = (SimpleDraweeView) finder.castView(view, R.id.profileImage, "field 'image'");
  }

  @Override public void unbind(T target) {
    target.tvName = null;
    target.tvEmail = null;
    target.image = null;
  }
}
