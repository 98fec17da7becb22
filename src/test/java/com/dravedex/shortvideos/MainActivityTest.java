/*
 * Robolectric tests of the main screen and the screens it opens. Most start through started(),
 * which calls startApp() directly, so the catalogue is built even though the installed certificate
 * fails the signature check. Timed behaviour is driven by advancing the main looper's clock, plus
 * real sleeps where wall time matters.
 */
package com.dravedex.shortvideos;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity started() throws Exception {
        MainActivity activity = Start.launch();
        activity.startApp();
        return activity;
    }

    /**
     * Advances the paused main looper's clock and runs every task posted for that span.
     */
    static void idle(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void splashFadesOutAndTheSignatureCheckStopsTheApp() throws Exception {
        // Half a second in, the splash mask is still up. Two seconds later it is gone, yet nothing
        // was built and no preload WebView exists, because the certificate does not match.
        MainActivity activity = Start.launch();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, activity.maskView.getVisibility());
        idle(2);
        assertEquals(View.GONE, activity.maskView.getVisibility());
        assertEquals(0, activity.newContainer.getChildCount());
        assertNull(activity.mPreloadWebView);
    }

    @Test
    public void catalogueShowsNewItemsAndCategories() throws Exception {
        MainActivity activity = started();
        // Three new items, the first carrying the countdown text; each tile keeps its name at
        // child 1.
        assertEquals(3, activity.newContainer.getChildCount());
        assertNotNull(activity.newContainer.getChildAt(0).findViewById(R.id.timerText));
        assertEquals("Ocean", text(((ViewGroup) activity.newContainer.getChildAt(1)).getChildAt(1)));

        // Categories come as header and row pairs, so six children are three categories. A header
        // holds name, count and a more button.
        assertEquals(6, activity.categoryContainer.getChildCount());
        ViewGroup head = (ViewGroup) activity.categoryContainer.getChildAt(0);
        assertEquals("Funny", text(head.getChildAt(0)));
        assertEquals("+2", text(head.getChildAt(1)));
        ViewGroup items = (ViewGroup) ((ViewGroup) activity.categoryContainer.getChildAt(1)).getChildAt(0);
        assertEquals(2, items.getChildCount());
        assertEquals("Pranks", text(((ViewGroup) items.getChildAt(1)).getChildAt(1)));
        assertEquals("+1", text(((ViewGroup) activity.categoryContainer.getChildAt(2)).getChildAt(1)));
        assertEquals("动物", text(((ViewGroup) activity.categoryContainer.getChildAt(4)).getChildAt(0)));
        // this name's last character spans the 1024th byte of all.json
        items = (ViewGroup) ((ViewGroup) activity.categoryContainer.getChildAt(5)).getChildAt(0);
        assertEquals("海豚表演", text(((ViewGroup) items.getChildAt(4)).getChildAt(1)));
    }

    @Test
    public void timerCountsDownToTheEndOfTheWeek() throws Exception {
        MainActivity activity = started();
        // Sleeps in real time, then runs whatever the main looper has due, so the shown text is
        // fresh.
        Thread.sleep(1500);
        shadowOf(getMainLooper()).idle();
        // Text is hours:minutes:seconds, with minutes and seconds padded to two digits and hours
        // left free.
        String[] shown = text(activity.findViewById(R.id.timerText)).split(":");
        assertEquals(2, shown[1].length());
        assertEquals(2, shown[2].length());
        long left = Long.parseLong(shown[0]) * 3600 + Long.parseLong(shown[1]) * 60 + Long.parseLong(shown[2]);

        Calendar sunday = Calendar.getInstance();
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so 8 minus it lands on the coming
        // Sunday, a full week ahead when today is Sunday. For example, Wednesday (4) adds 4 days,
        // and midnight then is the end, so Wednesday at 10:00 expects 86 hours. Two seconds of
        // slack are allowed.
        sunday.add(Calendar.DAY_OF_MONTH, 8 - sunday.get(Calendar.DAY_OF_WEEK));
        sunday.set(Calendar.HOUR_OF_DAY, 0);
        sunday.set(Calendar.MINUTE, 0);
        sunday.set(Calendar.SECOND, 0);
        sunday.set(Calendar.MILLISECOND, 0);
        long expected = (sunday.getTimeInMillis() - System.currentTimeMillis()) / 1000;
        assertTrue(left + " vs " + expected, Math.abs(left - expected) <= 2);

        // After destroy, two more seconds pass with a looper run between them, and no message with
        // what 5 for this activity may remain, so the countdown must not keep posting itself.
        activity.onDestroy();
        Thread.sleep(1100);
        shadowOf(getMainLooper()).idle();
        Thread.sleep(1100);
        assertFalse(MainActivity.handler.hasMessages(5, activity));
    }

    @Test
    public void moreButtonOpensTheCategoryPage() throws Exception {
        MainActivity activity = started();
        ((ViewGroup) activity.categoryContainer.getChildAt(0)).getChildAt(2).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());

        // The started intent is replayed into a real DetailActivity. It shows four items for
        // Funny, although the main row held two, with Pranks last in both.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        assertEquals("Funny", text(detail.findViewById(R.id.categoryName)));
        assertEquals("+2", text(detail.findViewById(R.id.categoryCount)));
        LinearLayout container = detail.findViewById(R.id.itemContainer);
        assertEquals(4, container.getChildCount());
        assertEquals("Cats", text(((ViewGroup) container.getChildAt(2)).getChildAt(1)));
        assertEquals("Pranks", text(((ViewGroup) container.getChildAt(3)).getChildAt(1)));
    }

    @Test
    public void itemButtonOpensItsLink() throws Exception {
        MainActivity activity = started();
        // Child 1 is the Ocean tile, and its click must fire ACTION_VIEW on the item's url.
        activity.newContainer.getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://assets.example/videos/ocean", intent.getDataString());
    }

    @Test
    public void bestAppsButtonOpensTheAppsPage() throws Exception {
        MainActivity activity = started();
        activity.findViewById(R.id.bestAppBtn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppsActivity.class.getName(), intent.getComponent().getClassName());

        // The page URL uses lang=0 under the default test locale, and a request for a bundled
        // image is answered locally as image/png.
        AppsActivity apps = Robolectric.buildActivity(AppsActivity.class, intent).setup().get();
        assertEquals("https://assets.example/apps/apps.html?pn=com.dravedex.shortvideos&lang=0",
                shadowOf(apps.webView).getLastLoadedUrl());
        assertTrue(apps.webView.getSettings().getJavaScriptEnabled());
        WebResourceResponse response = shadowOf(apps.webView).getWebViewClient()
                .shouldInterceptRequest(apps.webView, "http://127.0.0.1:1/images/video2.png");
        assertEquals("image/png", response.getMimeType());
    }

    @Test
    public void ratingIsAskedOnTheSecondStart() throws Exception {
        // The first start does not ask. On the second, the rating dialog is hidden at first and
        // shown within four seconds.
        started();
        MainActivity activity = started();
        assertEquals(View.GONE, activity.alertView.getVisibility());
        idle(4);
        assertEquals(View.VISIBLE, activity.alertView.getVisibility());

        // Skipping closes the dialog, leaves the stored start count at 1 and opens nothing;
        // confirming later opens the store page for this package.
        activity.findViewById(R.id.skipbtn).performClick();
        idle(1);
        assertEquals(View.GONE, activity.alertView.getVisibility());
        assertEquals(1, activity.getSharedPreferences("xxoo", 0).getInt("start", 0));
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.askForRating();
        activity.findViewById(R.id.okbtn).performClick();
        idle(1);
        assertEquals(View.GONE, activity.alertView.getVisibility());
        assertEquals("market://details?id=com.dravedex.shortvideos",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backClosesAlertsThenNeedsTwoPresses() throws Exception {
        MainActivity activity = started();
        // With both dialogs open, back closes them one at a time, rating dialog first. Only then
        // does back need two presses: the first shows a toast and the second finishes.
        activity.askForRating();
        activity.fadeIn(activity.alertView2);
        activity.onBackPressed();
        idle(1);
        assertEquals(View.GONE, activity.alertView.getVisibility());
        assertEquals(View.VISIBLE, activity.alertView2.getVisibility());
        activity.onBackPressed();
        idle(1);
        assertEquals(View.GONE, activity.alertView2.getVisibility());

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.backagain), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
