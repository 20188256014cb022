/*
 * Drives the activity under Robolectric against a store file written for each test, checking the
 * client-condition rows, the config-name sheet, request results and errors, cache clearing and
 * percentile validation. A test opens the activity with open, names a config through the bottom
 * sheet with choose, then taps request. The request helper joins the worker threads the tap starts
 * and drains the main looper before the assertions read the parameter list. Rows and parameter
 * entries are read from every other child.
 */
package com.volcengine.rc.test;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.volcengine.rc.VEConfigManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VERCTestActivityTest {

    // color: iOS first, then channel beta below the 50th percentile; size: app version 2.0.
    private static final String STORE = "{\"banner\": {\"version\": 7, \"parameters\": {"
            + "\"color\": {\"default\": \"blue\", \"rules\": ["
            + "{\"when\": {\"devicePlatform\": \"iOS\"}, \"value\": \"silver\"},"
            + "{\"when\": {\"channel\": \"beta\", \"userProportion\": 50}, \"value\": \"red\"}]},"
            + "\"size\": {\"default\": 12, \"rules\": [{\"when\": {\"appVersion\": \"2.0\"}, \"value\": 16}]}}}}";

    /**
     * TemporaryFolder deletes the store after each test, so a test that deletes the file leaves
     * the others unaffected.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File store;

    @Before
    public void initSdk() throws Exception {
        store = folder.newFile("store.json");
        Files.write(store.toPath(), STORE.getBytes(StandardCharsets.UTF_8));
        VEConfigManager.InitArgs initArgs = new VEConfigManager.InitArgs();
        initArgs.deviceId = "device-1";
        initArgs.channel = "store";
        // Channel "store" is what the channel row shows until a test edits it; the store is
        // reached through a file: URI.
        initArgs.storeUrl = store.toURI().toString();
        // init builds a new controller on the manager kept for "test", so screens opened with that
        // key read this test's store and not an earlier one.
        VEConfigManager.obtainManager("test").init(RuntimeEnvironment.getApplication(), initArgs);
    }

    @Test
    public void opensWithClientRowsAndTheChooseSheet() {
        VERCTestActivity activity = open("test");
        ViewGroup rows = activity.findViewById(R.id.info_list);
        // Eight children hold four rows, one at each even index, which is why row doubles its
        // index.
        assertEquals(8, rows.getChildCount());
        assertEquals(Arrays.asList("平台类型", "应用版本名", "用户比例(%)", "渠道"),
                Arrays.asList(title(row(activity, 0)), title(row(activity, 1)), title(row(activity, 2)), title(row(activity, 3))));
        // Android is selected until changed; the version row shows the app's version name and the
        // channel row the channel passed to init.
        assertEquals("Android", ((Spinner) row(activity, 0).findViewById(R.id.value_select)).getSelectedItem());
        assertEquals("1.0.0", input(row(activity, 1)).getText().toString());
        assertEquals("store", input(row(activity, 3)).getText().toString());
        // Opening with a key shows the config-name bottom sheet straight away.
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void editedRowsAreKeptAndSent() throws Exception {
        VERCTestActivity activity = open("test");
        row(activity, 2).findViewById(R.id.help).performClick();
        assertEquals("灰度放量时，当前用户落在的用户比例分布的百分位值", toastMessage());

        ((Spinner) row(activity, 0).findViewById(R.id.value_select)).setSelection(0);
        // Version 2.0 meets the size rule, and spinner position 0 is the platform the iOS rule
        // matches, as the silver result below shows.
        input(row(activity, 1)).setText("2.0");
        // The platform change reaches the activity through work queued on the main looper, so that
        // work is drained before requesting.
        idle();
        choose(activity, "banner");
        request(activity);
        assertEquals(Arrays.asList("color=silver", "size=16"), parameters(activity));
    }

    @Test
    public void choosingAConfigCopiesTheNameAndHidesTheSheet() {
        VERCTestActivity activity = open("test");
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet is one dialog reused: close only hides it, and choose_config shows the same
        // instance again.
        sheet.findViewById(R.id.close).performClick();
        assertFalse(sheet.isShowing());

        activity.findViewById(R.id.choose_config).performClick();
        assertTrue(sheet.isShowing());
        ((EditText) sheet.findViewById(R.id.config_name_input)).setText("banner");
        // Confirm copies the typed name into config_name and hides the sheet.
        sheet.findViewById(R.id.confirm_btn).performClick();
        assertEquals("banner", ((TextView) activity.findViewById(R.id.config_name)).getText().toString());
        assertFalse(sheet.isShowing());
    }

    @Test
    public void requestShowsTheVersionAndOneRowPerParameter() throws Exception {
        VERCTestActivity activity = open("test");
        choose(activity, "banner");
        request(activity);
        assertEquals("请求成功", toastMessage());
        TextView version = activity.findViewById(R.id.config_version);
        // Version 7 is the banner's store version; with Android, 1.0.0 and channel store no rule
        // holds, so both parameters take their defaults.
        assertEquals("7", version.getText().toString());
        assertEquals(View.VISIBLE, version.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.parameter_empty).getVisibility());
        assertEquals(Arrays.asList("color=blue", "size=12"), parameters(activity));
    }

    @Test
    public void aSecondRequestBeforeTheFirstEndsLeavesNoLoadingDialog() throws Exception {
        VERCTestActivity activity = open("test");
        choose(activity, "banner");
        // Two taps land before any worker ends; afterwards no dialog that was ever shown, a
        // loading dialog from either tap included, may still be showing.
        request(activity, 2);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void cleanEmptiesTheParameterList() throws Exception {
        VERCTestActivity activity = open("test");
        choose(activity, "banner");
        request(activity);

        activity.findViewById(R.id.clean_config).performClick();
        idle();
        assertEquals("清除配置缓存，重新Fetch远程配置", toastMessage());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.parameter_list)).getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.parameter_content).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.parameter_empty).getVisibility());
    }

    @Test
    public void percentileOutsideZeroToHundredWarnsButIsKept() throws Exception {
        VERCTestActivity activity = open("test");
        EditText percentile = input(row(activity, 2));
        for (String valid : new String[]{"0", "100"}) {
            ShadowToast.reset();
            percentile.setText(valid);
            // 0 and 100 are the ends of the allowed range, so no toast appears; the first argument
            // labels a failing assertion with the input.
            assertEquals(valid, 0, ShadowToast.shownToastCount());
        }
        for (String invalid : new String[]{"100.1", "-1", "abc"}) {
            ShadowToast.reset();
            percentile.setText(invalid);
            // Each out-of-range or non-numeric value warns but stays in the field.
            assertEquals(invalid, "请输入合法的百分位数值(浮点数)", ShadowToast.getTextOfLatestToast());
        }
        // "abc" is sent, and read as the 0th percentile: below the beta rule's bound, unlike 100.
        input(row(activity, 3)).setText("beta");
        choose(activity, "banner");
        request(activity);
        // Channel beta with a low percentile gives red, and size stays 12 because the version is
        // still 1.0.0.
        assertEquals(Arrays.asList("color=red", "size=12"), parameters(activity));
    }

    @Test
    public void theFirstRuleWhoseConditionsHoldGivesTheValue() throws Exception {
        VERCTestActivity activity = open("test");
        input(row(activity, 3)).setText("beta");
        choose(activity, "banner");
        EditText percentile = input(row(activity, 2));

        // 49.9 is below the bound of 50, so the beta rule holds and color is red.
        percentile.setText("49.9");
        request(activity);
        assertEquals("color=red", parameters(activity).get(0));

        // The bound is strict: 50 is not below 50, so the beta rule fails and color falls back to
        // blue.
        percentile.setText("50");
        request(activity);
        assertEquals("color=blue", parameters(activity).get(0));

        ((Spinner) row(activity, 0).findViewById(R.id.value_select)).setSelection(0);
        // With iOS and percentile 10 both color rules hold; the iOS rule comes first in the store,
        // so it wins with silver.
        percentile.setText("10");
        idle();
        request(activity);
        assertEquals("color=silver", parameters(activity).get(0));
    }

    @Test
    public void failedRequestsSayWhy() throws Exception {
        VERCTestActivity activity = open("test");
        // The stub reports success for a name the store lacks but caches nothing, which the screen
        // shows as an empty result.
        choose(activity, "missing");
        request(activity);
        assertEquals("请求失败:结果为空", toastMessage());

        assertTrue(store.delete());
        choose(activity, "banner");
        request(activity);
        // With the file gone the read fails, and the toast's error text begins with the store's
        // path.
        assertTrue(toastMessage(), toastMessage().startsWith("请求失败:" + store.getPath()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.parameter_empty).getVisibility());
    }

    @Test
    public void withoutSdkDataRequestAndCleanFail() throws Exception {
        VERCTestActivity activity = open("never-initialised");
        request(activity);
        // A key whose manager was never initialised makes request fail with code 001.
        assertEquals("未知错误(001)", toastMessage());

        // With no key extra at all, the clean icon fails with code 002.
        activity = open(null);
        activity.findViewById(R.id.clean_config_icon).performClick();
        idle();
        assertEquals("未知错误(002)", toastMessage());
    }

    private static VERCTestActivity open(String sdkKey) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VERCTestActivity.class);
        if (sdkKey != null) {
            intent.putExtra(VERCTestActivity.SDK_KEY, sdkKey);
        }
        // Setup runs the activity up to resumed and visible; idling then runs posted work such as
        // showing the sheet.
        VERCTestActivity activity = Robolectric.buildActivity(VERCTestActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void choose(VERCTestActivity activity, String name) {
        activity.findViewById(R.id.config_name).performClick();
        // The latest dialog is the sheet that tapping config_name just showed.
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.config_name_input)).setText(name);
        sheet.findViewById(R.id.confirm_btn).performClick();
    }

    private static void request(VERCTestActivity activity) throws InterruptedException {
        request(activity, 1);
    }

    /** Taps request and waits for the worker threads that it starts, then for the UI work they post. */
    private static void request(VERCTestActivity activity, int taps) throws InterruptedException {
        // Threads alive before the taps are excluded, so only workers the taps start are joined.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        for (int i = 0; i < taps; i++) {
            activity.findViewById(R.id.request_btn).performClick();
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                // Each join waits at most five seconds and returns without error if the thread is
                // still running, so a stuck worker slows the test instead of hanging it.
                thread.join(5000);
            }
        }
        // Callbacks the workers posted to the main thread run only when the looper is idled.
        idle();
    }

    private static View row(VERCTestActivity activity, int index) {
        return ((ViewGroup) activity.findViewById(R.id.info_list)).getChildAt(index * 2);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    private static EditText input(View row) {
        return row.findViewById(R.id.value_input);
    }

    private static List<String> parameters(VERCTestActivity activity) {
        ViewGroup list = activity.findViewById(R.id.parameter_list);
        List<String> parameters = new ArrayList<>();
        // Parameter entries also sit at every other child, read as name=value.
        for (int i = 0; i < list.getChildCount(); i += 2) {
            View row = list.getChildAt(i);
            parameters.add(title(row) + "=" + ((TextView) row.findViewById(R.id.value_text)).getText());
        }
        return parameters;
    }

    /** The latest toast's text: a VERCTestToast's message, or a plain toast's text. */
    private static String toastMessage() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast.getView() == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        // A toast with a custom view keeps its text in the toast_message view.
        return ((TextView) toast.getView().findViewById(R.id.toast_message)).getText().toString();
    }
}
