package g4;

/**
 * The platform's implementations: b() gives the default random number source.
 */
public final class b_2 {
    public static final b_2 a = new b_2();

    public o4.c_2 b() {
        return new o4.b_2();
    }
}
