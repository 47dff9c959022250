package com.syvonix.finochat.sdkcore.services;

import com.syvonix.finochat.sdkcore.client.IFinoLicenseService;
import com.syvonix.finochat.sdkcore.model.FinoFeature;

import java.util.HashMap;
import java.util.Map;

public class FinoLicenseServiceImpl implements IFinoLicenseService {

    private native String decode(String s);
    private native String decodeBySMx(String s);

    private static final String LOG_TAG = "FinoLicenseServiceImpl";

    private final String APPKEY_STR = "finochat_appKey";

    private final String mAppKeyCheckServer = "https://api.sdkvendor.example/api/v1/fdc/sdk/auth/validity";

    private FinoFeature feature = null;

    private boolean appkeyChecker = false;

    public static void main(String[] args) {
        final FinoLicenseServiceImpl instance = new FinoLicenseServiceImpl();
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                System.out.println(instance.decode("yWEJTQjT8jZ2L/jRmQlovQOyIQzjcAqdbjk5QPTtKaBzy5Zp0TtaQPZhZeZXITW5X9lvvMvy5U5o5wVHNo4K1A6vZbemi7Pf2v+rocNn2S4d3yP6rzc82mYwCvUUHYFuAA=="));
            }
        };
        new Thread(r).start();
    }

    @Override
    public String decodeKey(String s,int mode) {
        return decode(s);
    }

    @Override
    public String decodeKeyBySMx(String s,int mode) {
        return decodeBySMx(s);
    }

    @Override
    public Map<String, String> getSDKKey() {
        String secretKey = getSDKKeyInfo();
        Map<String,String> map = new HashMap<String,String>();
        map.put("key", secretKey.substring(0, secretKey.indexOf("|")));
        map.put("secret",secretKey.substring(secretKey.indexOf("|") + 1));
        return map;
    }

    @Override
    public Map<String, String> getSDKKeyBySMx() {
        String secretKey = getSDKKeyInfoBySMx();
        Map<String,String> map = new HashMap<String,String>();
        map.put("key", secretKey.substring(0, secretKey.indexOf("|")));
        map.put("secret", secretKey.substring(secretKey.indexOf("|") + 1));
        return map;
    }

    @Override
    public native String messageDigest(String password);

    public native String getSDKKeyInfo();

    public native String getSDKKeyInfoBySMx();


}
