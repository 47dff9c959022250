package com.syvonix.finochat.share.base;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.syvonix.finochat.model.share.SharedUrl;
import com.syvonix.finochat.modules.base.BaseActivity;
import com.syvonix.finochat.repository.upload.SharedDataItem;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochat.share.SharedUrlsKt;

import java.util.ArrayList;

import io.reactivex.Observable;

import static com.syvonix.finochat.components.content.ContextKt.gotoLaunch;

/**
 * Base of the screens that receive a share from another app (ACTION_SEND and ACTION_SEND_MULTIPLE):
 * it reads the shared files of the intent and hands over to dealIntent. Without a session the app
 * starts at its launcher instead.
 */
public abstract class ShareActivity extends BaseActivity {

    private ArrayList<SharedDataItem> sharedDataItems;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ServiceFactory.getInstance().getSessionManager().getCurrentSession() == null) {
            gotoLaunch(this);
            finish();
            return;
        }
        sharedDataItems = new ArrayList<>(SharedDataItem.getValidSharedDataItems(this,
                new ArrayList<>(SharedDataItem.listSharedDataItems(getIntent()))));
        dealIntent();
    }

    /**
     * Shares what the intent carries, then finishes.
     */
    protected abstract void dealIntent();

    @Nullable
    public ArrayList<SharedDataItem> getSharedDataItems() {
        return sharedDataItems;
    }

    protected boolean isSharedDataItemsValid() {
        return sharedDataItems != null && !sharedDataItems.isEmpty();
    }

    protected Observable<String> findUrl(@Nullable String text) {
        return SharedUrlsKt.findUrl(text);
    }

    protected Observable<SharedUrl> getSharedUrlObservable(@Nullable String url) {
        return SharedUrlsKt.getSharedUrlObservable(url);
    }
}
