/*
 * Keeps a local database of net-disk file records in step with the remote service for one space
 * type and publishes the results through LiveData. loadFiles calls the remote API first, and its
 * success handler writes into the database: a full reconcile for public and room spaces, an event
 * replay for private ones. Afterwards, whether the call succeeded or failed, the list is read back
 * from the database and posted to files. type must be set before loading, and roomId and userId
 * narrow the room and public queries.
 */
package com.syvonix.finochat.netdisk.viewmodel

import android.annotation.SuppressLint
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import com.syvonix.finochat.components.text.CharacterParser
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.model.db.SpaceFileDao
import com.syvonix.finochat.model.space.Capacity
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.model.space.SpaceType
import com.syvonix.finochat.model.space.toSpaceFile
import com.syvonix.finochat.netdisk.rest.netDiskApi
import com.syvonix.finochat.repository.DbService
import com.syvonix.finochat.repository.matrix.displayTitle
import com.syvonix.finochat.services.ServiceFactory
import java.net.SocketTimeoutException
import java.util.concurrent.Callable
import io.reactivex.Single
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.gallarel.androidsdk.util.Log
import com.syvonix.finochat.model.db.SpaceFile as DbSpaceFile

class FileViewModel: ViewModel() {

	/**
	 * Lazy, so daoSession is first touched on the first query rather than when the view model is
	 * built.
	 */
	private val dao by lazy { DbService.daoSession.spaceFileDao }
	/**
	 * Read by both load paths, so calling loadFiles before assigning it throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var type: SpaceType
	var roomId: String = ""
	var userId: String = ""

	val files = MutableLiveData<List<SpaceFile>>()
	val error = MutableLiveData<Throwable>()
	/**
	 * True for a fresh load and false for load-more; only fresh loads toggle isRefreshing.
	 */
	var isNewData = true
	val isRefreshing = MutableLiveData<Boolean>()
	val capacity = MutableLiveData<Capacity>()

	private fun getSpaceFile(item: DbSpaceFile) = item.toSpaceFile()

	/**
	 * Picks a query by type string, newest timestamp first. Null or empty returns every row,
	 * public matches rows flagged public and owned by userId whatever their space type, private
	 * and room filter on the SpaceType column (room also on roomId), and any other string gives
	 * null.
	 */
	private fun getSpaceFiles(type: String?): MutableList<DbSpaceFile>? = when(type) {
		null, "" -> dao.queryBuilder().orderDesc(SpaceFileDao.Properties.Timestamp).list()
		"private" -> dao.queryBuilder()
			.where(SpaceFileDao.Properties.SpaceType.eq(type))
			.orderDesc(SpaceFileDao.Properties.Timestamp).list()
		"public" -> dao.queryBuilder()
			.where(SpaceFileDao.Properties.IsPublic.eq(true), SpaceFileDao.Properties.Owner.eq(userId))
			.orderDesc(SpaceFileDao.Properties.Timestamp).list()
		"room" -> dao.queryBuilder()
			.where(SpaceFileDao.Properties.SpaceType.eq(type), SpaceFileDao.Properties.RoomId.eq(roomId))
			.orderDesc(SpaceFileDao.Properties.Timestamp).list()
		else -> null
	}

	/**
	 * A null or empty query result becomes an empty list rather than null.
	 */
	private fun getSpaceFilesFromLocalDb(type: String) = getSpaceFiles(type)
		?.takeIf { it.isNotEmpty() }
		?.map { getSpaceFile(it) }
		?: emptyList()

	private fun loadFilesFromLocalDb(): Single<List<SpaceFile>> = Single.fromCallable(Callable<List<SpaceFile>> {
		val type = when (this.type) {
			SpaceType.Private -> "private"
			SpaceType.Public -> "public"
			SpaceType.Room -> "room"
		}
		getSpaceFilesFromLocalDb(type)
	})

