package t3;

/**
 * Stand-in for Flutter's permission result listener.
 */
public interface n_2 {
    boolean b(int requestCode, String[] permissions, int[] grantResults);
}
