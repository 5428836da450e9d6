package com.apple.fashion.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.content.MediaPlaybackManager;
import com.apple.fashion.content.delegates.IPlayable;
import com.apple.fashion.content.overlays.binding.OverlayActionTasks;
import com.apple.fashion.foliomodel.OnEventOverlayBinding;
import com.apple.fashion.foliomodel.OpenLinkAction;
import com.apple.fashion.foliomodel.Overlay;
import com.apple.fashion.foliomodel.parser.FolioXmlReader;
import com.apple.fashion.folioview.gesture.HasOnGestureListener;
import com.apple.fashion.folioview.gesture.OnGestureListener;
import com.apple.fashion.folioview.model.FolioViewModel;
import com.apple.fashion.library.operation.ArticleParse;
import com.apple.fashion.library.operation.OperationFactory;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.Orientation;
import com.apple.fashion.testing.AppTestSupport;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Overlays of a small article (src/test/resources/overlays) built by OverlayFactory, as an
 * article page builds them, on a page of a plain activity.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayViewsTest {

    private static final int MEDIA_DURATION = 2000;

    private OverlayFactory _overlayFactory;
    private Article _article;
    private Activity _activity;
    private FrameLayout _page;
    private final Map<Overlay, Object> _overlayData = new HashMap<Overlay, Object>();
    private final IOverlayDataStore _dataStore = new IOverlayDataStore() {
        @Override
        public void storeDataForOverlay(Overlay forOverlay, Object data) {
            _overlayData.put(forOverlay, data);
        }

        @Override
        public Object retrieveDataForOverlay(Overlay forOverlay) {
            return _overlayData.get(forOverlay);
        }
    };

    @Before
    public void setUp() throws Exception {
        // OverlayFactory is no entry point of the app's graph; the graph hands it to this service.
        BackgroundAudioService injected = new BackgroundAudioService();
        MainApplication.getApplication().getApplicationGraph().inject(injected);
        _overlayFactory = injected._overlayFactory;

        File folioDir = new File(getClass().getResource("/overlays/Folio.xml").toURI()).getParentFile();
        Folio folio = AppTestSupport.get(FolioXmlReader.class)
                .readTopLevelFolioXml(new FileInputStream(new File(folioDir, "Folio.xml")), Uri.fromFile(folioDir));
        AppTestSupport.get(FolioViewModel.class).setCurrentFolio(folio);
        _article = folio.getArticles().get(0);
        ArticleParse parse = AppTestSupport.get(OperationFactory.class).createArticleParse(_article, false);
        parse.run();
        assertNull(parse.getThrowable());

        // Any audio or video source plays for two seconds, and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION, 0));

        _activity = Robolectric.buildActivity(Activity.class).setup().get();
        _page = new FrameLayout(_activity);
        _activity.setContentView(_page);
    }

    @After
    public void tearDown() {
        // The background playable outlives the test otherwise.
        AppTestSupport.get(MediaPlaybackManager.class).setBackgroundAudioPlayable(null);
    }

    /** Builds the overlay's view, places it on the page at its bounds and brings it into view. */
    private IOverlayView show(String id) {
        Overlay overlay = null;
        for (Overlay candidate : _article.getPortraitTiles().get(0).overlays) {
            if (candidate.id.equals(id)) {
                overlay = candidate;
            }
        }
        IOverlayView view = _overlayFactory.contentForOverlay(_activity, _article, overlay,
                _dataStore, Orientation.PORTRAIT);
        Rect bounds = overlay.portraitBounds;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bounds.width(), bounds.height());
        params.leftMargin = bounds.left;
        params.topMargin = bounds.top;
        _page.addView(view.getView(), params);
        view.getLifecycleDelegate().onInView();
        view.getLifecycleDelegate().onFocus();
        return view;
    }

    /** Like AppTestSupport.waitFor, with the main looper's clock moving on 50 ms at each step. */
    private static boolean waitWhileTimePasses(final Callable<Boolean> condition) throws Exception {
        return AppTestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        });
    }

    /** Whether the multi-state overlay shows the state at that index, and only that one. */
    private static boolean showsState(MultiStateOverlayView overlay, int index) {
        for (int i = 0; i < overlay.getChildCount(); i++) {
            if (overlay.getChildAt(i).isShown() != (i == index)) {
                return false;
            }
        }
        return true;
    }

    private static MotionEvent touch(int action) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 1, 1, 0);
    }

    private static int iconOf(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** A button's click binding changes the multi-state overlay to the state that it names. */
    @Test
    public void aChangeStateActionShowsTheNamedState() throws Exception {
        MultiStateOverlayView gallery = (MultiStateOverlayView) show("gallery");
        OnGestureListener button = ((HasOnGestureListener) show("showBlue")).getOnGestureListener();
        assertTrue(showsState(gallery, 0));

        button.onDown(touch(MotionEvent.ACTION_DOWN));
        button.onUp(touch(MotionEvent.ACTION_UP));

        assertTrue(AppTestSupport.waitFor(() -> showsState(gallery, 2)));
    }

    /**
     * A button's match binding follows the multi-state overlay until the button leaves the page's
     * range; then the overlay's changes no longer reach it.
     */
    @Test
    public void aMatchBindingStopsWhenItsButtonLeaves() throws Exception {
        MultiStateOverlayView gallery = (MultiStateOverlayView) show("gallery");
        View pick = show("pick").getView();
        OnGestureListener button = ((HasOnGestureListener) show("showBlue")).getOnGestureListener();
        button.onDown(touch(MotionEvent.ACTION_DOWN));
        button.onUp(touch(MotionEvent.ACTION_UP));
        assertTrue(AppTestSupport.waitFor(() -> showsState(gallery, 2) && pick.isPressed()));

        ((IOverlayView) pick).getLifecycleDelegate().onExitFar();
        pick.setPressed(false);
        // Focus tells the overlay's listeners its state again.
        gallery.getLifecycleDelegate().onUnfocus();
        gallery.getLifecycleDelegate().onFocus();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(pick.isPressed());
    }

    /** An open-link action without an address only logs when it runs. */
    @Test
    public void anOpenLinkActionWithoutAUriDoesNothing() throws Exception {
        Runnable task = OverlayActionTasks.createTaskForAction(new OpenLinkAction(null, false, false),
                null, "link", OnEventOverlayBinding.Type.CLICK, null);
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A slideshow that starts on entering the view moves to its next slide after its delay. */
    @Test
    public void anAutoStartedSlideshowAdvances() throws Exception {
        MultiStateOverlayView slideshow = (MultiStateOverlayView) show("show");
        assertTrue(showsState(slideshow, 0));

        assertTrue(waitWhileTimePasses(() -> showsState(slideshow, 1)));
    }

    /**
     * A swipe across an image sequence shows the frame for its position: a third of the width per
     * frame. A sequence that is not circular leaves a swipe past its last frame to the page.
     * (Frames are decoded from files, which under Robolectric on Java 17 needs the test JVM to
     * have --add-opens=java.base/java.io=ALL-UNNAMED.)
     */
    @Test
    public void anImageSequenceShowsTheFrameForTheSwipePosition() throws Exception {
        ImageSequenceOverlayView sequence = (ImageSequenceOverlayView) show("spin");
        assertTrue(waitWhileTimePasses(() -> sequence.getWidth() > 0 && AppTestSupport.centerColor(sequence) == Color.RED));
        OnGestureListener gestures = sequence.getOnGestureListener();

        assertTrue(gestures.onDown(touch(MotionEvent.ACTION_DOWN)));
        OnGestureListener.Vector2D twoFrames = new OnGestureListener.Vector2D(20, 0);
        gestures.doScroll(twoFrames, new OnGestureListener.Vector2D(0, 0), gestures.canScroll(twoFrames));

        assertTrue(waitWhileTimePasses(() -> AppTestSupport.centerColor(sequence) == Color.BLUE));
        gestures.onDown(touch(MotionEvent.ACTION_DOWN));
        assertNull(gestures.canScroll(new OnGestureListener.Vector2D(10, 0)));
        assertNotNull(gestures.canScroll(new OnGestureListener.Vector2D(-10, 0)));
    }

    /**
     * A tap plays an inline video; its controls show the pause button and the video's length, and
     * their toggle pauses it and shows the play button again.
     */
    @Test
    public void theVideoControlsFollowPlayAndPause() throws Exception {
        VideoOverlayView overlay = (VideoOverlayView) show("clip");
        CustomVideoView video = (CustomVideoView) overlay.findViewById(R.id.custom_video_view);
        ImageButton toggle = (ImageButton) overlay.findViewById(R.id.toggle_play);
        SeekBar progress = (SeekBar) overlay.findViewById(R.id.progress);
        assertEquals(R.drawable.ic_play, iconOf(toggle));

        overlay.getOnDoubleTapListener().onSingleTapConfirmed(touch(MotionEvent.ACTION_UP));

        assertTrue(waitWhileTimePasses(() -> video.getState() == CustomVideoView.State.PLAYING));
        assertEquals(R.drawable.ic_pause, iconOf(toggle));
        assertEquals(MEDIA_DURATION, progress.getMax());

        toggle.performClick();

        assertTrue(waitWhileTimePasses(() -> video.getState() == CustomVideoView.State.READY));
        assertEquals(R.drawable.ic_play, iconOf(toggle));
        assertEquals(IPlayable.PlayState.PAUSED, overlay.getPlayDelegate().getPlayState());
    }

    /**
     * A video that does not play in context opens the fullscreen player, which starts it; the
     * fullscreen controls follow it, and their toggle pauses it.
     */
    @Test
    public void aFullscreenVideoPlaysWithItsControls() throws Exception {
        VideoOverlayView overlay = (VideoOverlayView) show("film");
        overlay.getOnDoubleTapListener().onSingleTapConfirmed(touch(MotionEvent.ACTION_UP));
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = shadowOf(_activity).getNextStartedActivity();
        assertEquals(FullscreenVideoActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<FullscreenVideoActivity> player = Robolectric.buildActivity(FullscreenVideoActivity.class, intent).setup();
        CustomVideoView video = (CustomVideoView) player.get().findViewById(R.id.fullscreen_video_view);
        FullscreenCustomVideoControls controls = (FullscreenCustomVideoControls) player.get().findViewById(R.id.fullscreen_video_controls);
        ImageButton toggle = (ImageButton) controls.findViewById(R.id.toggle_play);

        assertTrue(waitWhileTimePasses(() -> video.getState() == CustomVideoView.State.PLAYING));
        assertEquals(R.drawable.ic_pause, iconOf(toggle));
        assertEquals(R.drawable.fullscreen_exit, iconOf((ImageButton) controls.findViewById(R.id.setting_fullscreen)));

        toggle.performClick();

        assertEquals(CustomVideoView.State.READY, video.getState());
        assertEquals(R.drawable.ic_play, iconOf(toggle));
    }

    /**
     * Audio that goes on in the background starts the background audio service when played; the
     * service's notification names the article and issue, and its pause button pauses the audio.
     */
    @Test
    public void backgroundAudioStartsTheServiceWhoseNotificationPausesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioOverlayView overlay = (AudioOverlayView) show("tune");

        assertTrue(overlay.getOnDoubleTapListener().onSingleTapConfirmed(touch(MotionEvent.ACTION_UP)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IPlayable.PlayState.PLAYING, overlay.getPlayDelegate().getPlayState());

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundAudioService.class.getName(), started.getComponent().getClassName());
        ServiceController<BackgroundAudioService> service = Robolectric.buildService(BackgroundAudioService.class, started)
                .create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        View shown = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("Overlays", ((TextView) shown.findViewById(R.id.background_audio_notification_title)).getText().toString());
        assertEquals("Issue 1", ((TextView) shown.findViewById(R.id.background_audio_notification_text)).getText().toString());

        while (shadowOf(app).getNextStartedService() != null) {
            // Notification updates asked for so far.
        }
        shown.findViewById(R.id.background_audio_pause_button).performClick();
        Intent toggle = shadowOf(app).getNextStartedService();
        assertEquals("TOGGLE_BACKGROUND_AUDIO", toggle.getAction());
        service.withIntent(toggle).startCommand(0, 2);

        assertEquals(IPlayable.PlayState.PAUSED, overlay.getPlayDelegate().getPlayState());
    }
}
