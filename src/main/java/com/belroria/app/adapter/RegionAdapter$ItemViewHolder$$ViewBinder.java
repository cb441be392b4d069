/*
 * Wires the six views of a region row into a RegionAdapter.ItemViewHolder. bind finds each view by
 * id in the source, casts it to its field's type and stores it, and unbind sets all six fields
 * back to null. Every view is required, so if the row layout lacks one of these ids, or holds a
 * view of another type under it, bind fails before the holder attaches its click listeners.
 */
package com.belroria.app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.belroria.R;

public class RegionAdapter$ItemViewHolder$$ViewBinder<T extends RegionAdapter.ItemViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The id iv_flag uses an underscore while the field is ivFlag. The message string always names
    // the field, not the id.
    view = (View) finder.findRequiredView(source, R.id.iv_flag, "field 'ivFlag'");
    target.ivFlag = (ImageView) finder.castView(view, R.id.iv_flag, "field 'ivFlag'");
    view = (View) finder.findRequiredView(source, R.id.txtRegionName, "field 'txtRegionName'");
    target.txtRegionName = (TextView) finder.castView(view, R.id.txtRegionName, "field 'txtRegionName'");
    view = (View) finder.findRequiredView(source, R.id.btnRegionCancel, "field 'btnRegionCancel'");
    target.btnRegionCancel = (ImageView) finder.castView(view, R.id.btnRegionCancel, "field 'btnRegionCancel'");
    view = (View) finder.findRequiredView(source, R.id.ivRegionData, "field 'ivRegionData'");
    target.ivRegionData = (ImageView) finder.castView(view, R.id.ivRegionData, "field 'ivRegionData'");
    view = (View) finder.findRequiredView(source, R.id.ivDelete, "field 'ivDelete'");
    target.ivDelete = (ImageView) finder.castView(view, R.id.ivDelete, "field 'ivDelete'");
    view = (View) finder.findRequiredView(source, R.id.txtDownloadProgress, "field 'txtDownloadProgress'");
    target.txtDownloadProgress = (TextView) finder.castView(view, R.id.txtDownloadProgress, "field 'txtDownloadProgress'");
  }

  @Override public void unbind(T target) {
    target.ivFlag = null;
    target.txtRegionName = null;
    target.btnRegionCancel = null;
    target.ivRegionData = null;
    target.ivDelete = null;
    target.txtDownloadProgress = null;
  }
}
