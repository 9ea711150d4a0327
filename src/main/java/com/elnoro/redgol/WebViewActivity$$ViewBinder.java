/*
 * Binds WebViewActivity's web view, spinner and cover by resource id, and returns an unbinder that
 * later clears those same fields. bind looks up each view with findOptionalView, so the fields may
 * end up null, which matches their @Nullable marks in the activity. The unbinder keeps the
 * activity until unbind nulls the fields and then drops its own reference.
 */
package com.elnoro.redgol;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

@SuppressWarnings("ALL")
public class WebViewActivity$$ViewBinder<T extends com.elnoro.redgol.WebViewActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findOptionalView(source, R.id.main_webview, null);
    target.mMainWebView = finder.castView(view, R.id.main_webview, "field 'mMainWebView'");
    view = finder.findOptionalView(source, R.id.spinner, null);
    target.mSpinner = finder.castView(view, R.id.spinner, "field 'mSpinner'");
    view = finder.findOptionalView(source, R.id.cover, null);
    target.mCover = finder.castView(view, R.id.cover, "field 'mCover'");
    return unbinder;
  }

  /**
   * Hook that bind calls to build the unbinder, so a subclass can return an InnerUnbinder that
   * also clears its own fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends com.elnoro.redgol.WebViewActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second unbind call throws, because the first one sets target to null after clearing the
      // views.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Clears exactly the three fields bind assigned. It runs only through unbind(), while target
     * is still set.
     */
    protected void unbind(T target) {
      target.mMainWebView = null;
      target.mSpinner = null;
      target.mCover = null;
    }
  }
}
