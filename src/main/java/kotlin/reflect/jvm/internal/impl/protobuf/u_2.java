/*
 * Provides a read-only String list view over a wrapped m_2 value. get, size, iteration and the r
 * and l calls delegate to the wrapped object, and each mutating method defined here throws
 * UnsupportedOperationException. Because reads go straight to the wrapped object without copying,
 * changes made through it show up in this view. H returns the view itself.
 */
package kotlin.reflect.jvm.internal.impl.protobuf;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public class u_2 extends AbstractList<String> implements RandomAccess, m_2 {
   private final m_2 a;

   public u_2(m_2 wrapped) {
      this.a = wrapped;
   }

   /**
    * Returns the view itself, so calling H on it again yields the same object.
    */
   public m_2 H() {
      return this;
   }

   public String get(int index) {
      return this.a.get(index);
   }

   public Iterator<String> iterator() {
      // The wrapped iterator is obtained once, when this iterator is created, and remove is
      // refused.
      return new Iterator<String>() {
         Iterator<String> a;

         {
            this.a = u_2.this.a.iterator();
         }

         public String next() {
            return this.a.next();
         }

         public boolean hasNext() {
            return this.a.hasNext();
         }

         public void remove() {
            throw new UnsupportedOperationException();
         }
      };
   }

   public List<?> l() {
      return this.a.l();
   }

   /**
    * The index is passed straight to the wrapped listIterator, so range checks and their
    * exceptions come from the wrapped object.
    */
   public ListIterator<String> listIterator(final int index) {
      return new ListIterator<String>() {
         ListIterator<String> a = u_2.this.a.listIterator(index);

         public void add(String o) {
            throw new UnsupportedOperationException();
         }

         public boolean hasNext() {
            return this.a.hasNext();
         }

         public String next() {
            return this.a.next();
         }

         public boolean hasPrevious() {
            return this.a.hasPrevious();
         }

         public String previous() {
            return this.a.previous();
         }

         public int nextIndex() {
            return this.a.nextIndex();
         }

         public int previousIndex() {
            return this.a.previousIndex();
         }

         public void remove() {
            throw new UnsupportedOperationException();
         }

         public void set(String obj) {
            throw new UnsupportedOperationException();
         }
      };
   }

   public d_2 r(int index) {
      return this.a.r(index);
   }

   public int size() {
      return this.a.size();
   }

   public void t(d_2 b) {
      throw new UnsupportedOperationException();
   }
}
