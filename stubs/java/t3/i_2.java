package t3;

/**
 * Stand-in for Flutter's method call: a is the method name, b its arguments.
 */
public class i_2 {
    public final String a;
    public final Object b;

    public i_2(String a, Object b) {
        this.a = a;
        this.b = b;
    }
}
