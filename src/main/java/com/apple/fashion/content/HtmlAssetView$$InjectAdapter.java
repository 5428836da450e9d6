/*
 * Dagger members injector for HtmlAssetView that also injects the fields HtmlAssetView inherits
 * from DpsAbstractWebView. attach requests three field bindings plus the superclass members
 * binding, and getDependencies reports all four as members-injection dependencies.
 */
package com.apple.fashion.content;

import com.apple.fashion.content.delegates.ContentLifecycleDelegateFactory;
import com.apple.fashion.utils.NetworkUtils;
import com.apple.fashion.utils.concurrent.ThreadUtils;
import com.apple.fashion.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HtmlAssetView$$InjectAdapter extends Binding<HtmlAssetView>
  implements MembersInjector<HtmlAssetView>
{
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ThreadUtils> _threadUtils;
  /**
   * Members binding for the superclass, used to inject the fields HtmlAssetView inherits.
   */
  private Binding<DpsAbstractWebView> supertype;

  public HtmlAssetView$$InjectAdapter()
  {
    super(null, "members/com.apple.fashion.content.HtmlAssetView", false, HtmlAssetView.class);
  }

  public void attach(Linker linker)
  {
    this._contentLifecycleDelegateFactory = ((Binding)linker.requestBinding("com.apple.fashion.content.delegates.ContentLifecycleDelegateFactory", HtmlAssetView.class));
    this._networkUtils = ((Binding)linker.requestBinding("com.apple.fashion.utils.NetworkUtils", HtmlAssetView.class));
    this._threadUtils = ((Binding)linker.requestBinding("com.apple.fashion.utils.concurrent.ThreadUtils", HtmlAssetView.class));
    // Requested by its members key with extra flags, unlike the three field bindings above.
    this.supertype = ((Binding)linker.requestBinding("members/com.apple.fashion.webview.DpsAbstractWebView", HtmlAssetView.class, false, true));
  }

  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(this._contentLifecycleDelegateFactory);
    injectMembersBindings.add(this._networkUtils);
    injectMembersBindings.add(this._threadUtils);
    injectMembersBindings.add(this.supertype);
  }

  /**
   * Sets the three fields from each binding's get, then hands the same object to the superclass
   * binding. attach must have run first, or the bindings are null.
   */
  public void injectMembers(HtmlAssetView htmlAssetView)
  {
    htmlAssetView._contentLifecycleDelegateFactory = this._contentLifecycleDelegateFactory.get();
    htmlAssetView._networkUtils = this._networkUtils.get();
    htmlAssetView._threadUtils = this._threadUtils.get();
    this.supertype.injectMembers(htmlAssetView);
  }
}
