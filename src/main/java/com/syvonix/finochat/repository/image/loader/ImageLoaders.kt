/*
 * Each loader is built only when its getter first runs, and that same object is returned on every
 * later call, so all callers share one instance per interface.
 */
package com.syvonix.finochat.repository.image.loader

import com.syvonix.finochat.repository.image.loader.implement.ChatImagesLoader
import com.syvonix.finochat.repository.image.loader.implement.RoomAvatarLoader
import com.syvonix.finochat.repository.image.loader.implement.UserAvatarLoader
import com.syvonix.finochat.repository.image.loader.interfaces.IChatImagesLoader
import com.syvonix.finochat.repository.image.loader.interfaces.IRoomAvatarLoader
import com.syvonix.finochat.repository.image.loader.interfaces.IUserAvatarLoader

/**
 * Hands out the app's image loaders, one shared instance of each.
 */
object ImageLoaders {
    /**
     * by lazy synchronizes its first build by default, so two threads asking at once still get a
     * single instance.
     */
    private val userAvatarLoaderInstance: IUserAvatarLoader by lazy { UserAvatarLoader() }
    private val roomAvatarLoaderInstance: IRoomAvatarLoader by lazy { RoomAvatarLoader() }
    private val chatMsgLoaderInstance: IChatImagesLoader by lazy { ChatImagesLoader() }

    @JvmStatic
    fun userAvatarLoader(): IUserAvatarLoader = userAvatarLoaderInstance

    @JvmStatic
    fun roomAvatarLoader(): IRoomAvatarLoader = roomAvatarLoaderInstance

    @JvmStatic
    fun chatMsgLoader(): IChatImagesLoader = chatMsgLoaderInstance
}
