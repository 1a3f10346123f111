package app.rx.observers;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;

import java.util.concurrent.atomic.AtomicReference;

public final class CallbackObserver<T> extends AtomicReference<Disposable> implements Observer<T>, Disposable {


    public CallbackObserver(c4.d_2<? super T> onNext, c4.d_2<? super Throwable> onError,
                            c4.a onComplete, c4.d_2<? super Disposable> onSubscribe) {
        super();
        this.onNextConsumer = onNext;
        this.onErrorConsumer = onError;
        this.onCompleteAction = onComplete;
        this.onSubscribeConsumer = onSubscribe;
    }

    @Override
    public boolean isDisposed() {
        return get() == d4.c.DISPOSED;
    }

    @Override
    public void dispose() {
        d4.c.b(this);
    }

    final c4.d_2<? super T> onNextConsumer;
    final c4.d_2<? super Throwable> onErrorConsumer;
    final c4.a onCompleteAction;
    final c4.d_2<? super Disposable> onSubscribeConsumer;

    @Override
    public void onSubscribe(Disposable d) {
        if (d4.c.g(this, d)) {
            try {
                onSubscribeConsumer.accept(this);
            } catch (Throwable ex) {
                b4.a.b(ex);
                d.dispose();
                onError(ex);
            }
        }
    }

    @Override
    public void onNext(T t) {
        if (!isDisposed()) {
            try {
                onNextConsumer.accept(t);
            } catch (Throwable ex) {
                b4.a.b(ex);
                ((Disposable)get()).dispose();
                onError(ex);
            }
        }
    }

    @Override
    public void onError(Throwable e) {
        if (!isDisposed()) {
            lazySet(d4.c.DISPOSED);

            try {
                onErrorConsumer.accept(e);
            } catch (Throwable ex) {
                b4.a.b(ex);
                q4.a.p(new CompositeException(e, ex));
            }
        } else {
            q4.a.p(e);
        }
    }

    @Override
    public void onComplete() {
        if (!isDisposed()) {
            lazySet(d4.c.DISPOSED);

            try {
                onCompleteAction.run();
            } catch (Throwable ex) {
                b4.a.b(ex);
                q4.a.p(ex);
            }
        }
    }
}
