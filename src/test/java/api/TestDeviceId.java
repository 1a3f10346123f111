package api;

/** Gives tests outside this package the installation id Firebase would hand ApiRequests. */
public final class TestDeviceId {
    private TestDeviceId() {
    }

    public static void set(String id) {
        ApiRequests.setDeviceId(id);
    }
}
