/*
 * Base for queue-style disposables that keep their state in the inherited AtomicInteger value;
 * both offer overloads are final and throw, so subclasses can't be filled through offer.
 */
package app.rx.observers;

import io.reactivex.internal.fuseable.QueueDisposable;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseQueueDisposable<T> extends AtomicInteger implements QueueDisposable<T> {


    @Override
    public final boolean offer(T o) {
        throw new UnsupportedOperationException("Should not be called");
    }

    @Override
    public final boolean offer(T v1, T v2) {
        throw new UnsupportedOperationException("Should not be called");
    }
}
