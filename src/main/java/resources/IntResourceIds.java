/*
 * Holds three fixed int ids; callers compile these constants directly into their code.
 */
package resources;

public final class IntResourceIds {
   public static final int firstResourceId = 0x7f10020e;
   public static final int secondResourceId = 0x7f10021a;
   public static final int thirdResourceId = 0x7f10021b;
}
