/*
 * Delivers one value and then completes, directly through onNext(value) or, once fusion is
 * granted, by parking the value for poll and signalling onNext(null). The AtomicInteger holds a
 * single state code, 0 at start, which each method overwrites whole.
 */
package app.rx.observers;

import io.reactivex.Observer;

// states: 2 value emitted, 4 disposed, 8 sync fusion requested,
// 16 value ready to be polled, 32 value polled or cleared
public class ScalarDisposable<T> extends BaseQueueDisposable<T> {

    protected final Observer<? super T> downstream;


    protected T value;

    public ScalarDisposable(Observer<? super T> downstream) {
        this.downstream = downstream;
    }


    public final void emit(T value) {
        int state = get();
        // 0x36 combines 2, 4, 16 and 32, so only state 0 or 8 may emit; e.g. after a poll the
        // state is 32 and 32 & 0x36 is non-zero.
        if ((state & 0x36) != 0) {
            return;
        }

        Observer<? super T> a = downstream;

        if (state == 8) {
            this.value = value;
            lazySet(16);
            a.onNext(null);
        } else {
            lazySet(2);
            a.onNext(value);
        }

        // A dispose during onNext sets 4, which suppresses onComplete.
        if (get() != 4) {
            a.onComplete();
        }
    }

    @Override
    public final int requestFusion(int mode) {
        // Fusion is granted only when bit 2 is in the requested mode, and the answer is then
        // always 2.
        if ((mode & 2) != 0) {
            lazySet(8);
            return 2;
        }
        return 0;
    }

    @Override
    public final T poll() throws Exception {
        if (get() == 16) {
            T v = value;
            value = null;
            lazySet(32);
            return v;
        }
        return null;
    }

    @Override
    public final boolean isEmpty() {
        return get() != 16;
    }

    @Override
    public final void clear() {
        lazySet(32);
        value = null;
    }

    @Override
    public void dispose() {
        set(4);
        value = null;
    }

    @Override
    public final boolean isDisposed() {
        return get() == 4;
    }
}
