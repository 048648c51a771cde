package j$.util.stream;

import j$.util.Spliterator;

import java.util.Iterator;
import java.util.PrimitiveIterator;
import java.util.function.BiConsumer;
import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.ObjDoubleConsumer;
import java.util.function.Supplier;
import java.util.stream.BaseStream;
import java.util.stream.DoubleStream;

/**
 * Wraps a java.util.stream.DoubleStream and forwards each call to it. Results that are streams,
 * optionals, iterators or spliterators are passed through the matching conversion helpers, so
 * callers never see the wrapped types directly.
 */
public final class z_2 implements B_2 {
    public final DoubleStream a;

    @Override
    public final boolean u() {
        return this.a.allMatch(null);
    }

    @Override
    public final boolean p() {
        return this.a.anyMatch(null);
    }

    @Override
    public final j$.util.B_2 average() {
        return j$.com.android.tools.r8.a_2.D(this.a.average());
    }

    @Override
    public final Stream boxed() {
        return W2.f(this.a.boxed());
    }

    @Override
    public final void close() {
        this.a.close();
    }

    @Override
    public final Object collect(Supplier supplier, ObjDoubleConsumer objDoubleConsumer, BiConsumer biConsumer) {
        return this.a.collect(supplier, objDoubleConsumer, biConsumer);
    }

    @Override
    public final long count() {
        return this.a.count();
    }

    @Override
    public final B_2 distinct() {
        return f(this.a.distinct());
    }

    @Override
    public final B_2 c() {
        return f(this.a.dropWhile(null));
    }

    /**
     * Unwraps another z_2 first, so two wrappers around the same stream compare equal. This
     * matches hashCode, which also delegates to the stream.
     */
    @Override
    public final boolean equals(Object obj) {
        DoubleStream doubleStream = this.a;
        if (obj instanceof z_2) {
            obj = ((z_2) obj).a;
        }
        return doubleStream.equals(obj);
    }

    @Override
    public final B_2 b() {
        return f(this.a.filter(null));
    }

    @Override
    public final j$.util.B_2 findAny() {
        return j$.com.android.tools.r8.a_2.D(this.a.findAny());
    }

    @Override
    public final j$.util.B_2 findFirst() {
        return j$.com.android.tools.r8.a_2.D(this.a.findFirst());
    }

    @Override
    public final void forEach(DoubleConsumer doubleConsumer) {
        this.a.forEach(doubleConsumer);
    }

    @Override
    public final void forEachOrdered(DoubleConsumer doubleConsumer) {
        this.a.forEachOrdered(doubleConsumer);
    }

    @Override
    public final int hashCode() {
        return this.a.hashCode();
    }

    @Override
    public final boolean isParallel() {
        return this.a.isParallel();
    }

    @Override
    public final Iterator iterator() {
        return ((BaseStream) this.a).iterator();
    }

    @Override
    public final B_2 limit(long maxSize) {
        return f(this.a.limit(maxSize));
    }

    @Override
    public final Stream mapToObj(DoubleFunction doubleFunction) {
        return W2.f(this.a.mapToObj(doubleFunction));
    }

    @Override
    public final j$.util.B_2 max() {
        return j$.com.android.tools.r8.a_2.D(this.a.max());
    }

    @Override
    public final j$.util.B_2 min() {
        return j$.com.android.tools.r8.a_2.D(this.a.min());
    }

    @Override
    public final g_2 onClose(Runnable runnable) {
        return e_2.f(this.a.onClose(runnable));
    }

    @Override
    public final B_2 parallel() {
        return f(this.a.parallel());
    }

    @Override
    public final g_2 parallel_2() {
        return e_2.f(((BaseStream) this.a).parallel());
    }

    @Override
    public final B_2 peek(DoubleConsumer doubleConsumer) {
        return f(this.a.peek(doubleConsumer));
    }

    @Override
    public final double reduce(double identity, DoubleBinaryOperator doubleBinaryOperator) {
        return this.a.reduce(identity, doubleBinaryOperator);
    }

    @Override
    public final j$.util.B_2 reduce(DoubleBinaryOperator doubleBinaryOperator) {
        return j$.com.android.tools.r8.a_2.D(this.a.reduce(doubleBinaryOperator));
    }

    @Override
    public final B_2 sequential() {
        return f(this.a.sequential());
    }

    @Override
    public final g_2 sequential_2() {
        return e_2.f(((BaseStream) this.a).sequential());
    }

    @Override
    public final B_2 skip(long n) {
        return f(this.a.skip(n));
    }

    @Override
    public final B_2 sorted() {
        return f(this.a.sorted());
    }

    @Override
    public final Spliterator spliterator() {
        return j$.util.f0_2.a(((BaseStream) this.a).spliterator());
    }

    @Override
    public final double sum() {
        return this.a.sum();
    }

    /**
     * The terminal operation runs and consumes the stream before the Error is thrown. The stream
     * cannot be reused after this call even though no result is returned.
     */
    @Override
    public final j$.util.w_2 summaryStatistics() {
        this.a.summaryStatistics();
        throw new Error("Java 8+ API desugaring (library desugaring) cannot convert from java.util.DoubleSummaryStatistics");
    }

    @Override
    public final B_2 a() {
        return f(this.a.takeWhile(null));
    }

    @Override
    public final double[] toArray() {
        return this.a.toArray();
    }

    @Override
    public final g_2 unordered() {
        return e_2.f(this.a.unordered());
    }

    /**
     * A null iterator stays null. If the iterator is a G_2, its field a is returned rather than
     * being wrapped again in F_2.
     */
    @Override
    public final j$.util.H_2 iterator_2() {
        PrimitiveIterator.OfDouble iterator = this.a.iterator();
        if (iterator == null) {
            return null;
        }
        if (iterator instanceof j$.util.G_2) {
            return ((j$.util.G_2) iterator).a;
        }
        return new j$.util.F_2(iterator);
    }

    @Override
    public final j$.util.V_2 spliterator_2() {
        return j$.util.T_2.a(this.a.spliterator());
    }

    @Override
    public final B_2 e() {
        return f(this.a.map(null));
    }

    @Override
    public final IntStream A() {
        return IntStream$VivifiedWrapper.convert(this.a.mapToInt(null));
    }

    @Override
    public final l0_2 v() {
        return j0_2.f(this.a.mapToLong(null));
    }

    /**
     * The mapper is not handed to flatMap directly. It is set as field b of a new p_2 built with
     * 4, and that object is what flatMap receives.
     */
    @Override
    public final B_2 d(j$.util.p_2 mapper) {
        DoubleStream doubleStream = this.a;
        j$.util.p_2 wrapped = new j$.util.p_2(4);
        wrapped.b = mapper;
        return f(doubleStream.flatMap(wrapped));
    }

    @Override
    public final boolean C() {
        return this.a.noneMatch(null);
    }

    public z_2(DoubleStream doubleStream) {
        this.a = doubleStream;
    }

    /**
     * Null in gives null out. If the stream is an A_2, its field a is returned instead of a new
     * z_2, so converting back and forth does not stack wrappers.
     */
    public static B_2 f(DoubleStream doubleStream) {
        if (doubleStream == null) {
            return null;
        }
        return doubleStream instanceof A_2 ? ((A_2) doubleStream).a : new z_2(doubleStream);
    }
}
