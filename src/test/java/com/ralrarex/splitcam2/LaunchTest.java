/*
 * Drives StartActivity under Robolectric from the launcher intent through the consent dialog into
 * CamActivity, checks the shortcut a bought pro purchase takes, and checks CountryDetector's
 * rules. An ad counts as shown when the log holds tag Ads with the text interstitial shown, which
 * InterstitialAd's show() writes. Camera starts are read by popping the next started intent from
 * the activity's shadow.
 */
package com.ralrarex.splitcam2;

import static com.ralrarex.splitcam2.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrarex.billing.BillingHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launch and the consent dialog. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        reset();
        plainBackCamera();
    }

    /** The README's start command: from the launcher intent to the screen reached, which it prints. */
    @Test
    public void startsFromLauncher() {
        // setup() runs create, start and resume and makes the activity visible, as a home-screen
        // launch would.
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        assertNotNull(start.get().findViewById(R.id.start_image).getAnimation());
        clickDialog(DialogInterface.BUTTON_POSITIVE); // the first launch asks for consent
        // No ad appears before consent; consentButtons checks the same log line before the dialog
        // is answered.
        assertTrue(logged("Ads", "interstitial shown"));
        assertTrue(start.get().isFinishing());
        // getNextStartedActivity removes what it returns, so a second call gives the next start or
        // null; consentButtons uses that to prove there is only one camera start.
        Intent next = shadowOf(start.get()).getNextStartedActivity();
        assertEquals(CamActivity.class.getName(), next.getComponent().getClassName());

        // Built from the intent StartActivity sent, so its extras reach the camera as in a real
        // launch.
        CamActivity cam = Robolectric.buildActivity(CamActivity.class, next).setup().get();
        StringBuilder screen = new StringBuilder("Screen reached: " + cam.getClass().getSimpleName());
        describe(cam.getWindow().getDecorView(), screen);
        System.out.println(screen);
        // A visible view with the text Shoot shows as [Shoot], and a button label counts because
        // Button extends TextView.
        assertTrue(screen.toString().contains("[Shoot]"));
    }

    /**
     * Walks the view tree depth first, appending [text] for each visible TextView whose text is
     * not empty. A view that is invisible or gone ends the walk for its whole subtree, so a layout
     * holding a Shoot button and a hidden Saved label adds only [Shoot].
     */
    static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void boughtProOpensCameraAtOnceAndLaterLaunchesSkipBilling() {
        // BillingHelper keeps purchases in a static set, so pro counts as bought for every
        // BillingHelper until the set is cleared below.
        BillingHelper.setTestPurchase("pro");
        StartActivity start = launch().get();
        assertTrue(start.settings.isFull());
        assertEquals(CamActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertFalse(logged("Ads", "interstitial shown"));

        BillingHelper.setTestPurchase(null);
        // Only create() runs, yet it already finishes into the camera with billingHelper still
        // null: with the purchases cleared, only the full flag stored by the first launch can send
        // it there.
        ActivityController<StartActivity> again = Robolectric.buildActivity(StartActivity.class).create();
        assertNull(again.get().billingHelper);
        assertTrue(again.get().isFinishing());
        assertEquals(CamActivity.class.getName(), shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void consentButtons() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity start = controller.get();
        idle();
        assertFalse("no consent yet", start.settings.hasConsent());
        assertTrue("the first launch asks", ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse("no ad before consent", logged("Ads", "interstitial shown"));
        // The neutral button opens the url_privacy string in a view intent.
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        Intent privacy = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(start.getString(R.string.url_privacy), privacy.getDataString());

        controller.pause().resume(); // back from the privacy page, it asks again
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(start.settings.hasConsent());
        assertTrue(logged("Ads", "interstitial shown"));
        assertEquals(CamActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertNull("the camera opens once", shadowOf(start).getNextStartedActivity());

        // Settings are shared with later StartActivity instances, so clearing consent makes the
        // next launch decide again.
        start.settings.setConsent(false);
        ActivityController<StartActivity> outside = Robolectric.buildActivity(StartActivity.class).create();
        // Set between create and start, so whatever start and resume do already sees a non-EU SIM.
        shadowOf((TelephonyManager) outside.get().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        outside.start().resume();
        idle();
        assertTrue("outside the EU consent is stored", outside.get().settings.hasConsent());
        assertEquals(CamActivity.class.getName(), shadowOf(outside.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull("the camera opens once", shadowOf(outside.get()).getNextStartedActivity());

        // Consent is stored by now, so the dialog is opened by calling showConsent directly.
        Activity declined = Robolectric.buildActivity(StartActivity.class).create().start().resume().get();
        ConsentDialog.showConsent((BaseActivity) declined);
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(declined.isFinishing());

        Activity cancelled = Robolectric.buildActivity(StartActivity.class).create().start().resume().get();
        ConsentDialog.showConsent((BaseActivity) cancelled);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void countryDetector() {
        // The checks share one TelephonyManager, so each setting stays until it is changed and
        // every assertion depends on the ones above it.
        Context context = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(tm).setSimCountryIso("");
        shadowOf(tm).setNetworkCountryIso("");
        assertTrue("unknown counts as EU", CountryDetector.isInEu(context));
        shadowOf(tm).setNetworkCountryIso("FR");
        // With no SIM country the network one is used, lower-cased: FR gives fr.
        assertEquals("fr", CountryDetector.getCountryCode(context));
        shadowOf(tm).setSimCountryIso("us");
        // A SIM country wins over the network one: us beats FR.
        assertFalse(CountryDetector.isInEu(context));
        shadowOf(tm).setSimCountryIso("DE");
        assertTrue(CountryDetector.isInEu(context));
        shadowOf(tm).setSimCountryIso("gr");
        assertTrue("Greece by its ISO code", CountryDetector.isInEu(context));
        // The SIM still says gr here, yet CDMA alone makes the answer outside.
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertFalse("CDMA counts as outside", CountryDetector.isInEu(context));
        shadowOf(tm).setSimCountryIso("");
        assertNull("CDMA network country is not trusted", CountryDetector.getCountryCode(context));
    }
}
