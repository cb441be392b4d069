/*
 * Wires the four layout views that MainActivity marks with @Bind into its fields, and clears them
 * again. bind looks up each id in the given source and casts it to the field's type, and unbind
 * sets the same four fields to null.
 */
package com.belroria.app;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import com.belroria.R;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field description when the id is absent, so a layout
    // without any one of these ids stops binding at that view.
    view = finder.findRequiredView(source, R.id.root_layout, "field 'rootLayout'");
    target.rootLayout = finder.castView(view, R.id.root_layout, "field 'rootLayout'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.drawer_layout, "field 'drawerLayout'");
    target.drawerLayout = finder.castView(view, R.id.drawer_layout, "field 'drawerLayout'");
    view = finder.findRequiredView(source, R.id.lvMenu, "field 'lvMenu'");
    target.lvMenu = finder.castView(view, R.id.lvMenu, "field 'lvMenu'");
  }

  /**
   * Only these four fields are cleared; views the activity looks up itself with findViewById are
   * left as they are.
   */
  @Override public void unbind(T target) {
    target.rootLayout = null;
    target.toolbar = null;
    target.drawerLayout = null;
    target.lvMenu = null;
  }
}
