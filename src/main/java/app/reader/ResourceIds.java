package app.reader;

public final class ResourceIds {
    // Generated Android resource id
    public static final int resourceId;

    static {
        // Set in a static block, so the value is not inlined into callers.
        resourceId = R.drawable.rfid_icon;
    }

}
