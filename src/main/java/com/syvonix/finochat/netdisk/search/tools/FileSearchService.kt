/*
 * Searches locally stored space files and supplies the search screen's filter options and tag
 * list. A query combines optional user, space-type and file-type conditions with a text match in
 * the database. It then narrows the rows by tags in memory and maps them to the space model.
 * Results come back through a Single, while the filter list and the tag list are computed
 * synchronously.
 */
package com.syvonix.finochat.netdisk.search.tools

import android.content.Context
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.model.db.SpaceFile
import com.syvonix.finochat.model.db.SpaceFileDao
import com.syvonix.finochat.model.space.toSpaceFile
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.netdisk.search.bean.FileTypeFilter
import com.syvonix.finochat.repository.DbService
import io.reactivex.Single

class FileSearchService(val context: Context) {

    /**
     * Resolved on first use, so the database session is first touched when a query runs.
     */
    private val dao: SpaceFileDao by lazy {
        DbService.daoSession.spaceFileDao
    }

    private fun convertToSpaceFileList(list: List<SpaceFile>?): List<com.syvonix.finochat.model.space.SpaceFile>? =
        list?.map { it.toSpaceFile() }

    private fun querySpaceFiles(
        userId: String?,
        spaceType: String?,
        fileType: List<String>?,
        tags: List<String>?,
        filterString: String?
    ): List<com.syvonix.finochat.model.space.SpaceFile> {
        // Each null argument yields a null condition that is left out of the query, so passing
        // nulls everywhere returns every stored file, newest first.
        val whereUserId =
            userId?.let { SpaceFileDao.Properties.UserId.eq(it) }
        val whereSpaceType =
            spaceType?.let { SpaceFileDao.Properties.SpaceType.eq(it) }
        val whereFileType =
            fileType?.let { SpaceFileDao.Properties.Type.`in`(it) }
        // The text is matched as a substring of the title, pinyin or initials; e.g. "ab" finds a
        // title "tab" or initials "abc".
        val likeTitle =
            filterString?.let { SpaceFileDao.Properties.Title.like("%$filterString%") }
        val likePinyin =
            filterString?.let { SpaceFileDao.Properties.Pinyin.like("%$filterString%") }
        val likeEnglish =
            filterString?.let { SpaceFileDao.Properties.Initials.like("%$filterString%") }
        val queryBuilder = dao.queryBuilder().apply {
            whereUserId?.let { where(it) }
            whereSpaceType?.let { where(it) }
            whereFileType?.let { where(it) }
            // The three LIKE conditions are OR'd together, and that group is ANDed with the other
            // conditions.
            if (filterString != null) {
                whereOr(likeTitle, likePinyin, likeEnglish)
            }
            orderDesc(SpaceFileDao.Properties.Timestamp)
        }
        // Tags are checked after loading: a file passes only if it carries every requested tag, so
        // tags [a, b] keep a file tagged [a, b, c] but drop one tagged [a] or one with no tags.
        return queryBuilder.list().filter { file ->
            val fileTags = file.tags
            when {
                tags.isNullOrEmpty() -> true
                fileTags.isNullOrEmpty() -> false
                else -> {
                    tags.all { fileTags.contains(it) }
                }
            }
        }.let {
            convertToSpaceFileList(it) ?: ArrayList()
        }
    }

    fun loadSpaceFiles(
        userId: String?,
        spaceType: String?,
        fileTypes: List<String>?,
        tags: List<String>?,
        filterString: String?
    ): Single<List<com.syvonix.finochat.model.space.SpaceFile>> {
        // The query runs only when the Single is subscribed, once per subscription; asyncIO
        // supplies its scheduling.
        return Single.create<List<com.syvonix.finochat.model.space.SpaceFile>> {
            it.onSuccess(querySpaceFiles(userId, spaceType, fileTypes, tags, filterString))
        }.asyncIO()
    }

    /**
     * Filters come back in a fixed order, with labels read from resources on each call so they
     * follow the current configuration.
     */
    fun getFileSearchFilters(): List<FileTypeFilter> {
        return listOf(
            FileTypeFilter(FILTER_TYPE_FILE, context.getString(R.string.file)),
            FileTypeFilter(FILTER_TYPE_IMAGE_VIDEO, context.getString(R.string.fc_image_and_video)),
            FileTypeFilter(FILTER_TYPE_URL, context.getString(R.string.message_type_url)),
            FileTypeFilter(FILTER_TYPE_AUDIO, context.getString(R.string.message_type_audio)),
            FileTypeFilter(FILTER_TYPE_TEXT, context.getString(R.string.fc_text)),
            FileTypeFilter(FILTER_TYPE_LOCATION, context.getString(R.string.finosdkcommon_location))
        )
    }

    /**
     * Runs synchronously against private-space files only, so tags used in other space types are
     * not offered.
     */
    fun queryAllTags(): List<String> {
        val privateSpaceFile = dao.queryBuilder()
            .where(
                SpaceFileDao.Properties.SpaceType.eq(
                    "private"
                )
            )
            .build().list()

        // toSet drops duplicate tags while keeping first-seen order, so a tag shared by several
        // files appears once.
        return privateSpaceFile.mapNotNull {
            it.tags
        }.flatten().toSet().toList()
    }
}
