package com.syvonix.finochat.components.utils

import com.trello.rxlifecycle3.LifecycleProvider
import com.trello.rxlifecycle3.OutsideLifecycleException
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import java.util.concurrent.CancellationException

/**
 * Subscribes on the io scheduler and delivers on the main thread.
 */
fun <T> Observable<T>.asyncIO(): Observable<T> =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

fun <T> Single<T>.asyncIO(): Single<T> =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

fun <T> Maybe<T>.asyncIO(): Maybe<T> =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

fun Completable.asyncIO(): Completable =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

@JvmName("asyncIOOf")
fun <T> asyncIO(observable: Observable<T>): Observable<T> = observable.asyncIO()

@JvmName("asyncIOOf")
fun <T> asyncIO(single: Single<T>): Single<T> = single.asyncIO()

@JvmName("asyncIOOf")
fun <T> asyncIO(maybe: Maybe<T>): Maybe<T> = maybe.asyncIO()

@JvmName("asyncIOOf")
fun asyncIO(completable: Completable): Completable = completable.asyncIO()

/**
 * Calls block(true) on subscribe and block(false) once the stream ends, by success, error or
 * dispose.
 */
fun <T> Observable<T>.onLoading(block: (Boolean) -> Unit): Observable<T> =
    doOnSubscribe { block(true) }.doFinally { block(false) }

fun <T> Single<T>.onLoading(block: (Boolean) -> Unit): Single<T> =
    doOnSubscribe { block(true) }.doFinally { block(false) }

fun <T> Maybe<T>.onLoading(block: (Boolean) -> Unit): Maybe<T> =
    doOnSubscribe { block(true) }.doFinally { block(false) }

fun Completable.onLoading(block: (Boolean) -> Unit): Completable =
    doOnSubscribe { block(true) }.doFinally { block(false) }

/**
 * Runs block with the error before it reaches the subscriber, which still receives it.
 */
fun <T> Observable<T>.onError(block: (Throwable) -> Unit): Observable<T> = doOnError { block(it) }

fun <T> Single<T>.onError(block: (Throwable) -> Unit): Single<T> = doOnError { block(it) }

fun Completable.onError(block: (Throwable) -> Unit): Completable = doOnError { block(it) }

/**
 * Like onError, for HTTP errors only: other errors pass by block.
 */
fun <T> Observable<T>.onHttpError(block: (HttpException) -> Unit): Observable<T> =
    doOnError { if (it is HttpException) block(it) }

fun <T> Single<T>.onHttpError(block: (HttpException) -> Unit): Single<T> =
    doOnError { if (it is HttpException) block(it) }

fun Completable.onHttpError(block: (HttpException) -> Unit): Completable =
    doOnError { if (it is HttpException) block(it) }

/**
 * Binds the stream to the provider's lifecycle. When the lifecycle ends (or has already ended),
 * the stream stops without an error, so no error handler runs for a screen that is gone.
 */
fun <T> Observable<T>.bindToLifecycleSafely(provider: LifecycleProvider<*>): Observable<T> =
    compose(provider.bindToLifecycle<T>())
        .onErrorResumeNext { e: Throwable -> if (e.isLifecycleEnd()) Observable.empty() else Observable.error(e) }

fun <T> Single<T>.bindToLifecycleSafely(provider: LifecycleProvider<*>): Single<T> =
    compose(provider.bindToLifecycle<T>())
        .onErrorResumeNext { e: Throwable -> if (e.isLifecycleEnd()) Single.never() else Single.error(e) }

fun Completable.bindToLifecycleSafely(provider: LifecycleProvider<*>): Completable =
    compose(provider.bindToLifecycle<Any>())
        .onErrorResumeNext { e: Throwable -> if (e.isLifecycleEnd()) Completable.never() else Completable.error(e) }

private fun Throwable.isLifecycleEnd(): Boolean =
    this is CancellationException || this is OutsideLifecycleException
