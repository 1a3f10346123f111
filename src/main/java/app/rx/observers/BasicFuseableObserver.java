/*
 * Base for observers that sit between an upstream source and a downstream observer and may pass
 * fusion requests through to the upstream's queue. onSubscribe stores the upstream and its queue,
 * then hands this object downstream. The done flag makes terminal signals one-shot, and sourceMode
 * records what the upstream queue accepted.
 */
package app.rx.observers;

import io.reactivex.internal.fuseable.QueueDisposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class BasicFuseableObserver<T, R> implements Observer<T>, QueueDisposable<R> {
    protected final Observer<? super R> downstream;


    protected Disposable upstream;
    protected QueueDisposable<T> queue;


    protected boolean done;


    protected int sourceMode;


    public BasicFuseableObserver(Observer<? super R> downstream) {
        this.downstream = downstream;
    }


    @Override
    public final void onSubscribe(Disposable d) {
        // validate rejects a null or second Disposable, so the fields below are written only once.
        if (DisposableHelper.validate(upstream, d)) {
            this.upstream = d;

            // The queue is stored before downstream.onSubscribe, because the downstream may call
            // requestFusion on this during that call, and transitiveBoundaryFusion needs the
            // queue.
            if (d instanceof QueueDisposable) {
                this.queue = (QueueDisposable<T>)d;
            }

            if (canSubscribeDownstream()) {

                downstream.onSubscribe(this);

                afterSubscribe();
            }
        }
    }


    protected boolean canSubscribeDownstream() {
        return true;
    }


    protected void afterSubscribe() {

    }



    @Override
    public void onError(Throwable t) {
        // An error after termination can't go downstream, so it goes to the global RxJava error
        // handler.
        if (done) {
            RxJavaPlugins.onError(t);
            return;
        }
        done = true;
        downstream.onError(t);
    }

    @Override
    public void onComplete() {
        if (done) {
            return;
        }
        done = true;
        downstream.onComplete();
    }

    @Override
    public boolean isDisposed() {
        return upstream.isDisposed();
    }


    /**
     * Upstream is disposed before onError so no more items arrive; fatal errors are rethrown by
     * throwIfFatal instead.
     */
    protected final void fail(Throwable t) {
        Exceptions.throwIfFatal(t);
        upstream.dispose();
        onError(t);
    }


    protected final int transitiveBoundaryFusion(int mode) {
        QueueDisposable<T> qs = queue;
        if (qs != null) {
            // with bit 4 set in the mode the request is not passed on to the upstream queue
            if ((mode & 4) == 0) {
                int m = qs.requestFusion(mode);
                // A zero answer means the upstream refused, so sourceMode keeps its old value;
                // e.g. mode 3 answered with 1 sets sourceMode to 1 and returns 1.
                if (m != 0) {
                    sourceMode = m;
                }
                return m;
            }
        }
        return 0;
    }


    @Override
    public void dispose() {
        upstream.dispose();
    }

    @Override
    public boolean isEmpty() {
        return queue.isEmpty();
    }

    @Override
    public void clear() {
        queue.clear();
    }

    @Override
    public final boolean offer(R value) {
        throw new UnsupportedOperationException("Should not be called!");
    }
}
