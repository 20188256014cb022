/*
 * Lets a tester request one remote configuration by name, using a client profile they can edit,
 * and shows the parameters that come back. onCreate reads the SDK key from the intent and wires
 * the clicks. After the first layout pass it builds the client-info rows and opens the name-picker
 * sheet. The request button runs doSyncConfig, which builds a ConditionInfoDO from the
 * clientInfoItems rows on a worker thread and passes the result to handleData, which redraws the
 * parameter list on the UI thread. The SDK's data object, device id and init args are read by
 * reflection from the config manager's controller, and each is cached in a field after the first
 * successful lookup.
 */
package com.volcengine.rc.test;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.volcengine.rc.VEConfigManager;
import com.volcengine.rc.base.AppUtils;
import com.volcengine.rc.bean.ConditionInfoDO;
import com.volcengine.rc.bean.ConfigDO;
import com.volcengine.rc.bean.ParameterDO;
import com.volcengine.rc.core.VERCController;
import com.volcengine.rc.core.VERCData;
import com.volcengine.rc.test.data.ItemBean;
import com.volcengine.rc.test.data.Utils;
import com.volcengine.rc.test.view.VERCItemView;
import com.volcengine.rc.test.view.VERCTestToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VERCTestActivity extends AppCompatActivity {

    /**
     * Intent extra holding the SDK key; when it is missing or empty, getConfigManager falls back
     * to the default manager instance.
     */
    public final static String SDK_KEY = "sdk_key";

    //应用key
    private String sdkKey;

    //模型key
    private String configName;

    private TextView configNameView;

    private TextView configVersionView;

    private EditText chooseConfigInput;

    //上方列表key
    private List<String> clientInfoKeys;

    //上方列表信息, 可直接使用itemBean用于展示
    private Map<String, ItemBean> clientInfoItems;

    /**
     * Created lazily by showChooseConfig and reused on later opens; dismissed in onDestroy.
     */
    private BottomSheetDialog bottomSheetDialog;

    /**
     * Cached by getVERCData; while the reflective lookup fails it stays null, so each call tries
     * again.
     */
    private VERCData vercData;

    /**
     * Cached by getSdkDeviceId; if init args carry a null id, later calls repeat the lookup.
     */
    private String deviceId;

    /**
     * Cached by getInitArgs and read only through getChannel.
     */
    private VEConfigManager.InitArgs initArgs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initStyle();
        setContentView(R.layout.activity_remote_config_test);
        Intent intent = getIntent();
        sdkKey = intent.getStringExtra(SDK_KEY);
        // The posted runnable runs on the main thread after onCreate returns, so the rows are
        // built and the bottom sheet opens once the activity window exists.
        findViewById(android.R.id.content).post(new Runnable() {
            @Override
            public void run() {
                showClientInfoList();
                showChooseConfig();
            }
        });
        // Runs at once, before the posted runnable, so the clicks are wired before the info rows
        // or the sheet exist.
        handleClick();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the sheet's window from staying attached to a destroyed activity.
        if (bottomSheetDialog != null){
            bottomSheetDialog.dismiss();
        }
        super.onDestroy();
    }

    private void initStyle(){
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
    }

    /**
     * 初始化展示上部分信息
     */
    private void initClientInfoData(){
        // The key list fixes the display order and the map gives lookup by key;
        // generateConditionInfo reads "devicePlatform", "userDistributed", "appVersion" and
        // "channel" by these exact strings.
        clientInfoKeys = new ArrayList<String>();
        clientInfoItems = new HashMap<>();
        //devices
        clientInfoKeys.add("devicePlatform");
        // generateConditionInfo turns the selected index into a ConditionInfoDO.DevicePlatform
        // constant by position, so this option list must follow that enum's declaration order.
        clientInfoItems.put("devicePlatform", new ItemBean("平台类型", "Android", Arrays.asList("iOS", "Android")));
        //appVersion
        clientInfoKeys.add("appVersion");
        clientInfoItems.put("appVersion", new ItemBean("应用版本名", AppUtils.getVersionName(this), ItemBean.DataType.STRING));
        //userProp
        clientInfoKeys.add("userDistributed");
        // checkUserDistributed is passed to this row as its validator, paired with the message
        // asking for a valid percentile.
        clientInfoItems.put("userDistributed", new ItemBean("用户比例(%)", "灰度放量时，当前用户落在的用户比例分布的百分位值", "0.0",
            ItemBean.DataType.FLOAT, VERCTestActivity::checkUserDistributed, "请输入合法的百分位数值(浮点数)"));
        //channel
        final String channel = getChannel();
        clientInfoKeys.add("channel");
        clientInfoItems.put("channel", new ItemBean("渠道", channel != null ? channel : "",  ItemBean.DataType.STRING));
    }

    /**
     * Accepts only strings that Utils.isFloat approves and whose value lies in [0, 100], both ends
     * included. For example, "50.5" passes, while "100.1" and "-1" fail; any exception while
     * parsing also gives false.
     */
    private static boolean checkUserDistributed(String value){
        try {
            if (!Utils.isFloat(value)){
                return false;
            }
            float valueFloat = Float.parseFloat(value);
            return valueFloat >= 0 && valueFloat <= 100;
        }catch (Throwable e){
            e.printStackTrace();
            return false;
        }
    }

    private void showClientInfoList(){
        // Rebuilds the keys and the map on each call and appends one row per key, each followed by
        // a divider, the last row included.
        initClientInfoData();
        LinearLayout infoLayout = findViewById(R.id.info_list);
        for (String key : clientInfoKeys){
            ItemBean itemBean = clientInfoItems.get(key);
            VERCItemView itemView = new VERCItemView(this);
            itemView.setData(itemBean);
            infoLayout.addView(itemView);
            infoLayout.addView(generateDivider());
        }
    }

    private View generateDivider(){
        View dividerView = new View(this);
        dividerView.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, Utils.dp2px(this, 1)
        ));
        dividerView.setBackgroundColor(0xFFE5E8EF);
        return dividerView;
    }

    private void handleClick(){
        configNameView = findViewById(R.id.config_name);
        configVersionView = findViewById(R.id.config_version);
        configNameView.setOnClickListener(clickListener);
        configVersionView.setOnClickListener(clickListener);
        findViewById(R.id.config_set_icon).setOnClickListener(clickListener);
        findViewById(R.id.clean_config).setOnClickListener(clickListener);
        findViewById(R.id.clean_config_icon).setOnClickListener(clickListener);
        findViewById(R.id.request_btn).setOnClickListener(clickListener);
        // The retry button sits inside the empty-state view; handleEmptyRetryClick wires nothing
        // when that view is absent.
        handleEmptyRetryClick(findViewById(R.id.parameter_empty));
    }

    private void handleEmptyRetryClick(View emptyView){
        if (emptyView != null){
            emptyView.findViewById(R.id.choose_config).setOnClickListener(clickListener);
        }
    }

    /**
     * One listener serves both the activity's views and the sheet's buttons, dispatching on view
     * id; any other id is ignored. As a field initializer it is assigned during construction, so
     * it is already set when handleClick runs in onCreate.
     */
    private View.OnClickListener clickListener = (v) -> {
        int id = v.getId();
        if (id == R.id.config_name || id == R.id.config_version || id == R.id.config_set_icon || id == R.id.choose_config){
            showChooseConfig();
        }else if (id == R.id.clean_config_icon || id == R.id.clean_config){
            doCleanConfig();
        }else if (id == R.id.confirm_btn){
            doChooseConfig();
        }else if (id == R.id.close){
            // hide keeps the dialog instance, so showChooseConfig can show it again with the same
            // views and input text.
            bottomSheetDialog.hide();
        }else if (id == R.id.request_btn){
            doSyncConfig();
        }
    };

    private void showChooseConfig(){
        // Built only once; later calls just show it again.
        if (bottomSheetDialog == null){
            bottomSheetDialog = new BottomSheetDialog(this, R.style.ve_remote_config_bottom_sheet);
            bottomSheetDialog.setContentView(R.layout.choos_config);
            bottomSheetDialog.setCancelable(false);
            bottomSheetDialog.setCanceledOnTouchOutside(true);
            bottomSheetDialog.findViewById(R.id.confirm_btn).setOnClickListener(clickListener);
            bottomSheetDialog.findViewById(R.id.close).setOnClickListener(clickListener);
            chooseConfigInput = bottomSheetDialog.findViewById(R.id.config_name_input);
        }
        bottomSheetDialog.show();
        if (chooseConfigInput != null){
            // requestFocus alone does not raise the soft keyboard, so showSoftInput asks for it
            // explicitly 200 ms after the sheet is shown.
            chooseConfigInput.requestFocus();
            chooseConfigInput.postDelayed(()->{
                InputMethodManager keyboard=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(chooseConfigInput, 0);
            }, 200);
        }
    }

    private void doChooseConfig(){
        if (chooseConfigInput != null){
            // Empty text is accepted and stored as-is. doSyncConfig sends whatever configName
            // holds, which is null if confirm was never pressed.
            configName = chooseConfigInput.getText().toString();
            configNameView.setText(configName);
        }
        bottomSheetDialog.hide();
    }

    private void doCleanConfig(){
        VERCData data = getVERCData();
        if (data != null){
            // Clears the cached configs, then starts a fetch with a null callback, so its
            // completion is not tracked here. The parameter panel is emptied and the empty state
            // shown right away, without waiting for the fetch.
            data.clearConfigs();
            data.fetch(null);
            VERCTestToast.getInstance().show(this, VERCTestToast.ToastType.SUCCESS, "清除配置缓存，重新Fetch远程配置");
            View parameterContent = findViewById(R.id.parameter_content);
            LinearLayout parameterList = findViewById(R.id.parameter_list);
            if (parameterList != null){
                parameterList.removeAllViews();
            }
            parameterContent.setVisibility(View.GONE);
            View parameterEmpty = findViewById(R.id.parameter_empty);
            parameterEmpty.setVisibility(View.VISIBLE);
        }else {
            // Code 002 marks a lookup failure on the clear path; 001 marks the same failure in
            // doSyncConfig.
            VERCTestToast.getInstance().show(this, VERCTestToast.ToastType.FAIL, "未知错误(002)");
        }
    }

    private void doSyncConfig(){
        VERCData data = getVERCData();
        if (data != null){
            // The loading toast is persistent. handleData shows the success or empty-result toast,
            // and onError shows the failure toast.
            VERCTestToast.getInstance().showPersistent(this, VERCTestToast.ToastType.LOADING, "请求中...");
            // The request runs on a new thread, off the main thread. handleData does its view work
            // inside runOnUiThread, so it does not rely on which thread the callback uses.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    data.fetchTestSingleConfig(configName, generateConditionInfo(), new VEConfigManager.IFetchCallback() {
                        @Override
                        public void onSuccess() {
                            // On success the config is read back from the data cache by name; the
                            // callback itself carries no result.
                            ConfigDO config = data.getConfig(configName);
                            handleData(config);
                        }
                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            VERCTestToast.getInstance().show(VERCTestActivity.this, VERCTestToast.ToastType.FAIL, "请求失败:" + errorMessage);
                        }
                    });
                }
            }).start();
        }else {
            VERCTestToast.getInstance().show(this, VERCTestToast.ToastType.FAIL, "未知错误(001)");
        }
    }

    private ConditionInfoDO generateConditionInfo(){
        ConditionInfoDO conditionInfo = new ConditionInfoDO();
        // The OS version is always the device's real API level and cannot be edited; the remaining
        // fields come from the editable rows.
        conditionInfo.osVersionCode = Build.VERSION.SDK_INT;
        ItemBean platformBean = clientInfoItems.get("devicePlatform");
        // For example, selection 1 picks the second DevicePlatform constant, which with the
        // options ["iOS", "Android"] corresponds to Android.
        conditionInfo.devicePlatform = ConditionInfoDO.DevicePlatform.values()[platformBean.getSelection()];
        try {
            // A value such as "37.5" becomes 37.5; a value that cannot be parsed, or is null,
            // falls back to 0.
            conditionInfo.userProportion = Double.parseDouble(clientInfoItems.get("userDistributed").value);
        }catch (Throwable t){
            conditionInfo.userProportion = 0;
        }
        conditionInfo.appVersion = clientInfoItems.get("appVersion").value;
        conditionInfo.channel = clientInfoItems.get("channel").value;
        // The device id cannot be edited; it comes from the SDK's init args and is null when that
        // lookup fails.
        conditionInfo.deviceId = getSdkDeviceId();
        return conditionInfo;
    }

    private void handleData(ConfigDO config){
        if (config != null){
            // The success toast is shown from the calling thread, before the redraw queued on the
            // UI thread.
            VERCTestToast.getInstance().show(this, VERCTestToast.ToastType.SUCCESS, "请求成功");
            runOnUiThread(() -> {
                // The version label changes only when configInfo is present; otherwise it keeps
                // its earlier text and visibility.
                if (config.configInfo != null){
                    TextView configVersion = findViewById(R.id.config_version);
                    configVersion.setText(String.valueOf(config.configInfo.configVersion));
                    configVersion.setVisibility(View.VISIBLE);
                }
                View parameterEmpty = findViewById(R.id.parameter_empty);
                parameterEmpty.setVisibility(View.GONE);
                View parameterContent = findViewById(R.id.parameter_content);
                parameterContent.setVisibility(View.VISIBLE);
                LinearLayout parameterList = findViewById(R.id.parameter_list);
                // Clearing first means repeated requests replace the list instead of adding to it.
                parameterList.removeAllViews();
                List<ItemBean> parameterBeans = generateParameterBeans(config);
                for (ItemBean itemBean : parameterBeans){
                    VERCItemView itemView = new VERCItemView(this);
                    itemView.setData(itemBean);
                    parameterList.addView(itemView);
                    parameterList.addView(generateDivider());
                }
            });
        }else {
            VERCTestToast.getInstance().show(this, VERCTestToast.ToastType.FAIL, "请求失败:结果为空");
        }
    }

    private List<ItemBean> generateParameterBeans(ConfigDO config){
        List<ItemBean> parameterBeans = new ArrayList<>();
        // A null parameters map gives an empty list, so the content panel shows with no rows. Rows
        // follow the iteration order of parameters.values(), each showing the key and
        // value.toString().
        if (config.parameters != null){
            for (ParameterDO parameter : config.parameters.values()){
                ItemBean parameterBean = new ItemBean(parameter.key, parameter.value.toString());
                parameterBeans.add(parameterBean);
            }
        }
        return parameterBeans;
    }

    private VEConfigManager getConfigManager(){
        VEConfigManager veConfigManager;
        // A null or empty key selects the default singleton; any other key selects the manager
        // registered under it.
        if (TextUtils.isEmpty(sdkKey)){
            veConfigManager = VEConfigManager.getInstance();
        }else {
            veConfigManager = VEConfigManager.obtainManager(sdkKey);
        }
        return veConfigManager;
    }

    private VERCData getVERCData(){
        try {
            if (vercData == null){
                VEConfigManager veConfigManager = getConfigManager();
                // Reads VEConfigManager's "controller" field and then VERCController's
                // "remoteConfigData" field by name. If a name is not found or access fails, the
                // exception is caught, logged, and the cached value, still null, is returned.
                Field controllerField = VEConfigManager.class.getDeclaredField("controller");
                controllerField.setAccessible(true);
                Object controllerObject = controllerField.get(veConfigManager);
                if (controllerObject instanceof VERCController){
                    VERCController controller = (VERCController) controllerObject;
                    Field dataField = VERCController.class.getDeclaredField("remoteConfigData");
                    dataField.setAccessible(true);
                    Object dataObject = dataField.get(controller);
                    if (dataObject instanceof VERCData){
                        vercData = (VERCData) dataObject;
                    }
                }
            }

        }catch (Throwable e){
            e.printStackTrace();
        }
        return vercData;
    }

    private String getSdkDeviceId(){
        try {
            if (deviceId == null){
                VEConfigManager veConfigManager = getConfigManager();
                // Follows the same path as getVERCData but reads the "initArgs" field and keeps
                // only its deviceId; getInitArgs caches the InitArgs object separately.
                Field controllerField = VEConfigManager.class.getDeclaredField("controller");
                controllerField.setAccessible(true);
                Object controllerObject = controllerField.get(veConfigManager);
                if (controllerObject instanceof VERCController){
                    VERCController controller = (VERCController) controllerObject;
                    Field initArgsField = VERCController.class.getDeclaredField("initArgs");
                    initArgsField.setAccessible(true);
                    Object initArgsObject = initArgsField.get(controller);
                    if (initArgsObject instanceof VEConfigManager.InitArgs){
                        deviceId = ((VEConfigManager.InitArgs) initArgsObject).deviceId;
                    }
                }
            }

        }catch (Throwable e){
            e.printStackTrace();
        }
        return deviceId;
    }

    private VEConfigManager.InitArgs getInitArgs(){
        try {
            if (initArgs == null){
                VEConfigManager veConfigManager = getConfigManager();
                // The same reflective path as getSdkDeviceId, caching the whole InitArgs object.
                Field controllerField = VEConfigManager.class.getDeclaredField("controller");
                controllerField.setAccessible(true);
                Object controllerObject = controllerField.get(veConfigManager);
                if (controllerObject instanceof VERCController){
                    VERCController controller = (VERCController) controllerObject;
                    Field initArgsField = VERCController.class.getDeclaredField("initArgs");
                    initArgsField.setAccessible(true);
                    Object initArgsObject = initArgsField.get(controller);
                    if (initArgsObject instanceof VEConfigManager.InitArgs){
                        initArgs = (VEConfigManager.InitArgs) initArgsObject;
                    }
                }
            }

        }catch (Throwable e){
            e.printStackTrace();
        }
        return initArgs;
    }

    private String getChannel(){
        // Returns null when init args cannot be read; initClientInfoData then shows an empty
        // channel.
        final VEConfigManager.InitArgs initArgs = getInitArgs();
        if (initArgs != null){
            return initArgs.channel;
        }
        return null;
    }
}
