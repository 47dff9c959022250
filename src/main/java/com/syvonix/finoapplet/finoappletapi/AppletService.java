package com.syvonix.finoapplet.finoappletapi;

import android.app.Application;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import com.alibaba.android.arouter.facade.template.IProvider;

import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Single;

/**
 * The applet module's service (route /finoapplet/appletService): the applet runtime, the applets
 * used on this device, the user's favourite applets, the store and the web apps installed.
 */
public interface AppletService extends IProvider {

    void initFinApplet(Application application, boolean debug, boolean loadJWT);

    void finishAllRunningApplets();

    List<Applet> getUsedApplets();

    void removeUsedApplet(String appId);

    void clearApplets();

    Single<Boolean> isMyApplet(String appId);

    Single<List<Applet>> getMyApplets();

    Completable addToMyApplets(String appletId);

    Completable cancelAddToMyApplet(String appId);

    Single<List<Applet>> getAllApplets();

    Single<List<Applet>> searchApplet(String text);

    Completable installApp(String appId);

    Completable uninstallApp(String appId);

    void inflateAppletDrawerView(DrawerLayout drawerLayout, ViewGroup drawerViewContainer);
}
