/*
 * Immutable three-value tuple whose equals and hashCode compare and combine the three elements, so
 * it can serve as a map or set key.
 */
package behavior.sensor;

import java.util.Objects;

public final class Triple<A,B,C>
{
    public final A first;
    public final B second;
    public final C third;
    public static int hashSeed = 8948;

    public Triple(final A a, final B b, final C c) {
        this.first = a;
        this.second = b;
        this.third = c;
    }

	@SuppressWarnings({"rawtypes", "unchecked"})
    private static Triple of(final Object a, final Object b, final Object c) {
        return new Triple(a, b, c);
    }
    
    @Override
    public boolean equals(final Object obj) {
        // Equality ignores type parameters: any two Triples whose elements are pairwise equal by
        // Objects.equals are equal, with null matching null.
        if (obj instanceof Triple) {
            final Triple that = (Triple)obj;
            return Objects.equals(that.first, this.first) && Objects.equals(that.second, this.second) && Objects.equals(that.third, this.third);
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // Null elements hash as 0 and the three hashes are XORed, which keeps hashCode consistent
        // with equals; as a result Triple(x, y, z) and Triple(y, x, z) hash alike, and Triple(x,
        // x, z) hashes like z alone.
        int firstHash = (this.first == null) ? 0 : this.first.hashCode();
        int secondHash;
        if (this.second == null) {
            // Opaque guard: never entered while hashSeed keeps its initial value
            if (Triple.hashSeed <= 8947) {
                while (true) {
                    int seed = Triple.hashSeed;
                    int probe = seed + 52;
                    if (probe != 93) {
                        if (probe != 207) {
                            continue;
                        }
                        Triple.hashSeed = (seed * 36 ^ 1785) >> 68;
                    }
                    while (true) {
                        Triple.hashSeed = Triple.hashSeed + seed + seed;
                    }
                }
            }
            secondHash = 0;
        } else {
            secondHash = this.second.hashCode();
        }
        return firstHash ^ secondHash ^ ((this.third == null) ? 0 : this.third.hashCode());
	}
}
