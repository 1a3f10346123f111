package app.rx.observers;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class BasicFuseableObserver<T, R> implements Observer<T>, f4.b_2<R> {
    protected final Observer<? super R> downstream;


    protected Disposable upstream;
    protected f4.b_2<T> queue;


    protected boolean done;


    protected int sourceMode;


    public BasicFuseableObserver(Observer<? super R> downstream) {
        this.downstream = downstream;
    }


    @Override
    public final void onSubscribe(Disposable d) {
        if (d4.c.h(upstream, d)) {
            this.upstream = d;

            if (d instanceof f4.b_2) {
                this.queue = (f4.b_2<T>)d;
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
        if (done) {
            q4.a.p(t);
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


    protected final void fail(Throwable t) {
        b4.a.b(t);
        upstream.dispose();
        onError(t);
    }


    protected final int requestFusion(int mode) {
        f4.b_2<T> qs = queue;
        if (qs != null) {
            // with bit 4 set in the mode the request is not passed on to the upstream queue
            if ((mode & 4) == 0) {
                int m = qs.c(mode);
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
