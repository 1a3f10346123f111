package app.rx.observers;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseQueueDisposable<T> extends AtomicInteger implements f4.b_2<T> {


    @Override
    public final boolean offer(T o) {
        throw new UnsupportedOperationException("Should not be called");
    }
}
