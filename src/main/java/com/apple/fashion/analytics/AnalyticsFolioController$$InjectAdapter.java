/*
 * Builds and fills AnalyticsFolioController instances for the Dagger graph. attach resolves
 * bindings for FolioViewUtils and TrackerService, and getDependencies reports both to the linker.
 * get creates a controller with its no-argument constructor and then calls injectMembers, which
 * copies each resolved dependency into the controller's matching package-visible field.
 */
package com.apple.fashion.analytics;

import com.apple.fashion.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code MembersInjector} to handle dependency injection of
 * {@code AnalyticsFolioController}.
 */
public final class AnalyticsFolioController$$InjectAdapter extends Binding<AnalyticsFolioController> implements MembersInjector<AnalyticsFolioController>, Provider<AnalyticsFolioController>
{
    //////////////////
    // Private Fields
    //////////////////
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<TrackerService> _trackerService;


    ////////////////////////////////////
    // Public Construction/Destruction
    ////////////////////////////////////
    public AnalyticsFolioController$$InjectAdapter()
    {
        // Uses the provide key, then the members/ key for field-only injection; true marks the
        // binding as a singleton, and the class is recorded as the requirer of this binding.
        super("com.apple.fashion.analytics.AnalyticsFolioController", "members/com.apple.fashion.analytics.AnalyticsFolioController", true,
                AnalyticsFolioController.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        // Both fields stay null until attach runs, so get and injectMembers must come after it.
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.apple.fashion.folioview.controller.FolioViewUtils", AnalyticsFolioController.class);
        _trackerService = (Binding<TrackerService>) linker.requestBinding("com.apple.fashion.analytics.TrackerService", AnalyticsFolioController.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void getDependencies(Set<Binding<?>> injections, Set<Binding<?>> dependencies)
    {
        dependencies.add(_folioViewUtils);
        dependencies.add(_trackerService);
    }

    @Override
    public AnalyticsFolioController get()
    {
        AnalyticsFolioController membersInjectee = new AnalyticsFolioController();
        injectMembers(membersInjectee);
        return membersInjectee;
    }

    @Override
    public void injectMembers(AnalyticsFolioController instance)
    {
        // The fields are filled one by one in this order, so a failing first binding leaves the
        // second field unset.
        instance._folioViewUtils = _folioViewUtils.get();
        instance._trackerService = _trackerService.get();
    }
}
