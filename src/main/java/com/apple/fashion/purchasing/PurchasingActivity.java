package com.apple.fashion.purchasing;

import android.content.Intent;

import com.apple.fashion.utils.DpsActivity;

import javax.inject.Inject;

/**
 * Base of the activities that purchases are started from. The store's purchase screen answers
 * through onActivityResult, and the answer is handed on to the purchasing service.
 */
public abstract class PurchasingActivity extends DpsActivity
{
    // Injected by the subclass's injection (its adapter injects the supertype's members).
    @Inject PurchasingServiceFactory _purchasingServiceFactory;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        PurchasingService purchasingService = _purchasingServiceFactory.getPurchasingService();
        if (purchasingService != null)
        {
            purchasingService.handleActivityResult(requestCode, resultCode, data);
        }
    }
}
