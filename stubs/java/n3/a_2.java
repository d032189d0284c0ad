package n3;

/**
 * Stand-in for Flutter's activity-aware plug-in: f on attach to the activity, g on reattach, d on
 * detach, i on detach for a configuration change.
 */
public interface a_2 {
    void f(c_2 binding);

    void g(c_2 binding);

    void d();

    void i();
}
