/*
 * Subclasses implement just two callbacks. Each emitted item reaches onSuccess, so a stream that
 * emits several items calls it several times.
 */
package com.miviro.kangfuw.network.base;

import com.miviro.kangfuw.network.exception.HandleHttpException;

import io.reactivex.rxjava3.observers.DisposableObserver;

/**
 * 请求结果观察者：成功交给 onSuccess，任何失败经 HandleHttpException 转换后交给 onFail
 */
public abstract class BaseObserver<T> extends DisposableObserver<T> {

    @Override
    public void onNext(T t) {
        onSuccess(t);
    }

    @Override
    public void onError(Throwable e) {
        onFail(HandleHttpException.handleException(e));
    }

    /**
     * Completion needs no handling.
     */
    @Override
    public void onComplete() {
    }

    public abstract void onSuccess(T data);

    public abstract void onFail(HandleHttpException.ResponseException e);
}
