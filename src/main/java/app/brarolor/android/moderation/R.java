package app.brarolor.android.moderation;

public final class R {
    private R() {}
}
