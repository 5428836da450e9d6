/*
 * Shows the library covers as a ListView whose rows are CoverGroups supplied by a CoverAdapter.
 * During construction the view injects its services, reads spacing from XML attributes, adds the
 * optional entitlement banner and a spacer as headers, and subscribes to library model changes.
 * onMeasure picks the column count from orientation and from the width divided by the dpi
 * multiplier, then pushes it to the adapter. When the sign-in state changes, the banner is shown
 * or hidden by a task posted to the view.
 */
package com.apple.fashion.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.model.Orientation;
import com.apple.fashion.model.PropertyChange;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.utils.AssetUtils;
import com.apple.fashion.utils.DeviceUtils;

import java.util.List;

import javax.inject.Inject;

/**
 * Displays fullsize library covers in a grid view
 */
public class CoverGridView extends ListView
{
    private int _verticalSpacing = 0;
    private int _horizontalSpacing = 0;
    @Inject DeviceUtils _deviceUtils;
    @Inject SettingsService _settingsService;
    @Inject LibraryModel _libraryModel;
    @Inject AssetUtils _assetUtils;
    private CoverAdapter _adapter;
    /**
     * Pixels per 160-dpi unit along x, used to turn measured pixel widths into roughly
     * density-independent widths.
     */
    private float _dpiMultiplier;
    private Context _context;
    private AttributeSet _attrs;
    private EntitlementBannerView _entitlementBanner;
    /**
     * Nullable; a missing setting counts as not auto-hiding the banner.
     */
    private Boolean _bannerAutoHide;
    private boolean _bannerAvailable = false;

    public CoverGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        _context = context;
        _attrs = attrs;

        // Uses the injected settings and asset services, so it must follow the inject call; it
        // also adds the header views while the list has no adapter yet.
        processAttributes();

        _dpiMultiplier = getResources().getDisplayMetrics().xdpi / 160f;

        // The handler is a field initializer, so it already exists here even though it is declared
        // below the constructors.
        _libraryModel.getChangedSignal().add(_changeHandler);
    }

    public CoverGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        _context = context;
        _attrs = attrs;

        processAttributes();

        _dpiMultiplier = getResources().getDisplayMetrics().xdpi / 160f;

        _libraryModel.getChangedSignal().add(_changeHandler);
    }

    private void processAttributes() {
        _bannerAutoHide = _settingsService.getBoolean("AutoHideEntitlementBanner");
        _bannerAvailable = _assetUtils.evaluateBannerAvailability();
        // Spacing comes from android:horizontalSpacing and android:verticalSpacing, defaulting to
        // 0 px, and is read before addHeaders, which sizes the spacer from _verticalSpacing.
        TypedArray a = _context.obtainStyledAttributes(_attrs, R.styleable.CoverGridView);
        _horizontalSpacing = a.getDimensionPixelOffset(R.styleable.CoverGridView_android_horizontalSpacing, 0);
        _verticalSpacing = a.getDimensionPixelOffset(R.styleable.CoverGridView_android_verticalSpacing, 0);
        addHeaders();
        a.recycle();
    }

    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler =
        new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
            @Override
            public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
                for(PropertyChange<LibraryModel> change : changes){
                    // Only sign-in changes matter here, since the banner's visibility depends on
                    // isSignedIn.
                    if(change.getPropertyName().equals("isSignedIn")){
                        // Acts only when wanted and actual visibility differ. The posted task
                        // applies the wanted state as it is when the task runs.
                        if(canShowEntitlementBanner() != isShowingEntitlementBanner()){
                            CoverGridView.this.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(!canShowEntitlementBanner()){
                                        _entitlementBanner.setVisibility(View.GONE);
                                    }
                                    else {
                                        _entitlementBanner.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        };

    /**
     * Accepts only CoverAdapter instances and passes the grid spacing to them; other adapters
     * are ignored.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter instanceof CoverAdapter) {
            CoverAdapter coverAdapter = (CoverAdapter) adapter;
            // Spacing is passed before the adapter is attached, so the first rows built already
            // use it.
            coverAdapter.setSpacing(_horizontalSpacing, _verticalSpacing);
            super.setAdapter(adapter);
            _adapter = coverAdapter;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: 1080 px measured at an xdpi of 480 gives a multiplier of 3 and a width of 360,
        // which means 2 columns in portrait and also 2 in landscape.
        float measuredWidth = getMeasuredWidth() / _dpiMultiplier;
        // With no adapter set there is nothing to size, so only the list's own measuring happens.
        if (_adapter != null) {
            if(_deviceUtils.getCurrentOrientation() == Orientation.PORTRAIT) {
                if (measuredWidth < 300f)
                    _adapter.setNumColumns(1);
                else if (measuredWidth < 512f)
                    _adapter.setNumColumns(2);
                else if (measuredWidth < 1024f)
                    _adapter.setNumColumns(3);
                else
                    _adapter.setNumColumns(4);
            }
            else {
                if (measuredWidth < 400f)
                    _adapter.setNumColumns(2);
                else if (measuredWidth < 500f)
                    _adapter.setNumColumns(3);
                else if (measuredWidth < 700f)
                    _adapter.setNumColumns(4);
                else if (measuredWidth < 1024)
                    _adapter.setNumColumns(5);
                else
                    _adapter.setNumColumns(6);
            }
        }
    }

    private void addHeaders()
    {
        addEntitlementBanner();
        View verticalSpacingView = new View(getContext());
        // A blank header of _verticalSpacing pixels puts the same gap above the first row as each
        // CoverGroup leaves below its covers.
        verticalSpacingView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, _verticalSpacing));
        addHeaderView(verticalSpacingView);
    }

    private void addEntitlementBanner()
    {
        if (entitlementBannerConfigured()) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; the banner starts GONE and is shown at once only when
            // allowed, so isShowingEntitlementBanner reflects the real state from the start.
            View bannerContainer = inflater.inflate(R.layout.entitlement_banner_spacer, null);
            _entitlementBanner = (EntitlementBannerView) bannerContainer.findViewById(R.id.EntitlementBannerView);
            _entitlementBanner.setVisibility(View.GONE);
            addHeaderView(bannerContainer);

            if(canShowEntitlementBanner()){
                _entitlementBanner.setVisibility(View.VISIBLE);
            }
        }

    }

    private boolean canShowEntitlementBanner(){
        // Example: a signed-in user with AutoHideEntitlementBanner true gets no banner; when
        // signed out, or with the setting false or missing, the banner shows if it is configured.
        return entitlementBannerConfigured() && (!_libraryModel.isSignedIn() || _bannerAutoHide == null || !_bannerAutoHide);
    }

    private boolean entitlementBannerConfigured(){
        return _bannerAvailable && (!_settingsService.isAdobeContentViewer());
    }

    private boolean isShowingEntitlementBanner(){
        // The configured check comes first so that _entitlementBanner, which is set only when the
        // banner was configured, is not read otherwise.
        return entitlementBannerConfigured() && _entitlementBanner.getVisibility() != View.GONE;
    }
}
