/*
 * Dagger binding that builds and injects ApplicationOpenHelper. attach resolves three bindings
 * from the linker: the Context passed to the constructor, the UpgradeHelper for the
 * package-private field, and the members injector of the OrmLite superclass. get constructs the
 * helper with the Context and then runs injectMembers, which sets the field before delegating to
 * the superclass injector. attach has to run before get or injectMembers, or the binding fields
 * are still null.
 */
package com.apple.fashion.persistence;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding for ApplicationOpenHelper
 */
public final class ApplicationOpenHelper$$InjectAdapter
    extends Binding<ApplicationOpenHelper>
    implements MembersInjector<ApplicationOpenHelper>, Provider<ApplicationOpenHelper> {

  // Constructor dependencies
  private Binding<Context> contextBinding;

  // Dependencies
  private Binding<UpgradeHelper> upgradeHelperBinding;

  // Super class.
  private Binding<OrmLiteSqliteOpenHelper> supertype;

  public ApplicationOpenHelper$$InjectAdapter() {
    // The true argument marks the binding as a singleton, matching the @Singleton on the class.
    super("com.apple.fashion.persistence.ApplicationOpenHelper", "members/com.apple.fashion.persistence.ApplicationOpenHelper", true, ApplicationOpenHelper.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationOpenHelper.class);
    upgradeHelperBinding = (Binding<UpgradeHelper>) linker.requestBinding("com.apple.fashion.persistence.UpgradeHelper", ApplicationOpenHelper.class);
    // The members/ key requests the superclass's field injector rather than a provider of the
    // superclass.
    supertype = (Binding<OrmLiteSqliteOpenHelper>) linker.requestBinding("members/com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper", ApplicationOpenHelper.class, false, true);
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Context is needed to construct the object, so it goes in getBindings; the other two are used
    // only during member injection.
    getBindings.add(contextBinding);
    injectMembersBindings.add(upgradeHelperBinding);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ApplicationOpenHelper get() {
    ApplicationOpenHelper result = new ApplicationOpenHelper(contextBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ApplicationOpenHelper object) {
    object._upgradeHelper = upgradeHelperBinding.get();
    // The subclass field is set first, then injection continues up the class hierarchy.
    supertype.injectMembers(object);
  }

}