	private fun loadFilesFromRemoteService(
		skip: Long? = null,
		limit: Long? = null,
		since: Int? = null
	): Single<List<SpaceFile>> {
		// If a row with the same resource ID exists, its space type is kept over the requested
		// one. A stored timestamp of 1700 is kept, while a stored 0 or a missing row falls back to
		// the remote timestamp.
		val getSpaceFileModel: (SpaceFile, String) -> DbSpaceFile =
			fun (file, type): DbSpaceFile {
				val displayTitle = file.message?.let { it.displayTitle } ?: ""
				val first = dao.queryBuilder()
					.where(SpaceFileDao.Properties.ResourceID.eq(file.netdiskID))
					.unique()
				val spaceType = if (first != null) first.spaceType else type
				// A stored positive timestamp wins over the remote one
				val timestamp = if ((first?.timestamp ?: -1L) > 0L) first?.timestamp else file.timestamp
				return DbSpaceFile(
					file.netdiskID,
					file.index,
					file.operator,
					file.type,
					file.content,
					file.owner,
					file.from,
					file.`public`,
					file.traceable,
					timestamp,
					spaceType,
					ServiceFactory.getInstance().sessionManager.currentSession?.myUserId,
					roomId,
					displayTitle,
					CharacterParser.getInstance().getSpelling(displayTitle),
					CharacterParser.getInstance().getSpellingPrefix(displayTitle),
					file.tag,
					file.securityWall)
			}

		// Entries with an empty type or empty content are skipped, as is every entry once
		// DbService.isStopped is set; the rest are upserted in one transaction.
		val saveSpaceFilesToLocalDb: (List<SpaceFile>?, String) -> Unit = fun(list, type) {
			if (list == null || list.isEmpty()) {
				return
			}
			val files = mutableListOf<DbSpaceFile>()
			for (file in list) {
				if (DbService.isStopped) {
					continue
				}
				if (file.type.isEmpty()) {
					continue
				}
				if (file.content.isNullOrEmpty()) {
					continue
				}
				val roomFile = getSpaceFileModel(file, type)
				files.add(roomFile)
			}
			dao.insertOrReplaceInTx(files)
		}

		// Removes rows of this type whose resource ID is absent from the remote list. For public
		// rows, a row found again by resource ID is only unflagged as public and kept.
		val deleteSpaceFilesFromLocalDb: (List<SpaceFile>, String) -> Unit = fun(list, type) {
			val files = getSpaceFiles(type)
			if (files.isNullOrEmpty()) {
				return
			}
			val fileIds = list.map { it.netdiskID }
			val deleteFiles = mutableListOf<DbSpaceFile>()
			files.forEach { dbFile ->
				if (!fileIds.contains(dbFile.resourceID)) {
					if (type == "public") {
						val first = dao.queryBuilder()
							.where(SpaceFileDao.Properties.ResourceID.eq(dbFile.resourceID))
							.unique()
						if (first == null) {
							deleteFiles.add(dbFile)
						} else {
							first.isPublic = false
							dao.update(first)
						}
					} else {
						deleteFiles.add(dbFile)
					}
				}
			}
			dao.deleteInTx(deleteFiles)
		}

		// Stale rows are removed first, then the received files are upserted.
		val updateDataInLocalDb: (List<SpaceFile>, String) -> Unit = fun(list, type) {
			deleteSpaceFilesFromLocalDb(list, type)
			saveSpaceFilesToLocalDb(list, type)
		}

		// Applies each file by its event field, and unknown events fall back to insert-or-replace.
		// Rows missing from the list are never removed, so the private set only changes by these
		// events.
		val replayDataInLocalDb: (List<SpaceFile>?, String) -> Unit = fun(list, type) {
			if (list.isNullOrEmpty()) {
				return
			}
			for (file in list) {
				if (DbService.isStopped) {
					continue
				}
				if (file.type.isEmpty()) {
					continue
				}
				if (file.content.isNullOrEmpty()) {
					continue
				}
				val roomFile = getSpaceFileModel(file, type)
				when (file.event) {
					"update" -> dao.update(roomFile)
					"insert" -> dao.insertOrReplace(roomFile)
					"delete" -> dao.delete(roomFile)
					else -> dao.insertOrReplace(roomFile)
				}
			}
		}

		return when(type) {
			SpaceType.Public -> netDiskApi
				.publicFiles(userId, skip, limit, since)
				.subscribeOn(Schedulers.io())
				.doOnSuccess(Consumer<List<SpaceFile>> { updateDataInLocalDb(it, "public") })

			SpaceType.Room -> netDiskApi
				.roomFiles(roomId, skip, limit, since)
				.subscribeOn(Schedulers.io())
				.doOnSuccess(Consumer<List<SpaceFile>> { updateDataInLocalDb(it, "room") })

			SpaceType.Private -> {
				// Private files are fetched starting from the highest stored index
				val files = dao.queryBuilder()
					.where(SpaceFileDao.Properties.SpaceType.eq("private"))
					.orderDesc(SpaceFileDao.Properties.Index).limit(1).list()
				return netDiskApi
					.privateFiles(if (files.isNullOrEmpty()) 0L else files[0].index, null)
					.subscribeOn(Schedulers.io())
					.doOnSuccess(Consumer<List<SpaceFile>> { replayDataInLocalDb(it, "private") })
			}
		}
	}

	@SuppressLint("CheckResult")
	fun fetchCapacity() {
		netDiskApi.capacity()
			.asyncIO()
			.subscribe(Consumer<Capacity> { capacity.setValue(it) }, Consumer<Throwable> {
				// Timeouts are logged without a stack trace; other errors include it.
				if (it is SocketTimeoutException) {
					Log.e(LOG_TAG, "fetchCapacity\uff1aSocketTimeoutException")
				} else {
					Log.e(LOG_TAG, "fetchCapacity", it)
				}
			})
	}

	@SuppressLint("CheckResult")
	fun loadFiles(isLoadMore: Boolean = false) {
		isNewData = !isLoadMore

		// Reads the database through asyncIO and posts the list, and the refresh flag is cleared
		// only for fresh loads.
		fun syncWithLocalDb() {
			loadFilesFromLocalDb()
				.asyncIO()
				.doFinally(Action { if (isNewData) isRefreshing.postValue(false) })
				.subscribe(Consumer<List<SpaceFile>> { files.setValue(it) }, Consumer<Throwable> {
					val message = it?.localizedMessage ?: ""
					Log.e(LOG_TAG, message)
					error.postValue(it)
				})
		}

		// The remote list itself is discarded and the database is what gets shown. On a remote
		// error, the error is posted and cached rows are still displayed.
		loadFilesFromRemoteService()
			.doOnSubscribe(Consumer<io.reactivex.disposables.Disposable> { if (isNewData) isRefreshing.postValue(true) })
			.observeOn(Schedulers.io())
			.subscribe(Consumer<List<SpaceFile>> {
				syncWithLocalDb()
			}, Consumer<Throwable> {
				val message = it?.localizedMessage ?: ""
				Log.e(LOG_TAG, message)
				error.postValue(it)
				syncWithLocalDb()
			})
	}

	companion object {
		private const val LOG_TAG = "FileViwModel"
	}

}
