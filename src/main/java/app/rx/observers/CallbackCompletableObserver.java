package app.rx.observers;

import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.OnErrorNotImplementedException;

import java.util.concurrent.atomic.AtomicReference;

public final class CallbackCompletableObserver
        extends AtomicReference<Disposable> implements CompletableObserver, Disposable {

    public CallbackCompletableObserver() {
    }

    @Override
    public boolean isDisposed() {
        return get() == d4.c.DISPOSED;
    }

    @Override
    public void dispose() {
        d4.c.b(this);
    }

    @Override
    public void onSubscribe(Disposable d) {
        d4.c.g(this, d);
    }

    @Override
    public void onComplete() {
        lazySet(d4.c.DISPOSED);
    }

    @Override
    public void onError(Throwable throwable) {
        lazySet(d4.c.DISPOSED);
        q4.a.p(new OnErrorNotImplementedException(throwable));
    }
}
