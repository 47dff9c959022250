/*
 * Declares the account operations the SDK offers the host app as an ARouter provider. These are
 * login by password, token, SMS or anonymously, registration with phone and username checks,
 * password reset, logout, cache size and notification settings. Most results arrive through a
 * FinoCallBack. loginUserId, isLogin and isNotificationEnabled return their answer directly, and
 * the no-argument logout returns nothing and takes no callback. The login methods declare
 * IllegalArgumentException, so a caller should be ready for a throw before any callback runs.
 */
package com.syvonix.finochat.sdk;

import android.content.Context;

import com.alibaba.android.arouter.facade.template.IProvider;
import com.syvonix.finochat.modules.base.BaseActivity;

/**
 * Login, registration, password and logout of the SDK's user.
 */
public interface IAccountManager extends IProvider {

    void loginAnonymous(FinoCallBack finoCallBack);

    /**
     * The password login overloads add, in turn, accountType, then mid, then organization and mid.
     */
    void login(String username, String password, FinoCallBack finoCallBack) throws IllegalArgumentException;

    void login(String username, String password, String accountType, FinoCallBack finoCallBack) throws IllegalArgumentException;

    /**
     * This overload and the next take only Strings besides the callback, so the argument count
     * alone picks one. In the longer one organization comes before mid.
     */
    void login(String username, String password, String accountType, String mid, FinoCallBack finoCallBack) throws IllegalArgumentException;

    void login(String username, String password, String accountType, String organization, String mid, FinoCallBack finoCallBack) throws IllegalArgumentException;

    void loginWithToken(String token, FinoCallBack finoCallBack) throws IllegalArgumentException;

    void loginWithToken(String token, String accountType, FinoCallBack finoCallBack) throws IllegalArgumentException;

    void loginWithSms(String phone, String smsCode, String captcha, String mid, String accountType, FinoCallBack finoCallBack) throws IllegalArgumentException;

    /**
     * Same as the one above, with chcode inserted after captcha.
     */
    void loginWithSms(String phone, String smsCode, String captcha, String chcode, String mid, String accountType, FinoCallBack finoCallBack) throws IllegalArgumentException;

    void loginGetCredential(String username, String password, String accountType, String organization, FinoCallBack finoCallBack) throws IllegalArgumentException;

    /**
     * Registration, the phone and username checks and SMS requests take a BaseActivity rather than
     * a plain Context.
     */
    void accountRegister(BaseActivity context, String username, String password, String nickname, String captcha, FinoCallBack<Void> finoCallBack);

    void resetPassword(String username, String password, String smsCode, FinoCallBack<Void> finoCallBack);

    String loginUserId();

    boolean isLogin();

    void logout();

    void logout(FinoCallBack finoCallBack);

    void isPasswordExists(String userId, FinoCallBack<Boolean> finoCallBack);

    void isPhoneAvailable(BaseActivity context, String phone, FinoCallBack<Integer> finoCallBack);

    void isUsernameAvailable(BaseActivity context, String username, FinoCallBack<Integer> finoCallBack);

    void getRegisterSms(BaseActivity context, String phone, FinoCallBack<Void> finoCallBack);

    void verifyPhoneNumber(BaseActivity context, String phone, String code, FinoCallBack<Void> callBack);

    void finIsPhoneAvailable(BaseActivity context, String phone, FinoCallBack<Integer> finoCallBack);

    void getFinRegisterSms(BaseActivity context, String phone, FinoCallBack<Void> finoCallBack);

    /**
     * Only this fin-prefixed verification takes a countryCode.
     */
    void finVerifyPhoneNumber(BaseActivity context, String phone, String code, String countryCode, FinoCallBack<Void> callBack);

    void finAccountRegister(BaseActivity context, String phone, String username, String vCode, String password, FinoCallBack<Void> finoCallBack);

    void finResetPassword(String phone, String code, String password, FinoCallBack<Void> finoCallBack);

    /**
     * The cache size arrives as a Long through the callback.
     */
    void getCacheSize(BaseActivity context, FinoCallBack<Long> finoCallBack);

    void clearCacheSize(Context context, FinoCallBack<Void> finoCallBack);

    boolean isNotificationEnabled();

    void setNotificationEnabled(boolean enabled);

    void setDisplayName(String name, FinoCallBack<Void> finoCallBack);
}
